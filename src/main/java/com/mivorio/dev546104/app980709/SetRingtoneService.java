/*
 * Copies one audio item into shared storage as a default sound, on the service's worker thread.
 * Each request carries an AudioItem, an optional asset folder and a RingtoneManager type, which
 * defaults to ringtone. onHandleIntent hands these to copyToExternalStorage, which opens the bytes
 * from the app's assets or from a URL and writes them into the public folder that directoryFor
 * picks. That folder is registered in the media store with the columns mediaValues builds, and the
 * resulting media uri becomes the default sound of that type. Every non-null intent ends in
 * exactly one local broadcast: the set action on success, otherwise the error action.
 */
package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, or a file at a URL) to the public ringtones, notifications or alarms
 * folder of external storage, through the media store, and makes it the default sound of that kind (a RingtoneManager
 * type). Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys read by onHandleIntent; senders must use these exact strings.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev546104.app980709.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the local broadcast sent after each request; only receivers registered through
     * LocalBroadcastManager get them.
     */
    static final String ACTION_RINGTONE_SET = "com.mivorio.dev546104.app980709.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.mivorio.dev546104.app980709.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without sending any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, which also sends the file to the ringtones
        // folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action, so every path that misses the success assignment reports an
        // error, including a missing item or uri, a null copy uri and the caught exceptions.
        String action = ACTION_ERROR;
        try {
            if (item != null && item.uri != null) {
                Uri uri = copyToExternalStorage(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = ACTION_RINGTONE_SET;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent after the try, so the broadcast goes out whether the copy worked or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * The copy's media store uri: from Android 10 the media store writes the file into the public
     * folder; before, the file is written there and then registered.
     */
    private Uri copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        // The file and display name are the uri's last path segment: "tones/a.mp3" gives "a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = mediaValues(item, name, type);
        InputStream in;
        // An asset is opened under the folder when one is given: folder "ring" and uri "a.mp3"
        // open "ring/a.mp3". A null or empty folder uses the uri itself as the asset path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The outer finally closes the input on every exit, the early null return included.
        try {
            Uri uri;
            OutputStream out;
            // From Android 10 the media store row is inserted first, with the folder as its
            // relative path, and the bytes go through the resolver's stream for that row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    // A failed insert gives null, so onHandleIntent sets no default and broadcasts
                    // the error.
                    return null;
                }
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                // The public folder is created when missing; if that fails the IOException becomes
                // an error broadcast.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // An existing file with the same name in that folder is overwritten.
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Null marks that the row is not inserted yet; the insert after the copy sees
                // this.
                uri = null;
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the older-version insert below, so the file is
                // complete when it is registered.
                out.close();
            }
            if (uri == null) {
                // The path is read back from the DATA value put above; getContentUriForPath picks
                // the audio table for that path's volume.
                String path = values.getAsString(MediaStore.MediaColumns.DATA);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private static String directoryFor(int type) {
        // Any type other than notification or alarm, TYPE_ALL for instance, goes to the ringtones
        // folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static ContentValues mediaValues(AudioItem item, String name, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // With no title on the item, the file name serves as the title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Of the three flags, at most one is true: exactly one for the three known types, none for
        // any other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }
}
