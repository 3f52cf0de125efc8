/*
 * Runs the app's screen under Robolectric from a step script, and is also the step engine that the
 * other tests call. start() opens the screen and feeds each step from the steps property to
 * step(), which echoes it, splits it into words, lets run() act on the screen, the system shadows
 * or the host, and settles the host afterwards. run() returns the controller because a recreate
 * replaces it, so callers keep only the returned one. When all steps are done, show() prints the
 * title, the rows with their cache state, the player line, the saved modes, any toast, dialog,
 * default sounds, notifications and started activity, then draws the window and any showing dialog
 * into a PNG.
 */
package com.talveno.lulu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app's screen in Robolectric, runs the steps given in -Dsteps (separated by ';'),
 * prints what the screen shows and saves a screenshot (-Dshot, default target/screen.png).
 *
 * <pre>
 * tap N                 tap row N (from 0)
 * click ID              click a control: play pause prev next indicator_shuffle indicator_repeat
 * menu ID               pick an options-menu item: refresh share stop shuffle_mode_on repeat_mode_all ...
 * context N ACTION      long-press row N and pick info, ringtone, notification, alarm or share
 * context N info cancel  ... and cancel the progress dialog before the info comes
 * dialog ok|no|cancel   press the shown dialog's button, or cancel it
 * seek MS               drag the seek bar to MS
 * wait MS               let MS milliseconds pass
 * permission yes|no     answer the storage permission request
 * writesettings on|off  allow the app to change system settings or not (and come back from their screen)
 * rationale             the storage permission asks for its reason to be shown first
 * radio on|off          give the device a phone radio or not
 * storage on|off        mount or remove external storage
 * recreate | restart    recreate the screen (as on rotation) | leave it and come back
 * network on|off        connect or disconnect the device
 * download N | delete N  ask the audio cache service to download row N's track, or delete it
 * server off            stop the stand-in server (remote tracks can't be reached)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDialogScreen.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        ActivityController<Audio437144> controller = Robolectric.buildActivity(Audio437144.class).setup();
        host.settle();
        // "tap 2;wait 1200;" splits into "tap 2", "wait 1200" and an empty piece; blank pieces,
        // including the single one an unset property gives, are skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                controller = step(host, controller, step);
            }
        }
        show(host, controller.get());
    }

    /** Runs one step on the screen and settles; returns the screen's controller, new after recreate. */
    static ActivityController<Audio437144> step(Host host, ActivityController<Audio437144> controller, String step)
            throws Exception {
        System.out.println("> " + step.trim());
        // Trimming first and splitting on runs of whitespace turn " context  2 alarm" into
        // [context, 2, alarm].
        controller = run(host, controller, Arrays.asList(step.trim().split("\\s+")));
        // Settling after every step lets work started by it finish before the next step or
        // assertion.
        host.settle();
        return controller;
    }

    private static ActivityController<Audio437144> run(Host host, ActivityController<Audio437144> controller,
            List<String> words) throws Exception {
        // Read once, before any recreate; after a recreate only the returned controller leads to
        // the new screen.
        Audio437144 screen = controller.get();
        // One-word steps such as recreate, restart or rationale get an empty argument.
        String arg = words.size() > 1 ? words.get(1) : "";
        switch (words.get(0)) {
            case "tap":
                row(screen, Integer.parseInt(arg)).performClick();
                break;
            case "click":
                // Resolves the control by its resource name, so "prev" finds R.id.prev.
                screen.findViewById(id(screen, arg)).performClick();
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(id(screen, arg));
                break;
            case "context": {
                // A fresh context menu is filled by the row itself, as a long press would.
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                row(screen, Integer.parseInt(arg)).createContextMenu(menu);
                // Maps the action to a group id: ringtone 1, notification 2, alarm 3, share 4,
                // info 6; an action not in the list gives -1.
                int group = Arrays.asList("", "ringtone", "notification", "alarm", "share", "", "info").indexOf(words.get(2));
                MenuItem picked = null;
                for (int n = 0; n < menu.size(); n++) {
                    System.out.println("  [" + menu.getItem(n).getTitle() + "]");
                    // Every item's title is printed, and the last item in the chosen group is the
                    // one picked.
                    picked = menu.getItem(n).getGroupId() == group ? menu.getItem(n) : picked;
                }
                if (picked == null) {
                    System.out.println("  no " + words.get(2) + " item");
                    break;
                }
                screen.onContextItemSelected(picked);
                if (words.size() > 3) {
                    // Any fourth word cancels the latest dialog right after the pick, as in
                    // "context 2 info cancel".
                    ShadowDialog.getLatestDialog().cancel();
                }
                break;
            }
            case "dialog": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (arg.equals("cancel")) {
                    dialog.cancel();
                } else {
                    ((android.app.AlertDialog) dialog).getButton(arg.equals("ok") ? -1 : -2).performClick();
                }
                break;
            }
            case "seek": {
                SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
                bar.setProgress(Integer.parseInt(arg));
                // A programmatic setProgress reports fromUser as false, so the listener is also
                // called directly with fromUser set to true.
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(arg), true);
                break;
            }
            case "wait":
                host.advance(Long.parseLong(arg));
                break;
            case "permission":
                if (arg.equals("yes")) {
                    // Granting before the result is delivered means a permission check by the
                    // screen agrees with the result it receives.
                    shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
                }
                // A pending started activity is taken as the sign that a permission request was
                // made; reading it also takes it off the queue.
                if (shadowOf(screen).getNextStartedActivity() == null) {
                    System.out.println("  no permission was asked for");
                    break;
                }
                int code = shadowOf(screen).getLastRequestedPermission().requestCode;
                // Grant results 0 and -1 are PackageManager.PERMISSION_GRANTED and
                // PERMISSION_DENIED.
                screen.onRequestPermissionsResult(code, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        new int[]{arg.equals("yes") ? 0 : -1});
                break;
            case "writesettings": {
                ((AppOpsManager) screen.getSystemService("appops")).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                        android.os.Process.myUid(), screen.getPackageName(),
                        arg.equals("on") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
                // Peeking first takes a started-for-result intent only when one is queued; if it
                // is the settings screen, result code 0 (RESULT_CANCELED) is sent back, as when
                // the user returns from it.
                Intent settings = shadowOf(screen).peekNextStartedActivityForResult() != null
                        ? shadowOf(screen).getNextStartedActivityForResult().intent : null;
                if (settings != null && "android.settings.action.MANAGE_WRITE_SETTINGS".equals(settings.getAction())) {
                    shadowOf(screen).receiveResult(settings, 0, null);
                }
                break;
            }
            case "rationale":
                shadowOf(host.app.getPackageManager())
                        .setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);
                break;
            case "radio":
                // 0 is TelephonyManager.PHONE_TYPE_NONE and 1 is PHONE_TYPE_GSM.
                shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(arg.equals("off") ? 0 : 1);
                break;
            case "storage":
                ShadowEnvironment.setExternalStorageState(arg.equals("off") ? "removed" : "mounted");
                break;
            case "recreate":
                // recreate gives a new controller with a new activity, which is why run and step
                // return it.
                controller = controller.recreate();
                break;
            case "restart":
                // Stop, settle, then restart the same activity instance; unlike recreate, the
                // controller stays the same.
                controller.pause().stop();
                host.settle();
                controller.restart().start().resume();
                break;
            case "network":
                shadowOf((ConnectivityManager) screen.getSystemService("connectivity"))
                        .setActiveNetworkInfo(arg.equals("on") ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
                break;
            case "download":
            case "delete": {
                // The row number indexes the track file array, so "download 4" uses the fifth
                // track's URI.
                String uri = screen.getResources().getStringArray(R.array.Audio437144_track_files)[Integer.parseInt(arg)];
                // The verb is upper-cased into the action name: "delete" becomes
                // "com.talveno.lulu.AudioCache.action.DELETE".
                screen.startService(new Intent("com.talveno.lulu.AudioCache.action." + words.get(0).toUpperCase(), null,
                        screen, AudioCacheService.class).putExtra("com.talveno.lulu.extra.FROM_URI", uri));
                break;
            }
            case "server":
                Host.stopServer();
                host.registerMedia();
                break;
            default:
                // Any other first word stops the run with the whole step in the message.
                throw new IllegalArgumentException("Unknown step: " + words);
        }
        return controller;
    }

    private static int id(Audio437144 screen, String name) {
        // getIdentifier returns 0 when no id has that name.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    static View row(Audio437144 screen, int position) {
        // Positions count the laid-out children of the recycler's first child, starting at 0.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Returns null for a missing or hidden view, so the printed line shows "null" for fields
        // that are not visible.
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Prints what the screen shows and saves its screenshot. */
    private static void show(Host host, Audio437144 screen) throws Exception {
        System.out.println("== " + screen.getActionBar().getTitle());
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        int marked = screen.getResources().getColor(R.color.current_track);
        for (int n = 0; n < rows.getChildCount(); n++) {
            View row = rows.getChildAt(n);
            // The current row is recognised by the same current_track background colour the tests
            // check.
            boolean current = row.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.getBackground()).getColor() == marked;
            String uri = screen.getResources().getStringArray(R.array.Audio437144_track_files)[n];
            CacheItem cached = host.service(AudioCacheService.class).getItem(uri);
            System.out.println((current ? " > " : "   ") + text(row, R.id.track_row_title) + " | "
                    + text(row, R.id.track_row_description)
                    + (cached.status != CacheItem.CacheStatus.NONE ? "  [cache: " + cached.status
                    + (cached.cached ? ", " + host.service(AudioCacheService.class).getPath(uri) : "") + "]" : ""));
        }
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        System.out.println("track: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  time: " + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total)
                + "  seek: " + bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : " (off)")
                + "  button: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
        android.content.SharedPreferences modes = screen.getSharedPreferences("com.talveno.lulu.AudioActivity", 0);
        // Unsaved modes print as the defaults SEQUENTIAL and OFF.
        System.out.println("shuffle: " + modes.getString("PLAYLIST_MODE", "SEQUENTIAL")
                + "  repeat: " + modes.getString("REPEAT_MODE", "OFF"));
        Playlist playing = host.service(AudioService.class).getPlaylist();
        // The play order is printed only while the player's playlist is shuffled.
        if (playing != null && playing.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            System.out.println("play order: " + playing.shuffleOrder);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only while it is showing, so a dismissed latest dialog is left out.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
            if (sound != null) {
                try (Cursor row = screen.getContentResolver().query(sound, new String[]{"relative_path", "_display_name"}, null, null, null)) {
                    row.moveToFirst();
                    // The relative path and display name are joined, so an alarm prints as
                    // "Alarms/" followed by its file name.
                    System.out.println("default sound " + type + ": " + sound + " = " + row.getString(0) + row.getString(1));
                }
            }
        }
        for (StatusBarNotification shown : ((NotificationManager) screen.getSystemService("notification")).getActiveNotifications()) {
            System.out.println("notification: " + shown.getNotification().extras);
        }
        // peek leaves the intent queued.
        Intent started = shadowOf(screen).peekNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getExtras());
        }

        View decor = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the decor view laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Real pixels are drawn because the class runs in native graphics mode.
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen: a 1080×1920 window and an 800×400 dialog shift the
            // canvas by (140, 760).
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File shot = new File(System.getProperty("shot", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden view hides its whole subtree, so none of its children are printed.
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty visible text prints on one line, with line breaks shown as " / ";
            // empty TextViews print nothing.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        } else if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                print(((ViewGroup) view).getChildAt(n));
            }
        }
    }
}
