/*
 * Fetches the status page of a live stream's server on a background thread and turns its
 * comma-separated line into a LoadResult for an ItemListener. doInBackground builds the page URL
 * from the stream URL, reads the body and hands it to parse. Any failure gives an empty result and
 * records one of the error codes in the error field. onPostExecute then runs on the main thread
 * and reports the error, if any, before the result, unless the task was cancelled.
 */
package com.SolsaZa.Ilissa;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page (7.html on the stream's host and port:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title").
 * Errors: -1 the page is not a status page, -2 the server could not be read, -3 the server has no such page.
 */
final class MetadataLoadTask extends AsyncTask<String, Void, LoadResult> implements LoadTask {
    static final int ERROR_NOT_STATUS_PAGE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_NO_PAGE = -3;

    private ItemListener listener;
    private String url;
    /**
     * Stays 0 on success. It is set on the worker thread and read in onPostExecute, which the
     * AsyncTask runs after doInBackground has returned.
     */
    private int error;

    MetadataLoadTask(ItemListener itemListener) {
        this.listener = itemListener;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final LoadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast serves the stream itself, not the page, to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_PAGE;
                    return LoadResult.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    page.write(buffer, 0, n);
                }
                in.close();
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_IO;
            return LoadResult.empty();
        }
    }

    private LoadResult parse(String page) {
        // fromHtml strips the page's tags, and the limit of 7 keeps commas inside the song title,
        // so "3,1,10,100,2,128,Artist - Song, Live" gives fields[6] "Artist - Song, Live". Fewer
        // than seven fields, or a non-number in the first six, counts as not a status page.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            if (fields.length == 7) {
                return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // not a status page
        }
        error = ERROR_NOT_STATUS_PAGE;
        return LoadResult.empty();
    }

    @Override
    protected final void onPostExecute(LoadResult result) {
        if (!this.isCancelled() && this.listener != null) {
            // On error the listener gets onError first and then onLoaded with the empty result.
            if (error != 0) {
                this.listener.onError(url, error);
            }
            this.listener.onLoaded(result);
        }
    }
}
