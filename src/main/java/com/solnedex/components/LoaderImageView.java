/*
 * Extends ImageView to show an image fetched from a URL on an AsyncTask. All instances share one
 * static ImageCache, created by the first instance outside edit mode, and one static
 * LoaderImageHelper that fetches bytes on a cache miss. setImageDrawable(String) clears the view,
 * cancels the previous task and starts a new one. When it finishes, the drawable is applied on the
 * UI thread and a failed load is retried while the window is visible. Optional scale-down decodes
 * a sampled bitmap bounded by the visible window frame, and setImageDataForURL lets other code
 * seed the cache with bytes for a URL.
 */
package com.solnedex.components;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.github.droidfu.cachefu.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A custom ImageView that contains logic for loading the image from a URL.
 */
public class LoaderImageView extends ImageView{

	/**
	 * Returns the raw bytes for a URL; returning null makes getDrawableFromUrl report failure
	 * without caching anything.
	 */
	public interface LoaderImageHelper {
		public byte[] getRemoteImageData(String url);
	}
	
	private static class DefaultLoaderImageHelper implements LoaderImageHelper {
		
		public static DefaultLoaderImageHelper instance = new DefaultLoaderImageHelper();
		
		/**
		 * Copies the URL content in 4096-byte chunks until read returns -1; any IOException yields
		 * null, and the stream is always closed.
		 */
		@Override
		public byte[] getRemoteImageData(String url) {
			InputStream content = null;
			try {
				content = (InputStream)new URL(url).getContent();
				byte[] bytes = new byte[4096];
				ByteArrayOutputStream result = new ByteArrayOutputStream(bytes.length);
				int read = 0;
				while (read != -1) {
					read = content.read(bytes);
					if (read > 0) {
						result.write(bytes, 0, read);
					}
				}
				return result.toByteArray();
			} catch (IOException e) {
				return null;
			} finally {
				if (content != null) try { content.close(); } catch (IOException x) { }
			}
		}
	}

	/**
	 * Holds the latest load; cancel(false) does not interrupt a running download, but AsyncTask
	 * then skips onPostExecute, so an outdated result is never applied.
	 */
	AsyncTask<String, Integer, Drawable> loadImageTask;
	
	/**
	 * Static and shared: the cache is built once by the first instance outside edit mode, and
	 * stays null in edit mode.
	 */
	private static ImageCache cache;
	private static LoaderImageHelper loader = DefaultLoaderImageHelper.instance;
	private boolean loadedSuccessfully;
	private int failCount;
	private String prevUrl = "";
	
	private boolean urlMayRequireScaleDown;

	public LoaderImageView(Context context, String url) {
		super(context);
		instantiate(context, url);
	}

