/*
 * Wraps a DiskLruCache opened in a sub-folder of the app's cache directory. Writes compress each
 * bitmap with the format and quality given at construction, and reads decode the entry's single
 * stream. If opening fails the field stays null, and every method then acts as an empty cache: put
 * does nothing, getBitmap returns null and containsKey returns false.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmaps kept on disk under the app's cache folder, one DiskLruCache entry per key. Keys must
 * be what DiskLruCache accepts: lower-case letters, digits, '_' and '-'.
 */
public class DiskLruImageCache {
	/**
	 * DiskLruCache treats a journal written under another app version as invalid and starts empty.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * One value per key, so every read and write uses stream index 0.
	 */
	private static final int VALUE_COUNT = 1;

	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat;
	private int mCompressQuality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
		try {
			File dir = new File(context.getCacheDir(), uniqueName);
			mDiskCache = DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT, diskCacheSize);
		} catch (IOException e) {
			Log.e("DiskLruImageCache", "cache not opened", e);
		}
	}

	// A null bitmap (a failed download) stores nothing.
	public void put(String key, Bitmap bitmap) {
		if (mDiskCache == null || bitmap == null) {
			return;
		}
		DiskLruCache.Editor editor = null;
		try {
			// DiskLruCache returns null here while another editor holds the same key; this put is
			// then dropped.
			editor = mDiskCache.edit(key);
			if (editor == null) {
				return;
			}
			OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
			boolean written = bitmap.compress(mCompressFormat, mCompressQuality, out);
			// Closing before commit pushes the buffered bytes into the entry's file.
			out.close();
			if (written) {
				editor.commit();
				// Flushing writes the journal, so the committed entry is recorded on disk at once.
				mDiskCache.flush();
			} else {
				// Aborting discards the partial file and keeps any earlier value of the key.
				editor.abort();
			}
		} catch (IOException e) {
			Log.e("DiskLruImageCache", "put " + key, e);
		}
	}

	public Bitmap getBitmap(String key) {
		if (mDiskCache == null) {
			return null;
		}
		try {
			DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// Closed only after decoding, since the stream belongs to the snapshot.
			snapshot.close();
			return bitmap;
		} catch (IOException e) {
			Log.e("DiskLruImageCache", "get " + key, e);
			return null;
		}
	}

	public boolean containsKey(String key) {
		if (mDiskCache == null) {
			return false;
		}
		try {
			// Presence is tested by opening and closing a snapshot, without decoding the bitmap.
			DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				return false;
			}
			snapshot.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
