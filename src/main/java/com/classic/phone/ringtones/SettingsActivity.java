/*
 * Lets the user apply one bundled sound, named by the "ringtoneNameWithExtension" intent extra, as
 * the default ringtone, notification or alarm sound, or as one contact's ringtone; other rows
 * share, rate or look up more apps. A tap calls setRingtoneFromExternalStorage, which stores the
 * chosen type in currentRingtoneType and gates on the write-settings and storage permissions
 * through checkPermissionAndRun. When both are held, doCopy copies the asset into the app's
 * external files directory, and the file is registered in MediaStore and applied through
 * RingtoneManager, or a contact picker is launched. Permission prompts, settings screens and the
 * picker answer through onRequestPermissionsResult and onActivityResult, which resume with the
 * saved currentRingtoneType, so these callbacks rely on that field being set first.
 */
package com.classic.phone.ringtones;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes that route results back into onRequestPermissionsResult and onActivityResult.
     * REQUEST_EXTERNAL_STORAGE_CODE serves both the runtime storage request and the return from
     * the app-details settings screen, so both callbacks handle it.
     */
    static final int REQUEST_WRITE_CONTACTS_CODE = 101;
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    static final int REQUEST_WRITE_SETTINGS_CODE = 103;
    /**
     * Set once in onCreate from the intent extra and never changed afterwards; it stays null if
     * the extra is absent. It is the asset name under assets/ringtones and the file name in the
     * external files directory. With its last four characters removed it also becomes the
     * MediaStore title.
     */
    String ringtoneNameWithExtension;

    /**
     * Remembers the last requested type across the asynchronous permission round trip, so a grant
     * arriving later in a callback applies the same choice the user tapped.
     */
    int currentRingtoneType = RingtoneType.RINGTONE.getValue();

    /**
     * The int values 0 to 3 are what setRingtoneFromExternalStorage switches on: 0 to 2 go through
     * RingtoneManager and 3 opens the contact picker.
     */
    public enum RingtoneType {
        RINGTONE(0),
        NOTIFICATION(1),
        ALARM(2),
        CONTACT(3);

        private final int ringtoneType;

        RingtoneType(int type) {
            this.ringtoneType = type;
        }

        public int getValue() {
            return this.ringtoneType;
        }
    }

    /**
     * Returns true only when both write-settings and storage access are held. If write-settings is
     * missing, its dialog is shown and storage is not requested in this call. A false result means
     * a dialog or request is pending, and callers simply stop and wait for the callbacks.
     */
    private boolean checkPermissionAndRun() {
        if (checkSystemWritePermission()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, REQUEST_EXTERNAL_STORAGE_CODE);
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private boolean checkSystemWritePermission() {
        // Starts as true so that below API 23 no check is made, because runtime write-settings
        // access does not exist there.
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the device's grant is read directly, and a missing grant shows a
            // dialog while false is returned at once.
            retVal = Settings.System.canWrite(this);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new WriteSettingsListener(this));
                builder.setNegativeButton(getString(R.string.cancel), new WriteSettingsDismissListener(this));
                builder.setOnCancelListener(new WriteSettingsCancelListener(this));
                builder.show();
            }
        }
        return retVal;
    }

    /**
     * Positive button of the write-settings dialog; it opens the system write-settings screen for
     * this package. The return arrives as REQUEST_WRITE_SETTINGS_CODE, where only
     * checkPermissionAndRun is re-run.
     */
    class WriteSettingsListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        WriteSettingsListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
        }
    }

    /**
     * Negative button of the write-settings dialog; it only calls AdHelper's
     * showInterstitalForActionName with "onSet".
     */
    class WriteSettingsDismissListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        WriteSettingsDismissListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * Cancel handler of the write-settings dialog, for back press or an outside touch; it makes
     * the same "onSet" AdHelper call as the negative button.
     */
    class WriteSettingsCancelListener implements DialogInterface.OnCancelListener {

        final SettingsActivity activity;

        WriteSettingsCancelListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * A null stream is skipped, and an IOException on close is swallowed so that cleanup never
     * throws.
     */
    public static void closeQuietly(InputStream closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException ioe) {

            }
        }
    }

    /**
     * Same as the InputStream overload, but for output streams.
     */
    public static void closeQuietly(OutputStream closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException ioe) {

            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. IOExceptions from read or write are
     * printed and passed on to the caller.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        while (true) {

            read = 0;
            try {
                read = in.read(buffer);
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            }
            // Only -1 ends the loop. A read of 0 writes nothing and simply loops again.
            if (-1 == read) {
                break;
            }
            try {
                out.write(buffer, 0, read);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Both streams are closed after the copy, also when it throws.
     */
    public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        try {
            copy(in, out);
        } finally {
            // Input is closed before output, and each close ignores its own failure, so a failing
            // close of one stream does not skip the other.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Copies assets/ringtones/<filename> into the app's external files directory only when no file
     * exists there yet, so an existing file is kept as is. An IOException deletes the partial file
     * and shows a toast, and the caller carries on.
     */
    private void doCopy(String filename) {

        File outputFile = new File(getExternalFilesDir(null) + File.separator
                + filename);
        // An existing file, even one from an earlier ringtone type, is reused without being
        // compared to the asset.
        if (!outputFile.exists()) {
            AssetManager assetManager = getAssets();
            InputStream in = null;
            try {
                in = assetManager.open("ringtones" + File.separator + filename);
                copyAndClose(in,
                        new FileOutputStream(getExternalFilesDir(null) + File.separator + filename));
            } catch (IOException e) {
                // Needed when the FileOutputStream constructor throws: copyAndClose never ran, so
                // the opened asset stream is still open. When open itself throws, in is still null
                // and nothing happens.
                closeQuietly(in);
                // Removes a partly written file; otherwise the exists check above would skip the
                // copy next time and keep the truncated file.
                outputFile.delete();
                Toast.makeText(this, getString(R.string.sdcard_error), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Three request codes are handled here; any other code, including
        // REQUEST_WRITE_CONTACTS_CODE returning from the settings screen, falls to default and
        // does nothing.
        switch (requestCode) {
            // Result of the picker started for type 3. The whole branch is wrapped in one try, so
            // a null intent, an empty cursor or a too-short name ends in the error toast instead
            // of a crash.
            case UIApplication.CONTACT_CHOOSER_ACTIVITY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri contactUri = data.getData();
                        // Drops a four-character extension with its dot, for example "bell.mp3"
                        // becomes "bell", which is the title matched in MediaStore.
                        String truncName = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);
                        // The picked contact URI's last segment is stored under RAW_CONTACT_ID in
                        // the contact update below.
                        String rawContactId = contactUri.getLastPathSegment();

                        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
                        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                        // Reads the picked contact's row; moveToFirst positions on it so that _ID
                        // and DISPLAY_NAME can be read later in either branch.
                        Cursor c = getContentResolver().query(contactUri, projection, null, null, sortOrder);
                        c.moveToFirst();

                        // The file was copied by doCopy in setRingtoneFromExternalStorage before
                        // the picker was opened.
                        File sourceFile = new File(getExternalFilesDir(null), ringtoneNameWithExtension);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, truncName);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, sourceFile.length());
                        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
                        // All three usage flags are set whatever type was chosen, so one
                        // MediaStore row serves every type.
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                        // Content URI picked from the file path. It is only used by the insert in
                        // the else branch.
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());

                        int updatedCountExternal = 0;
                        int updatedCountInternal = 0;
                        try {
                            // Updates by title in both tables, which also refreshes DATA and SIZE
                            // of a row added earlier. If the external update throws, the internal
                            // one never runs, both counts stay 0, and the code falls through to
                            // insert.
                            updatedCountExternal = getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{truncName});
                            updatedCountInternal = getContentResolver().update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{truncName});
                        } catch (Exception e) {
                            updatedCountExternal = 0;
                        }

                        if (updatedCountExternal > 0 || updatedCountInternal > 0) {
                            Cursor ringtoneCursor = null;
                            Uri baseUri = null;
                            // Exactly one updated row decides which table to scan, and external
                            // wins when both tables updated one row.
                            if (updatedCountExternal == 1) {
                                //external media found
                                ringtoneCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                                baseUri = Uri.parse("content://media/external/audio/media");
                            } else if (updatedCountInternal == 1) {
                                //internal media found
                                ringtoneCursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                                baseUri = Uri.parse("content://media/internal/audio/media");
                            }
                            Uri newUri = null;
                            ringtoneCursor.moveToFirst();
                            while (!ringtoneCursor.isAfterLast()) {
                                // Titles are compared ignoring case, so "Bell" in the table
                                // matches the name "bell". The scan stops at the first match.
                                if (truncName.compareToIgnoreCase(ringtoneCursor.getString(ringtoneCursor.getColumnIndex("TITLE"))) == 0) {
                                    // Found an ringtone whose title matches. Extract the ringtone number
                                    int idFromCursor = ringtoneCursor.getInt(ringtoneCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                    newUri = Uri.withAppendedPath(baseUri, "" + idFromCursor);
                                    break;
                                }
                                // Keep looking until we've found an ringtone where title matches or we've reached the
                                // end of the list.
                                ringtoneCursor.moveToNext();
                            }
                            ringtoneCursor.close();
                            if (newUri != null) {
                                int resultSet = 0;
                                String contactName = "";
                                try {
                                    // The id is read from the contact cursor and addresses the
                                    // Contacts row that receives CUSTOM_RINGTONE.
                                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                                    contactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                                    Uri uriContact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
                                    ContentValues ringtoneUpdate = new ContentValues();
                                    ringtoneUpdate.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, String.valueOf(newUri));
                                    ringtoneUpdate.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactId);
                                    // Any exception here is swallowed and leaves resultSet at 0,
                                    // which leads to the error toast below.
                                    resultSet = getContentResolver().update(uriContact, ringtoneUpdate, null, null);
                                } catch (Exception e) {
                                }
                                if (resultSet > 0) {
                                    Toast.makeText(this, getString(R.string.successfully_assign_to_1) + " " + truncName + " " + getString(R.string.successfully_assign_to_2) + " " + contactName, Toast.LENGTH_SHORT).show();
                                    Handler mHandler = new Handler();
                                    // The AdHelper call is posted one second later so that the
                                    // success toast shows first.
                                    mHandler.postDelayed(new AssignAdRunnable(this), 1000);
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Insert path for when no row has this title yet. Phone._ID and
                            // Phone.DISPLAY_NAME resolve to the same _id and display_name columns
                            // that were projected above.
                            Uri newUri = getContentResolver().insert(uri, values);
                            String cId = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                            String contactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            Uri uriContact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cId);
                            ContentValues ringtoneUpdate = new ContentValues();
                            // If the insert returned null, toString throws here, and the outer
                            // catch shows the error toast.
                            ringtoneUpdate.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, newUri.toString());
                            ringtoneUpdate.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactId);
                            int resultSet = 0;
                            try {
                                resultSet = getContentResolver().update(uriContact, ringtoneUpdate,
                                        null, null);
                            } catch (Exception e) {
                            }
                            if (resultSet > 0) {
                                Toast.makeText(this, getString(R.string.successfully_assign_to_1) + " " + truncName + " " + getString(R.string.successfully_assign_to_2) + " " + contactName, Toast.LENGTH_SHORT).show();
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(new AssignAdRunnable(this), 1000);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                            }
                        }
                        c.close();
                    } catch (Exception e) {
                        Log.d("on onActivityResult: ", e.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Reached when the user comes back from the app-details screen opened by
            // StorageSettingsListener. The flow resumes with the saved type only if storage is now
            // granted; otherwise nothing happens.
            case REQUEST_EXTERNAL_STORAGE_CODE:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        setRingtoneFromExternalStorage(currentRingtoneType);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reached on return from the write-settings screen; only the checks are repeated. If
            // storage is still missing, that runtime request is made, and its grant is what
            // resumes the flow.
            case REQUEST_WRITE_SETTINGS_CODE:
                checkPermissionAndRun();
                break;
            default:
                break;
        }
    }

    /**
     * Does not call super, so the back key does not finish the activity here; AdHelper's
     * showAppExitInterstitial is called instead.
     */
    @Override
    public void onBackPressed() {
        AdHelper.getInstance(this).showAppExitInterstitial();
    }

    /**
     * The four "set as" rows map to RingtoneType values 0 to 3. An IOException from any of them is
     * only printed.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.rlSetAsRingtone:
                    setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
                    break;

                case R.id.rlSetAsNotification:
                    setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
                    break;

                case R.id.rlSetAsAlarm:
                    setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
                    break;

                case R.id.rlSetAsContact:
                    setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
                    break;

                case R.id.rateit:
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
                    startActivity(rateIntent);
                    break;
                case R.id.rlShareApp:
                    // Shares this package's store address as plain text through a chooser, and
                    // shows a toast if no chooser can start.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id="
                                    + getPackageName());
                    try {
                        startActivity(Intent.createChooser(shareIntent,
                                getString(R.string.share_txt)));
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.share_error), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                case R.id.rlMoreApps:
                    // Tries the market scheme first and, if no app handles it, retries with the
                    // web search page; a toast is shown only when both fail.
                    Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
                    moreAppsIntent.setData(Uri.parse("market://search?q=pub:"
                            + getString(R.string.moreAppsChannel)));
                    try {
                        startActivity(moreAppsIntent);
                    } catch (Exception e) {
                        try {
                            moreAppsIntent.setData(Uri
                                    .parse("http://play.google.com/store/search?q=pub:"
                                            + getString(R.string.moreAppsChannel)));
                            startActivity(moreAppsIntent);
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.gp_error), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The banner holder is also the view whose layout pass triggers the row resizing below.
        AdHelper.getInstance(this).addBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));

        // Only screens with height 800 or less get the resize listener; taller screens keep the
        // row heights from the layout.
        if (UIApplication.screenHeight <= 800) {
            RelativeLayout rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
            RelativeLayout rlHeader = (RelativeLayout) findViewById(R.id.rlHeader);

            final ViewTreeObserver observer = rlAdViewHolder.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new HeaderLayoutListener(this, rlHeader, rlAdViewHolder));
        }

        Intent i = getIntent();
        if (i != null) {
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                // The value stays null when the extras or this key are absent.
                ringtoneNameWithExtension = bundle
                        .getString("ringtoneNameWithExtension");
            }
        }

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.app_name).toUpperCase());
        txtTitle.setTypeface(UIApplication.customTitle);

        // The six labels get the shared custom typeface in italic; the rate row has no label in
        // this list.
        for (int labelId : new int[]{R.id.txtSetAsRingtone, R.id.txtSetAsContact, R.id.txtSetAsNotification, R.id.txtSetAsAlarm, R.id.txtShareApp, R.id.txtMoreApps}) {
            TextView label = (TextView) findViewById(labelId);
            label.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
        }

        // Each clickable row, including rateit, routes to onClick in this activity.
        for (int rowId : new int[]{R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm, R.id.rlShareApp, R.id.rlMoreApps, R.id.rateit}) {
            findViewById(rowId).setOnClickListener(this);
        }

    }

    /**
     * Runs once after the first layout pass and then unregisters itself. It sets a fixed pixel
     * height on the six labelled rows: 80 when screenHeight is above 480 and at most 800,
     * otherwise 50. For example 600 gives 80 and 480 gives 50.
     */
    @SuppressLint("NewApi")
    class HeaderLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        final SettingsActivity activity;
        final RelativeLayout adViewHolder;
        final RelativeLayout headerLayout;

        HeaderLayoutListener(SettingsActivity settingsActivity, RelativeLayout rlHeader, RelativeLayout rlAdViewHolder) {
            this.activity = settingsActivity;
            this.headerLayout = rlHeader;
            this.adViewHolder = rlAdViewHolder;
        }

        public void onGlobalLayout() {

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
            LinearLayout.LayoutParams lp;
            int height = 50;
            if (UIApplication.screenHeight > 480 && UIApplication.screenHeight <= 800) {
                height = 80;
            }

            // Each row is cast to LinearLayout.LayoutParams, so these rows must sit directly in a
            // LinearLayout parent. Changing the height field on the params object takes effect on
            // the next layout pass.
            lp = (LinearLayout.LayoutParams) activity
                    .findViewById(R.id.rlSetAsRingtone).getLayoutParams();
            lp.height = height;

            lp = (LinearLayout.LayoutParams) activity
                    .findViewById(R.id.rlSetAsContact).getLayoutParams();
            lp.height = height;

            lp = (LinearLayout.LayoutParams) activity
                    .findViewById(R.id.rlSetAsNotification).getLayoutParams();
            lp.height = height;

            lp = (LinearLayout.LayoutParams) activity
                    .findViewById(R.id.rlSetAsAlarm).getLayoutParams();
            lp.height = height;

            lp = (LinearLayout.LayoutParams) activity
                    .findViewById(R.id.rlShareApp).getLayoutParams();
            lp.height = height;

            lp = (LinearLayout.LayoutParams) activity
                    .findViewById(R.id.rlMoreApps).getLayoutParams();
            lp.height = height;

            final ViewTreeObserver adViewHolderObserver = adViewHolder.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name. Removing the listener keeps the resize from running on every later
            // layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                adViewHolderObserver.removeGlobalOnLayoutListener(this);
            } else {
                adViewHolderObserver.removeOnGlobalLayoutListener(this);
            }
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int permissionResult;
        // An empty grantResults array, as with an interrupted request, is ignored for both codes.
        if (grantResults.length > 0) {
            if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
                permissionResult = grantResults[0];
                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    try {
                        setRingtoneFromExternalStorage(currentRingtoneType);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (permissionResult == PackageManager.PERMISSION_DENIED) {
                    // When a rationale should be shown, the user gets a retry dialog. When it
                    // should not, as after "don't ask again", only the system settings can grant
                    // it, so a settings dialog is shown instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_storage_ringtone));
                        builder.setPositiveButton(getString(R.string.yes), new StorageRetryListener(this));
                        builder.setNegativeButton(getString(R.string.no), new StorageDismissListener(this));
                        builder.setOnCancelListener(new StorageCancelListener(this));
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
                        builder.setPositiveButton(getString(R.string.goToSettings), new StorageSettingsListener(this));
                        builder.setNegativeButton(getString(R.string.cancel), new StorageSettingsDismissListener(this));
                        builder.setOnCancelListener(new StorageSettingsCancelListener(this));
                        builder.show();

                    }
                }
            }
            // A contacts grant resumes with the saved type, normally CONTACT, which now passes the
            // contacts check and opens the picker.
            if (requestCode == REQUEST_WRITE_CONTACTS_CODE) {
                permissionResult = grantResults[0];
                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    try {
                        setRingtoneFromExternalStorage(currentRingtoneType);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (permissionResult == PackageManager.PERMISSION_DENIED) {
                    // The condition is negated compared with the storage branch, but the mapping
                    // is the same: without a rationale the settings dialog is shown, with one the
                    // retry dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_write_contacts_settings));
                        builder.setPositiveButton(getString(R.string.goToSettings), new ContactsSettingsListener(this));
                        builder.setNegativeButton(getString(R.string.cancel), new ContactsSettingsDismissListener(this));
                        builder.setOnCancelListener(new ContactsSettingsCancelListener(this));
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_write_contacts));
                        builder.setPositiveButton(getString(R.string.yes), new ContactsRetryListener(this));
                        builder.setNegativeButton(getString(R.string.no), new ContactsDismissListener(this));
                        builder.setOnCancelListener(new ContactsCancelListener(this));
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * The "yes" button of the storage rationale dialog asks for storage again under the same code,
     * so the answer comes back into onRequestPermissionsResult.
     */
    class StorageRetryListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        StorageRetryListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_EXTERNAL_STORAGE_CODE);
        }
    }

    /**
     * The "no" button of the storage rationale dialog only makes the "onSet" AdHelper call.
     */
    class StorageDismissListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        StorageDismissListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * Cancel handler of the storage rationale dialog; it behaves like the "no" button.
     */
    class StorageCancelListener implements DialogInterface.OnCancelListener {

        final SettingsActivity activity;

        StorageCancelListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * Opens this app's details screen under REQUEST_EXTERNAL_STORAGE_CODE; onActivityResult then
     * checks storage again and resumes if it is granted.
     */
    class StorageSettingsListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        StorageSettingsListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
        }
    }

    /**
     * Cancel button of the storage settings dialog; it only makes the "onSet" AdHelper call.
     */
    class StorageSettingsDismissListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        StorageSettingsDismissListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * Cancel handler of the storage settings dialog; it behaves like its cancel button.
     */
    class StorageSettingsCancelListener implements DialogInterface.OnCancelListener {

        final SettingsActivity activity;

        StorageSettingsCancelListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * The "yes" button of the contacts rationale dialog asks for contacts again under
     * REQUEST_WRITE_CONTACTS_CODE.
     */
    class ContactsRetryListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        ContactsRetryListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            String[] permissions = {Manifest.permission.WRITE_CONTACTS};
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_WRITE_CONTACTS_CODE);
        }
    }

    /**
     * The "no" button of the contacts rationale dialog only makes the "onSet" AdHelper call.
     */
    class ContactsDismissListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        ContactsDismissListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * Cancel handler of the contacts rationale dialog; it behaves like the "no" button.
     */
    class ContactsCancelListener implements DialogInterface.OnCancelListener {

        final SettingsActivity activity;

        ContactsCancelListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * Opens this app's details screen under REQUEST_WRITE_CONTACTS_CODE. onActivityResult has no
     * case for that code, so coming back does not resume the flow by itself.
     */
    class ContactsSettingsListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        ContactsSettingsListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, REQUEST_WRITE_CONTACTS_CODE);
        }
    }

    /**
     * Cancel button of the contacts settings dialog; it only makes the "onSet" AdHelper call.
     */
    class ContactsSettingsDismissListener implements DialogInterface.OnClickListener {

        final SettingsActivity activity;

        ContactsSettingsDismissListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int id) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    /**
     * Cancel handler of the contacts settings dialog; it behaves like its cancel button.
     */
    class ContactsSettingsCancelListener implements DialogInterface.OnCancelListener {

        final SettingsActivity activity;

        ContactsSettingsCancelListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes true to AdHelper's onResume every time this activity resumes.
        AdHelper.getInstance(this).onResume(true);
    }

    @Override
    protected void onStop() {
        // AdHelper is told before the activity's own stop handling runs.
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }

    void setRingtoneFromExternalStorage(int ringtoneType) throws IOException {

        // Stored before any check so that every callback that resumes later uses this type.
        currentRingtoneType = ringtoneType;
        boolean permissionsOK = checkPermissionAndRun();
        if (permissionsOK) {
            // The copy happens before the contacts check, so type 3 copies the file even while the
            // contacts permission is still pending. A failed copy only shows a toast, and the
            // MediaStore work below still runs.
            doCopy(ringtoneNameWithExtension);

            // The contacts permission is needed only for type 3; types 0 to 2 go straight on.
            if (currentRingtoneType != RingtoneType.CONTACT.getValue() || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {

                String truncName;
                String message = "";
                truncName = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);
                // Types 0 to 2 are applied here and type 3 opens the picker; any other value does
                // nothing.
                if (ringtoneType >= 0 && ringtoneType <= 2) {

                    File ringtoneFile = new File(getExternalFilesDir(null), ringtoneNameWithExtension);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, truncName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                    values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                    values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

                    // Defaults to the ringtone slot; the switch overrides it and also builds the
                    // success message for types 1 and 2.
                    int ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;

                    switch (ringtoneType) {
                        case 0:
                            message = "'" + truncName + "' " + getString(R.string.successfully_set_ringtone);
                            ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 1:
                            message = "'" + truncName + "' " + getString(R.string.successfully_set_notification);
                            ringtoneManagerType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 2:
                            message = "'" + truncName + "' " + getString(R.string.successfully_set_alarm);
                            ringtoneManagerType = RingtoneManager.TYPE_ALARM;
                            break;
                    }

                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);

                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());

                    int updatedCountExternal = 0;
                    int updatedCountInternal = 0;
                    try {
                        // The order here is internal then external, the reverse of
                        // onActivityResult. If the internal update throws, the external one never
                        // runs, the catch leaves both counts at 0, and the insert path is taken.
                        updatedCountInternal = getContentResolver().update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{truncName});
                        updatedCountExternal = getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{truncName});
                    } catch (Exception e) {
                        updatedCountInternal = 0;
                    }

                    if (updatedCountExternal > 0 || updatedCountInternal > 0) {
                        try {
                            Cursor ringtoneCursor = null;
                            Uri baseUri = null;
                            Uri resUri = null;
                            // External is preferred when each table updated exactly one row.
                            if (updatedCountExternal == 1) {
                                //external ringtone found
                                ringtoneCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                                baseUri = Uri.parse("content://media/external/audio/media");
                            } else if (updatedCountInternal == 1) {
                                //internal ringtone found
                                ringtoneCursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                                baseUri = Uri.parse("content://media/internal/audio/media");
                            }
                            ringtoneCursor.moveToFirst();
                            while (!ringtoneCursor.isAfterLast()) {
                                if (truncName.compareToIgnoreCase(ringtoneCursor.getString(ringtoneCursor.getColumnIndex("TITLE"))) == 0) {
                                    // Found an ringtone whose title matches. Extract the ringtone number
                                    int idFromCursor = ringtoneCursor.getInt(ringtoneCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                    resUri = Uri.withAppendedPath(baseUri, "" + idFromCursor);
                                    break;
                                }
                                // Keep looking until we've found an ringtone where title matches or we've reached the
                                // end of the list.
                                ringtoneCursor.moveToNext();
                            }
                            ringtoneCursor.close();
                            if (resUri != null) {
                                // This system write is why the write-settings grant is checked
                                // first. The AdHelper action name then depends on the type:
                                // "onSetNotification", "onSetAlarm", or "onSet" for ringtones.
                                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneManagerType, resUri);
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                switch (ringtoneManagerType) {
                                    case RingtoneManager.TYPE_NOTIFICATION:
                                        AdHelper.getInstance(this).showInterstitalForActionName("onSetNotification");
                                        break;
                                    case RingtoneManager.TYPE_ALARM:
                                        AdHelper.getInstance(this).showInterstitalForActionName("onSetAlarm");
                                        break;
                                    default:
                                        AdHelper.getInstance(this).showInterstitalForActionName("onSet");
                                        break;
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Throwable t) {
                            Log.d("RINGTONES", "catch exception");
                            Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Tries the path-derived table first, then internal, then external, and
                        // keeps the first insert that returns a non-null URI.
                        Uri newUri = getContentResolver().insert(
                                MediaStore.Audio.Media.getContentUriForPath(ringtoneFile
                                        .getAbsolutePath()), values);
                        if (newUri == null) {
                            newUri = getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                            if (newUri == null) {
                                newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (newUri == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // On the insert path the AdHelper action name is always "onSet",
                                // whatever the type.
                                RingtoneManager.setActualDefaultRingtoneUri(
                                        this,
                                        ringtoneManagerType,
                                        newUri
                                );
                                Toast.makeText(getApplicationContext(), message,
                                        Toast.LENGTH_SHORT).show();
                                //ad show code
                                AdHelper.getInstance(this).showInterstitalForActionName("onSet");
                            } catch (Throwable e) {
                                Log.d("RINGTONES", "catch exception");
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else if (ringtoneType == 3) {
                    // Opens the system contact picker; its result comes back as
                    // CONTACT_CHOOSER_ACTIVITY_CODE in onActivityResult, which does the contact
                    // assignment.
                    Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
                    pickContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    startActivityForResult(pickContactIntent, UIApplication.CONTACT_CHOOSER_ACTIVITY_CODE);
                }
            } else {
                // A grant comes back through onRequestPermissionsResult, which re-enters this
                // method with the saved type.
                String[] permissions = {Manifest.permission.WRITE_CONTACTS};
                ActivityCompat.requestPermissions(this, permissions, REQUEST_WRITE_CONTACTS_CODE);
            }
        }
    }

    /**
     * Posted one second after a successful contact assignment in onActivityResult; it makes the
     * "onSet" AdHelper call.
     */
    class AssignAdRunnable implements Runnable {

        final SettingsActivity activity;

        AssignAdRunnable(SettingsActivity activity) {
            this.activity = activity;
        }

        public void run() {
            AdHelper.getInstance(activity).showInterstitalForActionName("onSet");
        }
    }
}
