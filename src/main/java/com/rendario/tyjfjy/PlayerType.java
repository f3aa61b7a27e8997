package com.rendario.tyjfjy;

/** How the player reaches remote tracks; the app streams them. */
public enum PlayerType {
    STREAM
}
