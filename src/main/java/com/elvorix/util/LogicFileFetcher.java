/*
 * Downloads a URL's body on an AsyncTask worker thread, parses it into a LogicTable and reports
 * back on the main thread. doInBackground returns either the parsed table or the exception that
 * stopped it, and onPostExecute tells the two apart by their type.
 */
package com.elvorix.util;

import android.os.AsyncTask;

import com.elvorix.common.LogicFetchListener;

/** Fetches a remote .lvl table and parses it; the listener hears the table or the failure. */
public final class LogicFileFetcher extends AsyncTask<Void, Void, Object> {
    private final String url;
    private final LogicFetchListener listener;

    public LogicFileFetcher(String url, LogicFetchListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            LogicTable table = new LogicTable();
            table.parse(HttpRequest.create(url).connectTimeout(10000).readTimeout(10000).body("UTF-8"));
            return table;
        } catch (Exception e) {
            Log2.error("fetch " + url + " failed:" + e.toString());
            // The exception itself is the result, so its toString becomes the failure message the
            // listener receives.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof LogicTable) {
            listener.onSuccess((LogicTable) result);
        } else {
            listener.onFailure(result.toString());
        }
    }
}
