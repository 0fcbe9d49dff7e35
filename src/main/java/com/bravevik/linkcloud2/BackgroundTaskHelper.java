/*
 * Runs the listener's doTask on an AsyncTask background thread, then its doAfterTask on the UI
 * thread once that returns. The listener is cleared afterwards, so each instance serves one run.
 */
package com.bravevik.linkcloud2;

import android.os.AsyncTask;

public class BackgroundTaskHelper extends AsyncTask<Void, Void, Void>
{

    public interface BackgroundTaskListener
    {
        public void doTask();
        public void doAfterTask();
    }

    BackgroundTaskListener backgroundTaskListener;

    public BackgroundTaskHelper(BackgroundTaskListener taskListener)
    {
        backgroundTaskListener = taskListener;
    }

    @Override
    protected Void doInBackground(Void... Params){
        backgroundTaskListener.doTask();
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);
        backgroundTaskListener.doAfterTask();
        // Dropped after the final callback so the finished task no longer holds the listener.
        backgroundTaskListener = null;
    }
}
