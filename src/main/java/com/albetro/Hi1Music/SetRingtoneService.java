/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and sound
 * type from the intent, and setSound does all the work, throwing on any failure. setSound maps the
 * type to a public folder and a media store flag, finds a readable source, copies it byte for
 * byte, replaces any media store row for the target path and points the system default for that
 * type at the new row. onHandleIntent then sends exactly one local broadcast, success or error,
 * and nothing is kept between intents.
 */
package com.albetro.Hi1Music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the public folder for its kind of sound (ringtone, notification or alarm),
 * registers the copy with the media store as that kind and makes it the default sound of the type.
 * Broadcasts RINGTONE_SET, or ERROR with a readable reason in EXTRA_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * EXTRA_AUDIO_FOLDER is read only for asset items, where it is the folder inside the app's
     * assets that holds the item's uri.
     */
    static final String EXTRA_AUDIO_ITEM = "com.albetro.Hi1Music.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.albetro.Hi1Music.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.albetro.Hi1Music.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_MESSAGE = "com.albetro.Hi1Music.SetRingtoneService.MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.albetro.Hi1Music.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.albetro.Hi1Music.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Success is assumed here; the catch swaps in the error broadcast, so exactly one of the
        // two is sent.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so an unknown type's IllegalArgumentException
            // and any runtime failure from the media store or RingtoneManager also end as ERROR;
            // the message is null where the exception carries none.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_MESSAGE, e.getMessage());
        }
        // With this category on the intent, only receivers whose IntentFilter also lists
        // CATEGORY_DEFAULT match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kindColumn;
        // Each supported type picks the public folder for the copy and the media store flag that
        // marks it; for example, TYPE_ALARM copies into the Alarms folder and sets IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            // Any other type fails before a file is touched.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // A local item's uri is used as a file path, or as a path under folder for an asset item.
        // A remote item has no source, and a downloadable item always uses its cached path
        // instead.
        String source = item.isRemote() ? null : item.uri;
        if (item.isDownloadable()) {
            source = AudioService.cachedPath(item);
        }
        // With no source, such as a remote item that is not downloadable, this stops before
        // anything is written.
        if (source == null) {
            throw new IOException(getString(R.string.ringtone_not_on_device, item.title));
        }
        // The copy keeps the source's file name, so copying the same track again overwrites the
        // earlier copy; for example, a source ending in song.ogg set as a notification goes to
        // Notifications/song.ogg.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(source).getName());
        // The result of mkdirs is not checked; if the folder is still missing, opening the output
        // fails and is reported through the copy-failed message below.
        target.getParentFile().mkdirs();
        // Both streams close when the block ends, on failure too; an asset is opened by its path
        // under folder, and anything else as a plain file.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + source) : new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Failures while opening either stream also land here; they are rewrapped with the
            // item's title and the cause's message, and the original is kept as the cause.
            throw new IOException(getString(R.string.ringtone_copy_failed, item.title, e.getMessage()), e);
        }
        String path = target.getAbsolutePath();
        // Takes the text after the last dot, lowercased, so Song.MP3 gives mp3; with no dot,
        // lastIndexOf is -1 and the whole path is taken as the extension.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension that MimeTypeMap does not know falls back to the generic audio type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(kindColumn, true);
        // The table is chosen from the path, internal or external storage, so the delete and
        // insert below work on the same table.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left from an earlier copy to the same path would stand in the way of the new one.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert returns null when the provider does not create the row, which is reported as not
        // registered.
        Uri row = getContentResolver().insert(table, values);
        if (row == null) {
            throw new IOException(getString(R.string.ringtone_not_registered, item.title));
        }
        // Runs only once a row exists, since the default is set to that row's content Uri; any
        // RuntimeException thrown here becomes an ERROR broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
    }
}
