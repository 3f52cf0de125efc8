/*
 * Tests the track-info action against playlist entries: each test runs a named step, then checks
 * the visible text fields of the resulting dialog, the latest toast, or fields left on the screen
 * object. The cases are tagged files, a live stream with a status page, a stream without one, a
 * server that is down, a garbled status page and a cancelled lookup. Most tests talk to the
 * localhost server on port 18437. Some stop it first with Host.stopServer(), so that fallback
 * texts or earlier results are what the dialog shows.
 */
package com.talveno.lulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The track-info dialog for a bundled file, the remote file and live streams. */
public class TrackInfoTest extends OnScreen {
    /**
     * Returns the latest dialog only while it is still showing. A lookup that failed or was
     * cancelled therefore gives null rather than a dialog left over from earlier.
     */
    private Dialog info(String step) throws Exception {
        step(step);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Reads a field as the user would see it: its text when VISIBLE, null when GONE or INVISIBLE.
     * The cast assumes the id names a TextView.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledAndRemoteFilesShowTheirTags() throws Exception {
        Dialog dialog = info("context 2 info");
        assertEquals("Morning Tune", shown(dialog, R.id.title_text));
        assertEquals("Lulu Band", shown(dialog, R.id.artist_text));
        assertEquals("Daybreak", shown(dialog, R.id.album_text));
        assertEquals("2019", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A short tune to start the day.", shown(dialog, R.id.description_text));

        // Closes the first dialog with its positive button, so the dialog checked next is the one
        // the second lookup opens.
        dialog.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        dialog = info("context 4 info");
        assertEquals("City Lights", shown(dialog, R.id.title_text));
        assertEquals("Street Echo", shown(dialog, R.id.artist_text));
        assertEquals("2021", shown(dialog, R.id.year_text));
    }

    @Test
    public void aRemoteFileWithoutTagsFallsBackToItsTitle() throws Exception {
        // With the server stopped, the remote file's tags can't be read, so the entry's own title
        // and description are shown and the artist stays hidden.
        Host.stopServer();
        host.registerMedia();
        Dialog dialog = info("context 4 info");
        assertEquals("City Lights", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("A track fetched from the web.", shown(dialog, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        // The host's probe of the stream has left; the server notices on its next write.
        URL page = new URL("http://localhost:18437/radio/7.html");
        // Polls up to 50 times, 100 ms apart (about five seconds), until the page's first field,
        // the current listener count, reads 0.
        for (int tries = 0; !new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<body>0,")
                && tries < 50; tries++) {
            Thread.sleep(100);
        }
        Dialog dialog = info("context 0 info");
        String separator = System.getProperty("line.separator");
        // Only the prefix is compared, using the platform line separator rather than a fixed
        // newline.
        assertTrue(shown(dialog, R.id.title_text).startsWith("Lulu Radio" + separator + separator));
        String status = shown(dialog, R.id.shoutcast_text);
        // The count is 0, but unique stays 1 because the server keeps every address it has seen,
        // and the probe came from localhost.
        assertTrue(status, status.startsWith("The stream is online" + separator + "Listeners: 0 (1 unique)"));
        // Max 32 is the server's MAX_LISTENERS. 64 kbps is SAMPLE_RATE * 8 / 1000 = 8000 * 8 /
        // 1000.
        assertTrue(status, status.endsWith("Max listeners: 32" + separator + "Bitrate: 64 kbps"));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        // The first lookup fails with the error toast and records the stream URL in lastBadHtml.
        assertNull(info("context 1 info"));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:18437/quiet/stream", screen().lastBadHtml);

        // With the server now stopped, a second lookup still opens a dialog with the entry's own
        // title and description and no status, so the remembered stream is not queried again.
        Host.stopServer();
        Dialog dialog = info("context 1 info");
        assertEquals("Quiet Radio", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Live radio whose server has no status page.", shown(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWhoseServerIsDownIsAskedAgain() throws Exception {
        // A server that is down from the start also gives the toast but leaves lastBadHtml null,
        // so the stream stays eligible for another try.
        Host.stopServer();
        assertNull(info("context 0 info"));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(screen().lastBadHtml);
    }

    @Test
    public void anUnreadableStatusPageIsRememberedToo() throws Exception {
        // Port 0 picks a free port. Every path returns HTML without the comma-separated status
        // line.
        HttpServer garbled = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        garbled.createContext("/", exchange -> {
            byte[] page = "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        garbled.start();
        try {
            String stream = "http://localhost:" + garbled.getAddress().getPort() + "/live/stream";
            Audio437144 screen = screen();
            AudioItem item = new AudioItem(stream, "Garbled", "", AudioItem.Type.STREAM);
            // Runs the status task directly for a made-up stream entry that points at the garbled
            // server, instead of going through a step.
            new StreamInfoTask(new StreamInfoListener(screen, item), new TrackInfoErrorToast(screen)).execute(stream);
            host.settle();
            assertEquals(stream, screen.lastBadHtml);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            garbled.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        // Cancelling the progress dialog leaves no info dialog and clears the task, the pending
        // item and the showing flag.
        assertNull(info("context 0 info cancel"));
        assertNull(screen().infoTask);
        assertNull(screen().pendingItem);
        assertFalse(screen().showingTrackInfo);
    }
}
