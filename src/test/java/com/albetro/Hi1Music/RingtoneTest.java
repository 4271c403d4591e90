/*
 * Tests the screen's long-press entries that turn a track into the alarm sound, running the
 * MediaStore and RingtoneManager calls against MediaStoreStandIn and the app's services through
 * ServiceHost. Each test picks an entry with choose(), which builds the row's real context menu,
 * selects the entry and settles. It then checks the file written to the public Alarms folder, the
 * defaults RingtoneManager reports, the toast, and the error messages the service broadcasts into
 * errors. The second test walks the permission dialogs: storage rationale, refusal, and the
 * write-settings screen.
 */
package com.albetro.Hi1Music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class RingtoneTest {

    /**
     * One string serves for granting, for the rationale flag and for the simulated permission
     * result, so all three refer to the same permission.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every error message in arrival order, filled by errorReceiver; tests compare the whole list,
     * so an unexpected extra error also fails.
     */
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            errors.add(intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        }
    };
    private ActivityController<Audio525247> controller;
    private Audio525247 activity;

    @Before
    public void start() {
        // The current playlist is static and would carry over from an earlier test; clearing it
        // makes the screen start from its own playlist.
        Audio525247_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The copy goes to public external storage, so the storage checks must see a mounted
        // volume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(Audio525247.class).setup();
        activity = controller.get();
        // Lets the services started during setup reach onStartCommand, and their bindings connect,
        // before the test acts.
        ServiceHost.settle();
        // The returned text is dropped: the call measures and lays out the track list, and without
        // that layout the RecyclerView has no child views for menu(row) to find.
        StartApp.screen(activity);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_ERROR);
        // An intent is matched only if all its categories are in the filter, so adding the default
        // category lets error intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
    }

    /** The broadcast manager outlives the test: the screen's receivers and ours must go. */
    @After
    public void stop() {
        // Unregistered before stopAll drops the broadcast manager instance; afterwards getInstance
        // would return a new manager that never held this receiver.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(errorReceiver);
        // The screen is torn down first, so its receivers and bindings are gone before stopAll
        // destroys the services.
        controller.pause().stop().destroy();
        ServiceHost.stopAll();
    }

    /** The row's long-press menu, as the list builds it. */
    private ContextMenu menu(int row) {
        // The platform's own menu class is used, so the row view's real context-menu code fills
        // it.
        ContextMenu menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Selects every entry whose group id matches, as a long press and tap would, then settles. A
     * group with no entry selects nothing, and a group with two entries would fire both.
     */
    private void choose(int row, int group) {
        ContextMenu menu = menu(row);
        for (int n = 0; n < menu.size(); n++) {
            if (menu.getItem(n).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(n));
            }
        }
        // Selection only posts work such as dialogs and service starts; settling runs it so the
        // results can be checked.
        ServiceHost.settle();
    }

    /**
     * The adapter's live playlist object, so a test can replace rows in place before choosing from
     * them.
     */
    private Playlist playlist() {
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void alarmSoundFromTheMenuIsACopyOfTheTrack() throws Exception {
        // Storage is granted up front, so group 3 goes straight to the copy with no rationale
        // dialog.
        shadowOf(app).grantPermissions(STORAGE);
        choose(0, 3);
        // The alarm default now points at a MediaStore row; its DATA column holds the copy's path
        // and IS_ALARM holds the flag.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Cursor row = app.getContentResolver().query(alarm,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        row.moveToFirst();
        File copy = new File(row.getString(0));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "morning_tone.ogg"), copy);
        assertEquals("true", row.getString(1));
        row.close();
        // Byte equality with the asset in the playlist's folder shows the file is a copy of the
        // track.
        assertArrayEquals(app.getAssets().open(playlist().folder + "/morning_tone.ogg").readAllBytes(),
                Files.readAllBytes(copy.toPath()));

        // A remote file that was never downloaded fails in the service; a live stream is refused
        // by the screen.
        playlist().items.set(1, new AudioItem(AudioItem.Type.REMOTE_FILE, "http://127.0.0.1/none.ogg", "Not Here", ""));
        playlist().items.set(2, new AudioItem(AudioItem.Type.LIVE_STREAM, "http://127.0.0.1/stream", "Live", ""));
        // Group 2 on the undownloaded remote row reaches the service, which reports exactly one
        // error through the broadcast.
        choose(1, 2);
        assertEquals(List.of("Not Here is not stored on this device"), errors);
        choose(2, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Neither failure set anything: the notification default is still unset, and the alarm
        // default is still the copy from the first step.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void permissionPathsAndTheMenuWithoutAPhone() {
        // Without a phone the ringtone entry (group 1) is left out.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Four entries remain, in the order 6, 2, 3, 4; group 6 is the track-info entry that
        // TrackInfoTest picks.
        ContextMenu menu = menu(0);
        assertEquals(List.of(6, 2, 3, 4), List.of(menu.getItem(0).getGroupId(), menu.getItem(1).getGroupId(),
                menu.getItem(2).getGroupId(), menu.getItem(3).getGroupId()));

        // The rationale dialog comes first; cancelling it asks nothing, and a refusal sets nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, 3);
        assertEquals(app.getString(R.string.file_save_permission_request), dialogMessage());
        ShadowDialog.getLatestDialog().cancel();
        ServiceHost.settle();
        // A cancelled rationale ends the flow without any permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose(0, 3);
        clickOk();
        // Request code 3 is then fed back through onRequestPermissionsResult with a denial, the
        // same path a refusal by the user takes.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ServiceHost.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // list() is compared as an empty list, so the Alarms folder has to exist and hold no file
        // after the refusal.
        assertEquals(List.of(),
                List.of(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list()));

        // Without write-settings access the settings screen is asked for; back from it with access,
        // the storage check follows and the sound is set.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Storage is still not granted at this point, so passing the settings step alone could not
        // set the sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, 3);
        assertEquals(app.getString(R.string.write_settings_permission_request), dialogMessage());
        clickOk();
        // The settings screen is started for a result, so the return comes back through
        // receiveResult with request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(List.of("android.settings.action.MANAGE_WRITE_SETTINGS", "package:" + app.getPackageName(), 50),
                List.of(settings.intent.getAction(), settings.intent.getDataString(), settings.requestCode));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Storage is granted before the result arrives, so the storage check that follows passes
        // without another dialog.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ServiceHost.settle();
        // Exactly one file: the earlier refused attempt left nothing behind.
        assertEquals(List.of("morning_tone.ogg"),
                List.of(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog, then settles
     * so whatever the click started has run.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.settle();
    }

    /**
     * Reads the latest dialog's message text; this tells the storage rationale apart from the
     * write-settings prompt.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
