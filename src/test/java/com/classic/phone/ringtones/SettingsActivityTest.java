/*
 * Drives SettingsActivity under Robolectric. Each test grants or refuses access, stands up
 * SystemTables rows, clicks one row of the screen, and then reads back the toast, the system
 * setting, the alert dialog or the activity started for a result. The dialog helpers run in order
 * on one dialog: dialogSaying checks the message and that No and cancel each count one set-ad
 * action, and then settingsOpenedBy or askedAgainBy presses Yes and checks what that starts.
 * actionCalls reads the counter that AdHelper keeps for each named action, which is how the tests
 * tell which ad an action asked for. The last test calls the static copyAndClose directly, with no
 * activity.
 */
package com.classic.phone.ringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's branches: the media table, the contact's errors, refused access. */
public class SettingsActivityTest extends AppTestBase {

    /**
     * Scans the AdHelper instance's actionsAd list for the MyInterstitial with this name and
     * returns its currentActionFire. Every element is cast, so any other element type throws
     * ClassCastException. An unknown name throws an AssertionError naming it, so a renamed action
     * fails the test instead of reading as zero calls.
     */
    static int actionCalls(SettingsActivity activity, String name) {
        for (Object ad : AdHelper.getInstance(activity).actionsAd) {
            if (((AdHelper.MyInterstitial) ad).name.equals(name)) return ((AdHelper.MyInterstitial) ad).currentActionFire;
        }
        throw new AssertionError(name);
    }

    /**
     * Only a title and a MIME type, under the keys "title" and "mime_type". SystemTables matches a
     * selection on the first and returns the second from getType, and its add supplies the _id.
     */
    static ContentValues tone(String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        return values;
    }

