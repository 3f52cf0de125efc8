/*
 * Fetches the 7.html status page next to a stream's address in the background, strips its markup
 * and splits the text into the numbers and title of a TrackResult. doInBackground records the
 * address and any error code in fields. onPostExecute runs afterwards on the main thread and uses
 * those fields to choose between the listener's onResolved and its onError followed by the failure
 * runnable.
 */
package com.talveno.lulu;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the 7.html page beside the stream: one comma-separated line of
 * current listeners, stream status, peak, max and unique listeners, bitrate and song title. The
 * listener gets the result, or the error with the stream's address; on an error the failure
 * runnable runs too.
 */
class StreamInfoTask extends InfoLoadTask<String, TrackResult> {
    private final TrackResolver.Listener listener;
    private final Runnable onFailure;
    private String streamUri;
    private int errorCode;

    StreamInfoTask(TrackResolver.Listener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUri), "7.html").openConnection();
            // Ten-second limits keep an unresponsive server from holding the task open
            // indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = TrackResolver.NO_STATUS_PAGE;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            }
            // fromHtml drops the page's tags. The limit of 7 keeps commas inside the song title,
            // so "3,1,9,50,7,128,A, B" gives the title "A, B".
            String[] fields = Html.fromHtml(new String(page.toByteArray(), StandardCharsets.UTF_8)).toString()
                    .trim().split(",", 7);
            // Six fields are enough, in which case the title defaults to empty.
            if (fields.length < 6) {
                errorCode = TrackResolver.UNREADABLE;
                return null;
            }
            return new TrackResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            // A field that is not a whole number counts as an unreadable page, the same as too few
            // fields.
            errorCode = TrackResolver.UNREADABLE;
        } catch (IOException e) {
            // Failed connections, failed reads and timeouts all count as unreachable.
            errorCode = TrackResolver.UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result != null) {
            listener.onResolved(result);
        } else {
            listener.onError(streamUri, errorCode);
            // Runs only after the listener has been told of the error.
            onFailure.run();
        }
    }
}
