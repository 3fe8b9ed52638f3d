/*
 * Fetches ad images and their links for three positions from a web service on a daemon timer
 * thread. Each decoded ad becomes a TapuzAdInfo and is handed to the main thread, which updates
 * positionToInfo and tells the weakly held listeners to refresh. Fetching runs only while at least
 * one banner view reports its window visible. The full-page position is refetched only after
 * getInfoForPosition has handed it out, or when its cache file is absent while saving still works.
 * Fetched ads are written to cache files as a UTF link followed by a PNG, so the constructor can
 * restore the last set before the first fetch.
 */
package com.dravovex.riversip.israelNews;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apacheriversip.http.impl.client.cache.CacheConfig;
import org.apacheriversip.http.impl.client.cache.CachingHttpClient;
import org.w3c.dom.Document;

class TapuzAdapter {

	/**
	 * Key of the full-page ad; TapuzPageView requests the same string.
	 */
	static final String fullPagePosition = "x89";
	/**
	 * Positions fetched on each cycle, in this order, with the full page last.
	 */
	private static final String[] positions = { TapuzBannerView.POSITION_SCROLLING_BANNER,
			TapuzBannerView.POSITION_FIXED_BANNER, fullPagePosition };

	/**
	 * Held weakly so a registered view that has gone away is not kept reachable; raiseRefreshAds
	 * prunes cleared entries.
	 */
	private final ArrayList<WeakReference<TapuzAdListener>> listeners = new ArrayList<WeakReference<TapuzAdListener>>();
	/**
	 * Written only by updateAdsOnMainThread.
	 */
	private final Map<String, TapuzAdInfo> positionToInfo = new HashMap<String, TapuzAdInfo>(positions.length);
	private final TapuzAdInfo emptyBanner;
	/**
	 * Has a null drawable, so setPageAd reports nothing shown until a full-page ad exists.
	 */
	private final TapuzAdInfo emptyPage = new TapuzAdInfo(null, null, null);
	private final Handler mainLoopHandler;
	private final Timer timer;
	/**
	 * Written on the main thread and read on the timer thread, hence volatile.
	 */
	private volatile boolean enabled = false;
	/**
	 * Set when the full-page ad is handed out and cleared by the fetcher when it schedules a
	 * refetch.
	 */
	private volatile boolean fullPageIsStale = false;
	/**
	 * Once a cache write fails this stays false, so no further writes happen and a missing cache
	 * file no longer triggers a full-page fetch.
	 */
	private volatile boolean managedSaving = true;
	private final HttpClient client;
	private final HttpClient cachingClient;
	private final File cacheDir;
	/**
	 * Touched only on the main thread.
	 */
	private int visibleBanners = 0;

