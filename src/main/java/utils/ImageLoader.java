package utils;

import android.content.Context;

/**
 * Kept by the news list adapter, which downloads its images itself through ImageDownloader.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}
}
