package com.dorsara.player;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes one snapshot, on the thread that runs it, as PNG into the image stream
 * (SettingsUtils.newImageFile), then closes the stream and, for a MediaStore entry, clears its
 * pending flag so the image shows in the gallery.
 */
public class SnapshotWriter implements Runnable {
    private static final String TAG = "SnapshotWriter";

    private final ByteBuffer mBuffer;
    private Bitmap mBitmap;
    private final OutputStream mOutput;
    private final int mWidth;
    private final int mHeight;
    private final boolean mFlip;
    private final String mFileUrl;
    private final Context mContext;

    /**
     * @param buffer  RGBA pixels, top row first (unless flip)
     * @param bitmap  a bitmap of width x height to fill, or null to make one
     * @param output  the image stream, closed when written; null writes nothing
     * @param flip    whether the rows come bottom first and are turned upright
     * @param fileUrl where the stream goes (a content:// uri or a file path)
     */
    public SnapshotWriter(ByteBuffer buffer, Bitmap bitmap, OutputStream output, int width, int height,
                          boolean flip, String fileUrl, Context context) {
        mBuffer = buffer;
        mBitmap = bitmap;
        mOutput = output;
        mWidth = width;
        mHeight = height;
        mFlip = flip;
        mFileUrl = fileUrl;
        mContext = context;
    }

    @Override
    public void run() {
        if (mOutput == null) {
            return;
        }
        try {
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            }
            mBuffer.rewind();
            mBitmap.copyPixelsFromBuffer(mBuffer);
            Bitmap image = mBitmap;
            if (mFlip) {
                Matrix matrix = new Matrix();
                matrix.preScale(1.0f, -1.0f);
                image = Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight, matrix, false);
            }
            image.compress(Bitmap.CompressFormat.PNG, 100, mOutput);
        } catch (RuntimeException e) {
            Log.e(TAG, "snapshot failed: " + e);
        } finally {
            try {
                mOutput.close();
            } catch (IOException e) {
                Log.e(TAG, "snapshot not closed: " + e);
            }
        }
        if (mFileUrl != null && mFileUrl.startsWith("content://")) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            mContext.getContentResolver().update(Uri.parse(mFileUrl), values, null, null);
        }
    }
}