	TapuzAdapter(Context app, String optionalEmptyURL, Drawable optionalEmptyBanner) {
		this.cacheDir = app.getApplicationContext().getCacheDir();
		mainLoopHandler = new Handler(Looper.getMainLooper());
		// A daemon thread, so the timer does not keep the process alive.
		timer = new Timer("Tapuz-ads-fetcher", true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				goFetchFreshAds();
			}
		}, 500, 40000);

		// Used when the package lookup below throws.
		String userAgent = "Tapuz/1.0";
		try {
			PackageInfo pkgInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			// Gives a value such as packageName/versionName(versionCode).
			userAgent = pkgInfo.packageName + "/" + pkgInfo.versionName + "(" + pkgInfo.versionCode + ")";
		} catch (Exception e) {
			e.printStackTrace();
		}
		client = AndroidHttpClient.newInstance(userAgent);

		// Used only for image downloads, holding up to 5 cached responses of at most 1 MiB each.
		final CacheConfig cacheConfig = new CacheConfig();
		cacheConfig.setMaxCacheEntries(5);
		cacheConfig.setMaxObjectSizeBytes(1024 * 1024);
		cachingClient = new CachingHttpClient(client, cacheConfig);

		emptyBanner = new TapuzAdInfo(optionalEmptyURL, optionalEmptyBanner, null);

		// Runs updateAdsOnMainThread directly on the constructing thread.
		tryToReadCachedAds();
	}

	/**
	 * Adds no duplicate check, so one listener registered twice is notified twice.
	 */
	void registerRefreshAds(TapuzAdListener listener) {
		listeners.add(new WeakReference<TapuzAdListener>(listener));
	}

	void unregisterRefreshAds(TapuzAdListener listener) {
		for (Iterator<WeakReference<TapuzAdListener>> iter = listeners.iterator(); iter.hasNext();)
			if (iter.next().get() == listener)
				iter.remove();
	}

	/**
	 * Listeners always run on the main looper; a call from any other thread re-posts itself there.
	 */
	private void raiseRefreshAds() {

		if (Looper.myLooper() == mainLoopHandler.getLooper()) {

			Iterator<WeakReference<TapuzAdListener>> iter = listeners.iterator();

			while (iter.hasNext()) {
				TapuzAdListener strongReference = iter.next().get();
				if (strongReference == null)
					iter.remove();
				else
					strongReference.adsRefreshed(this);
			}
		} else
			mainLoopHandler.post(new Runnable() {

				@Override
				public void run() {
					raiseRefreshAds();
				}
			});
	}

	/**
	 * Runs on the timer thread, and does nothing while no banner is visible.
	 */
	private void goFetchFreshAds() {
		if (enabled) {
			final ArrayList<TapuzAdInfo> fetchedAds = new ArrayList<TapuzAdInfo>(positions.length);
			try {
				final XPath xPath = XPathFactory.newInstance().newXPath();
				final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

				for (String position : positions) {
					boolean fetchAd = false;

					if (position.equals(fullPagePosition)) {
						if (fullPageIsStale) {
							fetchAd = true;
							fullPageIsStale = false;
						} else if (managedSaving) {
							final File file = new File(cacheDir, ".xx" + fullPagePosition);

							if (!file.exists())
								fetchAd = true;
						}
					} else
						fetchAd = true;

					if (fetchAd)
						fetchAd(position, fetchedAds, xPath, builder);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (fetchedAds.size() > 0) {

				// positionToInfo is modified only through this post, keeping map access on the
				// main thread.
				mainLoopHandler.post(new Runnable() {

					@Override
					public void run() {
						updateAdsOnMainThread(fetchedAds);
					}
				});

				if (managedSaving)
					managedSaving = tryToCacheAds(fetchedAds);
			}
		}
	}

	/**
	 * Makes two requests: XML metadata through the plain client, then the image through the
	 * caching client. An ad is added only when both return 200.
	 */
	private void fetchAd(String position, ArrayList<TapuzAdInfo> fetchedAds, final XPath xPath,
			DocumentBuilder builder) {
		HttpResponse response = null;
		try {
			String url = "http://mobileapi.tapuz.co.il/ws/tmadsgw/v001.asmx/GetCommercialDetailsBySite?sXID=&sSite=www.tapuz.co.il/androidapp/riversip&sUserAgent=&sPosition="
					+ position;
			HttpGet get = new HttpGet(url);
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);

			response = client.execute(get);

			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = AndroidHttpClient.getUngzippedContent(response.getEntity());
				Document doc = builder.parse(is);
				String imageLink = xPath.evaluate("/RM/Image", doc);
				String adLink = xPath.evaluate("/RM/Link", doc);
				// The XML body is consumed before the response variable is reused, which releases
				// the connection.
				response.getEntity().consumeContent();

				HttpGet imageRequest = new HttpGet(imageLink);
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(imageRequest);
				response = cachingClient.execute(imageRequest);

				if (response.getStatusLine().getStatusCode() == 200) {
					Drawable d = Drawable.createFromStream(AndroidHttpClient
							.getUngzippedContent(response.getEntity()), "Tapuz Ad");

					final TapuzAdInfo info = new TapuzAdInfo(adLink, d, position);
					fetchedAds.add(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases whichever response was assigned last, including after a failure.
			try {
				if (response != null && response.getEntity() != null)
					response.getEntity().consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces entries per position; positions missing from the list keep their previous ad.
	 */
	private void updateAdsOnMainThread(ArrayList<TapuzAdInfo> fetchedAds) {
		for (TapuzAdInfo info : fetchedAds)
			positionToInfo.put(info.position, info);

		raiseRefreshAds();
	}

	/**
	 * Writes each ad to cacheDir/.xx<position>. The drawable must be a BitmapDrawable. Returns
	 * false on any exception, and files written before the failure remain.
	 */
	private boolean tryToCacheAds(ArrayList<TapuzAdInfo> fetchedAds) {
		boolean success = false;

		try {
			for (TapuzAdInfo info : fetchedAds) {
				File file = new File(cacheDir, ".xx" + info.position);
				final BitmapDrawable drawable = (BitmapDrawable) info.adDrawable;
				FileOutputStream fos = new FileOutputStream(file);
				try {
					DataOutputStream os = new DataOutputStream(fos);
					os.writeUTF(info.adUrl);
					// PNG is lossless, so the quality argument of 0 has no effect.
					drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, os);
					fos.flush();
				} finally {
					fos.close();
				}
			}

			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Reads the format written by tryToCacheAds. A missing or unreadable file is skipped, and each
	 * position fails independently.
	 */
	private void tryToReadCachedAds() {
		final ArrayList<TapuzAdInfo> fetchedAds = new ArrayList<TapuzAdInfo>(positions.length);

		for (String position : positions)
			try {
				File file = new File(cacheDir, ".xx" + position);

				if (file.canRead()) {
					FileInputStream fis = new FileInputStream(file);
					try {
						DataInputStream is = new DataInputStream(fis);
						final String url = is.readUTF();
						// The image is decoded from the rest of the stream, after the UTF link.
						final Drawable d = Drawable.createFromStream(is, "aaa");

						TapuzAdInfo info = new TapuzAdInfo(url, d, position);
						fetchedAds.add(info);
					} finally {
						fis.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		if (fetchedAds.size() > 0)
			updateAdsOnMainThread(fetchedAds);
	}

	/**
	 * Never returns null. For example, "x91" with no stored ad yields emptyBanner. Asking for the
	 * full page marks it stale, so the next enabled cycle fetches a new one.
	 */
	public TapuzAdInfo getInfoForPosition(String position) {
		TapuzAdInfo result;

		if (position == null)
			result = emptyBanner;
		else {
			result = positionToInfo.get(position);

			if (position.equals(fullPagePosition)) {
				fullPageIsStale = true;

				if (result == null)
					result = emptyPage;
			} else if (result == null)
				result = emptyBanner;
		}

		return result;
	}

	/**
	 * A VISIBLE report adds 1 and any other value subtracts 1. Calls from threads other than the
	 * main thread are ignored.
	 */
	public void bannerViewReportingWindowVisibility(int visibility) {
		if (Looper.myLooper() == mainLoopHandler.getLooper()) {
			if (visibility == View.VISIBLE)
				visibleBanners++;
			else
				visibleBanners--;

			enabled = visibleBanners > 0;
		}
	}
}
