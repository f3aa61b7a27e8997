package com.rendario.tyjfjy;

import android.os.AsyncTask;

/** A background lookup that a screen keeps so that it can cancel it. */
public abstract class PendingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
