/*
 * Reads the tags of an asset track in the background: the first descriptor passed in is opened in
 * a MediaMetadataRetriever, readTags turns its data into a TrackInfo, and null is returned if the
 * retriever throws.
 */
package com.mivorio.dev546104.app980709;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select just the asset's bytes inside the larger file the
            // descriptor points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
