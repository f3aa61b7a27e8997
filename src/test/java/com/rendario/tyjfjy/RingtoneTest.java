/*
 * Drives each screen's row context menu to set a track as the default ringtone, notification or
 * alarm sound, and checks what reaches the media store and the system settings. It also covers the
 * toasts shown when a live stream or missing external storage blocks a sound, the menu on a device
 * without a phone, and the order of permission prompts. Further tests check the text shared from
 * the row menu and from the options menu. Robolectric's shadows replace the content resolver,
 * telephony, app ops and dialogs, and the helpers match menu entries by their string resource
 * text.
 */
package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** Setting a track as ringtone, notification or alarm sound, and sharing, through each screen. */
public class RingtoneTest extends ScreenTest {

    public RingtoneTest(String screenClass, String title) {
        super(screenClass, title);
    }

    private String entry(int id) {
        return driver.app.getString(id);
    }

    /**
     * Opens the context menu on the row's item view and looks for an entry whose title equals the
     * given string; the view holder exists only once the list has laid that row out, otherwise
     * this fails with a null pointer.
     */
    private boolean rowMenuHas(int row, int id) {
        ContextMenu menu = driver.contextMenu(
                driver.list().findViewHolderForAdapterPosition(row).itemView);
        for (int i = 0; i < menu.size(); i++) {
            if (entry(id).equals(menu.getItem(i).getTitle().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTrackBecomesEachOfTheThreeDefaultSounds() throws Exception {
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        openWithServer();
        // Pairs each menu entry with the RingtoneManager type it must set, in the order the loop
        // picks them.
        int[][] kinds = {
                {R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        // Each copied sound must be exactly as long as the first track's asset file.
        long size = driver.app.getAssets().openFd(screenClass + "/" + array("track_files")[0]).getLength();
        ShadowContentResolver media = shadowOf(driver.app.getContentResolver());
        for (int i = 0; i < kinds.length; i++) {
            // Each insert gets id i + 1 and its output stream is captured, so pass i writes into
            // copy: for i = 2 (alarm) the inserted row is EXTERNAL_CONTENT_URI/3.
            media.setNextDatabaseIdForInserts(i + 1);
            Uri sound = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            media.registerOutputStream(sound, copy);

            driver.pickFromRowMenu(0, entry(kinds[i][0]));
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(driver.app, kinds[i][1]));
            assertEquals(size, copy.size());
        }
        // The third insert (index 2) is the alarm one, which must be filed under the alarms folder
        // and flagged as an alarm and not a ringtone.
        ContentValues alarm = media.getInsertStatements().get(2).getContentValues();
        assertEquals(Environment.DIRECTORY_ALARMS, alarm.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(alarm.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertFalse(alarm.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void aLiveStreamCannotBeASound() throws Exception {
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWithServer();
        // Row 3 is the live stream; picking it must only toast and leave the alarm unset.
        driver.pickFromRowMenu(3, entry(R.string.audio_context_menu_alarm_sound));
        assertEquals(driver.app.getString(R.string.unable_to_set_live_stream, entry(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutExternalStorageNoSoundIsSet() throws Exception {
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWithServer();
        // Storage goes away after the screen has opened, so only the attempt to set the sound
        // meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        driver.pickFromRowMenu(0, entry(R.string.audio_context_menu_notification_sound));
        assertEquals(driver.app.getString(R.string.unable_to_set_no_external_storage,
                entry(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceWithNoPhoneOffersNoRingtone() throws Exception {
        shadowOf((TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        openWithServer();
        // Lays out the rows, so row 0's view holder exists for rowMenuHas.
        driver.rowTitles();
        assertFalse(rowMenuHas(0, R.string.audio_context_menu_ringtone));
        assertTrue(rowMenuHas(0, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void aRefusedPermissionChangesNothing() throws Exception {
        // With the write-settings app op errored, the screen first asks for that leave through a
        // dialog.
        AppOpsManager appOps =
                (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), driver.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        openWithServer();
        // Leave to change system settings comes first: the user goes to the system screen and
        // comes back without giving it.
        driver.pickFromRowMenu(0, entry(R.string.audio_context_menu_alarm_sound));
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        driver.settle();
        ShadowActivity screen = shadowOf(driver.screen.get());
        // The positive button opens the system's write-settings screen for a result; the cancelled
        // result acts as the user coming back without giving leave.
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        driver.settle();

        // Then storage: asked for and refused.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), driver.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Settings are now allowed, so the second try gets past that step; write-storage is not
        // granted in this test, so the screen now requests it.
        driver.pickFromRowMenu(0, entry(R.string.audio_context_menu_alarm_sound));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                screen.getLastRequestedPermission().requestedPermissions[0]);
        driver.screen.get().onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        driver.settle();
        // A denial must neither start a service nor set the alarm sound.
        assertNull(shadowOf(driver.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharingSendsWhatIsListenedTo() throws Exception {
        openWithServer();
        // The shared text is the listening_to string filled with row 2's title and file, joined by
        // a space.
        String expected = driver.app.getString(R.string.listening_to,
                array("track_titles")[2] + " " + array("track_files")[2]);
        driver.pickFromRowMenu(2, entry(R.string.audio_context_menu_share));
        assertEquals(expected, sharedText());

        // The menu's share names the track now playing.
        driver.tapRow(2);
        driver.pickOption(R.id.share);
        assertEquals(expected, sharedText());
    }

    private String sharedText() {
        Intent sent = shadowOf(driver.screen.get()).getNextStartedActivity();
        // A share may come wrapped in a chooser, and then the send intent is its EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
