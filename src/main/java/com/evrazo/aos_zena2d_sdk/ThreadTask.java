package com.evrazo.aos_zena2d_sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * AsyncTask with one parameter: onPreExecute on the caller's thread, doInBackground on a new
 * thread, then onPostExecute on the main looper.
 */
public abstract class ThreadTask<Params, Result> {
    public void execute(final Params params) {
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Result result = doInBackground(params);
            main.post(() -> onPostExecute(result));
        }).start();
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
    }
}