    /**
     * Bell is the second row of the external table, so add gives it _id 2 (size 1, plus 1). The
     * alarm setting ending in media/2 proves the app reused that row. The empty internal table
     * proves nothing was inserted there, and the counts show that only the alarm's own ad action
     * fired.
     */
    @Test
    public void aTitleAlreadyInOneTableIsSetFromThatTableWithTheKindsAd() {
        grantWriteSettings();
        grantStorage();
        SystemTables media = mediaTables();
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tone("Pulse"));
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tone("Bell"));
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.findViewById(R.id.rlSetAsAlarm).performClick();
        assertEquals("'Bell' is set as alarm", ShadowToast.getTextOfLatestToast());
        assertTrue(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT).endsWith("media/external/audio/media/2"));
        // A null selection on a collection URI matches every row, so this is the whole internal
        // table. table() creates it empty if it was never touched.
        assertEquals(0, media.rows(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null).size());
        assertEquals(1, actionCalls(activity, "onSetAlarm"));
        assertEquals(0, actionCalls(activity, "onSet"));
    }

    /**
     * Both rows match the title Bell in the TITLE=? lookup, so the title is ambiguous. The test
     * expects the error toast, and the ringtone setting is never written, so it reads back null.
     */
    @Test
    public void aTitleFoundTwiceGivesTheErrorToast() {
        grantWriteSettings();
        grantStorage();
        SystemTables media = mediaTables();
        media.add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, tone("Bell"));
        media.add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, tone("Bell"));
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        assertEquals(app.getString(R.string.error_setting_ringtone), ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
    }

    /**
     * WRITE_CONTACTS is granted up front, so the click goes straight to the contact picker, whose
     * result is fed back at once. The contacts provider is a SystemTables with no rows, so the
     * picked URI ending in 9 is all digits and matches by _id, finds nothing, and must give the
     * contact error toast.
     */
    @Test
    public void aPickedContactThatIsGoneGivesTheContactErrorToast() {
        grantWriteSettings();
        grantStorage();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        mediaTables();
        Robolectric.setupContentProvider(SystemTables.class, ContactsContract.AUTHORITY);
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.findViewById(R.id.rlSetAsContact).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "9")));
        assertEquals(app.getString(R.string.error_setting_ringtone_to_contact), ShadowToast.getTextOfLatestToast());
    }

    /** Shows the dialog's message, then: its No or Cancel button and its cancel ask for the set ad. */
    static AlertDialog dialogSaying(SettingsActivity activity, int message) {
        // Takes the latest AlertDialog, so it must run right after the click or result that raised
        // that dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        // The count before the clicks, so the check below is relative: the negative button adds
        // one and cancel adds one, and anything other than +2 after idle(100) fails.
        int calls = actionCalls(activity, "onSet");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog.cancel();
        idle(100);
        assertEquals(calls + 2, actionCalls(activity, "onSet"));
        // The dialog is returned still usable, so the caller can press its positive button next.
        return dialog;
    }

    /**
     * Presses Yes and returns the activity it started for a result, after checking the settings
     * action and the package URI built from the app's package name.
     */
    static ShadowActivity.IntentForResult settingsOpenedBy(AlertDialog dialog, SettingsActivity activity, String action) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals("package:com.classic.phone.ringtones", started.intent.getDataString());
        return started;
    }

    /** The request code of the permission request that the dialog's Yes makes anew. */
    static int askedAgainBy(AlertDialog dialog, SettingsActivity activity) {
        // Kept so that assertNotSame proves Yes made a fresh permission request instead of leaving
        // the earlier one as the last.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void refusedWriteSettingsOffersTheSystemScreen() {
        // Sets the write-settings app-op to errored for this app's uid and package, so the
        // activity finds write-settings refused before it touches storage or the tables.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        AlertDialog dialog = dialogSaying(activity, R.string.permission_writesettings_ringtone_settings);
        // The Yes button must open the system write-settings screen and use
        // REQUEST_WRITE_SETTINGS_CODE, so its result comes back to the activity's write-settings
        // branch.
        assertEquals(SettingsActivity.REQUEST_WRITE_SETTINGS_CODE,
                settingsOpenedBy(dialog, activity, Settings.ACTION_MANAGE_WRITE_SETTINGS).requestCode);
    }

    @Test
    public void storageRefusedForGoodOffersTheAppsSettingsAndItsGrantResumes() {
        // Storage is left refused. With no rationale set, the denial takes the refused-for-good
        // path, whose message points to the app's settings.
        grantWriteSettings();
        mediaTables();
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Fed straight in as the answer to the storage request with REQUEST_EXTERNAL_STORAGE_CODE,
        // in place of a real system prompt.
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, storage, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = dialogSaying(activity, R.string.permission_storage_ringtone_settings);
        ShadowActivity.IntentForResult started = settingsOpenedBy(dialog, activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Storage is granted only after the settings screen has been opened. The result then comes
        // back as RESULT_CANCELED with no data, and the ringtone toast still follows, so the
        // activity re-checks the grant on return and does not rely on the result code.
        grantStorage();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("'Bell' is set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageRefusedOnceOffersARetry() {
        grantWriteSettings();
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A rationale of true marks the denial as a first refusal, so the retry message is shown
        // instead of the settings message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, storage, new int[]{PackageManager.PERMISSION_DENIED});
        dialogSaying(activity, R.string.permission_storage_ringtone);
    }

    @Test
    public void contactsRefusedOfferARetryOrTheAppsSettings() {
        grantWriteSettings();
        grantStorage();
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.findViewById(R.id.rlSetAsContact).performClick();
        String[] contacts = {Manifest.permission.WRITE_CONTACTS};
        // With storage granted, the contact click first asks for WRITE_CONTACTS and does not open
        // the picker.
        assertEquals(contacts[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_WRITE_CONTACTS_CODE, contacts, denied);
        AlertDialog dialog = dialogSaying(activity, R.string.permission_write_contacts_settings);
        assertEquals(SettingsActivity.REQUEST_WRITE_CONTACTS_CODE,
                settingsOpenedBy(dialog, activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS).requestCode);

        // The same denial with a rationale now set switches to the retry dialog, whose Yes must
        // ask again with the same request code.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(contacts[0], true);
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_WRITE_CONTACTS_CODE, contacts, denied);
        assertEquals(SettingsActivity.REQUEST_WRITE_CONTACTS_CODE, askedAgainBy(dialogSaying(activity, R.string.permission_write_contacts), activity));
    }

    @Test
    public void moreAppsFallsBackToTheWebThenToAToast() {
        SettingsActivity activity = settingsFor("Bell.wav").get();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves. Nothing resolves the store or the web search at first, so both
        // attempts fail and the gp_error toast shows.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rlMoreApps).performClick();
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Ringtone Maker"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser now resolves the web search URL, so the second click must start an intent
        // carrying exactly that URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.rlMoreApps).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aFailedCopyReachesTheCallerAndClosesBothStreams() {
        boolean[] closed = new boolean[2];
        // The first read throws IOException and any later read reports end of stream. close only
        // records that it ran.
        InputStream in = new InputStream() {
            int reads;
            public int read() throws IOException {
                if (reads++ == 0) throw new IOException("read");
                return -1;
            }
            public void close() { closed[0] = true; }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            public void close() { closed[1] = true; }
        };
        // copyAndClose must pass the read failure to the caller and still close both streams.
        // Closing only on success, or letting the first close skip the second, fails the check on
        // closed.
        assertThrows(IOException.class, () -> SettingsActivity.copyAndClose(in, out));
        assertTrue(closed[0] && closed[1]);
    }
}
