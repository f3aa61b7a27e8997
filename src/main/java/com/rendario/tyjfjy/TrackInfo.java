package com.rendario.tyjfjy;

/** What a sound file's tags say of it; a missing tag is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