	public LoaderImageView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		// The image URL may come from an unqualified "image" XML attribute; without one no load
		// starts.
		String url = attrSet.getAttributeValue(null, "image");
		if (url != null) {
			instantiate(context, url);
		} else {
			instantiate(context, null);
		}
	}

	private void instantiate(Context context, String url) {	
		if (cache == null && !isInEditMode())
		{
			cache = new ImageCache(40, 20160L, 2);
			
			// Chooses 1 or 0 for enableDiskCache from whether the app is installed on external
			// storage.
			boolean isOnExternalStorage = ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE ) );
			cache.enableDiskCache(context, isOnExternalStorage ? 1 : 0);
		}
		
		if (url != null)
		{
			setImageDrawable(url);
		}
	}
	
	public void setUrlMayRequireScaleDown(boolean urlMayRequireScaleDown)
	{
		this.urlMayRequireScaleDown = urlMayRequireScaleDown;
	}
	
	public boolean urlMayRequireScaleDown()
	{
		return this.urlMayRequireScaleDown;
	}

	public void setImageDrawable(String url) {
		// The same URL is reloaded only when the last load failed; a new URL always reloads.
		if (!prevUrl.equals(url) || !loadedSuccessfully) {
			prevUrl = url;
			setImageDrawable((Drawable)null);

			if (loadImageTask != null) {
				loadImageTask.cancel(false);
			}
			
			startNewLoadingTask(url);
		}
	}
	
	private void startNewLoadingTask(final String url)
	{
		// The flag and the window frame are captured on the UI thread before the background work;
		// without scale-down the Rect stays empty and is unused.
		final boolean mayRequireScaleDown = this.urlMayRequireScaleDown;
		final Rect rect = new Rect();
		if (mayRequireScaleDown)
		{
			getWindowVisibleDisplayFrame(rect);
		}
		
		loadImageTask = new AsyncTask<String, Integer, Drawable>()
		{
			@Override
			protected Drawable doInBackground(final String... urls)
			{
				Drawable result = null;
				try
				{
					// Any exception leaves the result null, which didSetImageDrawable treats as a
					// failure.
					result = getDrawableFromUrl(urls[0], mayRequireScaleDown, rect);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				return result;
			}
		
			@Override
			protected void onPostExecute(Drawable result)
			{
				super.onPostExecute(result);
				// Result is typed Drawable, so this calls ImageView's overload; a null result
				// clears the image.
				setImageDrawable(result);
				didSetImageDrawable(result, url);
			}
		};
		loadImageTask.execute(url);
	}
	
	private void didSetImageDrawable(Drawable result, String url) {
		loadedSuccessfully = result != null;
		
		// Trace: failures at counts 0 through 9 each start a retry, and the failure seen at count
		// 10 does not, so one URL gets at most 11 attempts in a row; a success resets the count to
		// 0.
		if (!loadedSuccessfully && getWindowVisibility() == View.VISIBLE) {
			if (failCount < 10) {
				startNewLoadingTask(url);
			}
		}
		
		failCount = loadedSuccessfully ? 0 : failCount + 1;
	}
	
	private Drawable getDrawableFromUrl(String url, boolean mayRequireScaleDown, Rect rect)
	{
		// Checks the cache first; on a miss it fetches and caches the bytes before decoding.
		byte[] cachedData = cache.get(url);
		Drawable result = null;
		
		if (cachedData == null)
		{
			cachedData = loader.getRemoteImageData(url);
			
			if (cachedData != null)
			{
				cache.put(url, cachedData);
			}
			else
			{
				// 404 or other issues
				return null;
			}
		}
		
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(cachedData);
		if (mayRequireScaleDown)
		{
			int maxHeight = rect.height();
			int maxWidth = rect.width();
			Bitmap bitmap = decodeSampledBitmapFromStream(byteInputStream, maxWidth, maxHeight);
			
			result = new BitmapDrawable(bitmap);
		}
		else
		{
			result = Drawable.createFromStream(byteInputStream, "src name");
		}
		
		// Bytes that fail to decode or give a zero-sized drawable are evicted, so the next attempt
		// fetches them again instead of reusing them.
		if (result == null || result.getIntrinsicHeight()<=0 || result.getIntrinsicWidth()<=0) {
			cache.remove(url);
			result = null;
		}
		
		return result;
	}

	private static Bitmap decodeSampledBitmapFromStream(ByteArrayInputStream byteInputStream, int reqWidth, int reqHeight) {
		Bitmap result = null;

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass only fills outWidth and outHeight; reset() rewinds the
		// ByteArrayInputStream to its start for the real decode.
		BitmapFactory.decodeStream(byteInputStream, null, options);
		byteInputStream.reset();

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		try {
			options.inJustDecodeBounds = false;
			result = BitmapFactory.decodeStream(byteInputStream, null, options);
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError the sample size becomes 8, then 16, then 32 until a decode
			// succeeds; if all fail the result stays null.
			options.inSampleSize = 4;
			while (options.inSampleSize < 32) {
				try {
					options.inSampleSize *= 2;
					// Each try decodes from the start; the failed one left the stream part-read.
					byteInputStream.reset();
					result = BitmapFactory.decodeStream(byteInputStream, null, options);
					
					break;
				} catch (OutOfMemoryError e2) {
				}
			}
		}

		return result;
	}
	
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Returns 1 when the image fits; otherwise it is a rounded ratio, e.g. 2000x1000 against
	    // 800x600 gives round(1000 / 600) = 2. BitmapFactory treats values of 1 or less as 1.
	    if (height > reqHeight || width > reqWidth) {
	    	if (width > height) {
	    		inSampleSize = Math.round((float)height / (float)reqHeight);
	        } else {
	    		inSampleSize = Math.round((float)width / (float)reqWidth);
	        }
	    }
	    
	    return inSampleSize;
	}
	
	public static void setLoader(LoaderImageHelper loader) {
		// Passing null restores the default network loader.
		LoaderImageView.loader = loader != null ? loader : DefaultLoaderImageHelper.instance;
	}
	
	/**
	 * Has no effect until some instance has created the cache, so seeding must come after a
	 * LoaderImageView exists.
	 */
	public static void setImageDataForURL(byte[] imageData, String url) {
		if (cache != null) {
			cache.put(url, imageData);
		}
	}
}
