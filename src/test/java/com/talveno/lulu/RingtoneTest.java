/*
 * Tests setting a row's track as the default ringtone, notification or alarm sound from its
 * context menu. Each test starts on the opened screen and runs context menu, permission and
 * settings steps, then checks what RingtoneManager reports: the stored media row must sit in the
 * folder for its type and hold the same bytes as the bundled asset or the file fetched from the
 * local server. Other tests check that a denied permission, a missing phone radio, missing
 * storage, a live stream or an unknown item end in a toast or in no stored sound.
 */
package com.talveno.lulu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/** Setting a track as ringtone, notification sound or alarm, with its permissions and refusals. */
public class RingtoneTest extends OnScreen {
    /**
     * Reads the default sound URI for the type, checks that its media row lies in the given folder
     * and returns the stored bytes for comparison.
     */
    private byte[] stored(int type, String folder) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen(), type);
        assertNotNull(sound);
        try (Cursor row = screen().getContentResolver().query(sound, new String[]{"relative_path"}, null, null, null)) {
            // The cursor starts before its first row, so it must be moved before the column is
            // read.
            row.moveToFirst();
            assertEquals(folder, row.getString(0));
        }
        try (InputStream in = screen().getContentResolver().openInputStream(sound)) {
            return in.readAllBytes();
        }
    }

    private byte[] asset(String name) throws Exception {
        // Bundled tracks are read from the playlist's asset folder.
        try (InputStream in = screen().getAssets().open("Audio437144/playlist_862159_367906_437144/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachTypeTakesTheBundledOrTheRemoteTrack() throws Exception {
        step("context 2 ringtone");
        step("permission yes");
        // Row 2's ringtone is the bundled morning_tune.wav, stored under Ringtones/.
        assertArrayEquals(asset("morning_tune.wav"), stored(RingtoneManager.TYPE_RINGTONE, "Ringtones/"));

        // The storage permission granted above still holds, so no permission step is needed here.
        step("context 3 notification");
        assertArrayEquals(asset("evening_tune.wav"), stored(RingtoneManager.TYPE_NOTIFICATION, "Notifications/"));

        step("context 4 alarm");
        // Row 4 is remote, so the stored alarm must equal the bytes served at its URL.
        try (InputStream remote = new URL("http://localhost:18437/music/city_lights.wav").openStream()) {
            assertArrayEquals(remote.readAllBytes(), stored(RingtoneManager.TYPE_ALARM, "Alarms/"));
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedFirst() throws Exception {
        step("writesettings off");
        step("context 2 alarm");
        // Confirming the dialog while writing settings is off starts the system settings screen
        // for a result instead of storing the sound.
        step("dialog ok");
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS",
                shadowOf(screen()).peekNextStartedActivityForResult().intent.getAction());
        // Turning the setting on also hands back that screen's result, and after the permission is
        // granted the alarm is stored.
        step("writesettings on");
        step("permission yes");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeniedPermissionLeavesNothingPending() throws Exception {
        // Makes the permission flow show its reason in a dialog before asking.
        step("rationale");
        step("context 2 alarm");
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("Saving the track needs access to storage.",
                ((android.widget.TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        step("dialog ok");
        step("permission no");
        // Granting the permission only after the denial, then sending a grant result, must still
        // store no alarm.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen().onRequestPermissionsResult(3, new String[0], new int[]{0});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsAreToldInToasts() throws Exception {
        // Granted up front so the refusals below come from the track, the phone radio or storage,
        // not from permissions.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Row 0 is the live radio stream, which cannot become an alarm.
        step("context 0 alarm");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // The menu was opened with a phone radio; by the time the item is picked there is none.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        Start.row(screen(), 2).createContextMenu(menu);
        shadowOf((TelephonyManager) screen().getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (int n = 0; n < menu.size(); n++) {
            // Group 1 holds the ringtone item, matching the group list in Start's context step.
            if (menu.getItem(n).getGroupId() == 1) {
                screen().onContextItemSelected(menu.getItem(n));
            }
        }
        assertEquals("This device has no phone radio for a ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState("removed");
        // With external storage removed, the notification sound cannot be stored.
        step("context 2 notification");
        assertEquals("Can't set the notification sound: there is no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState("mounted");
        // A notification-group item built outside any row's menu finds no track, and after
        // settling no notification sound was stored.
        screen().onContextItemSelected(new ContextMenuBuilder(screen()).add(2, 9, 0, "gone"));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_NOTIFICATION));
    }
}
