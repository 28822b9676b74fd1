package com.evtania.app.pdf.task;

/**
 * The viewer's background task: work off the main thread, result on it (the platform's AsyncTask).
 */
@SuppressWarnings("deprecation")
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
