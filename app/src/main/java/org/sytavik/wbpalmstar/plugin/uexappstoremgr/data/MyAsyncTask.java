package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.os.AsyncTask;

/**
 * An AsyncTask whose stages are handed to overridable hooks: handleOnPreLoad before the work,
 * handleOnUpdateProgress for each published percent, handleOnCompleted with the result and
 * handleOnCanceled when cancelled.
 */
public class MyAsyncTask extends AsyncTask<Object, Integer, Object> {

    @Override
    protected void onPreExecute() {
        handleOnPreLoad(this);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values != null && values.length > 0) {
            handleOnUpdateProgress(this, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        handleOnCompleted(this, result);
    }

    @Override
    protected void onCancelled() {
        handleOnCanceled(this);
    }

    public void handleOnPreLoad(MyAsyncTask task) {
    }

    public void handleOnUpdateProgress(MyAsyncTask task, int progress) {
    }

    public void handleOnCompleted(MyAsyncTask task, Object result) {
    }

    public void handleOnCanceled(MyAsyncTask task) {
    }
}
