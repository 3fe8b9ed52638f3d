// Stand-in for droid-fu's com.github.droidfu.cachefu.ImageCache, which is not served: a working
// replacement, a cache of image bytes by URL, held in memory (softly, so the VM may reclaim them)
// and, once enableDiskCache is called, in files under the context's cache directory. Entries
// older than the expiration are dropped.
package com.github.droidfu.cachefu;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {
	private static class Entry {
		final SoftReference<byte[]> data;
		final long storedAt;

		Entry(byte[] data, long storedAt) {
			this.data = new SoftReference<byte[]>(data);
			this.storedAt = storedAt;
		}
	}

	private final Map<String, Entry> memory;
	private final long expirationMillis;
	private File diskDir;

	/** maxConcurrentThreads tunes droid-fu's concurrent map; a synchronized map needs no tuning. */
	public ImageCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
		memory = new HashMap<String, Entry>(initialCapacity);
		expirationMillis = expirationInMinutes * 60 * 1000;
	}

	/** storageDevice 1 puts the files in the cache dir on external storage, 0 in the app's own. */
	public synchronized void enableDiskCache(Context context, int storageDevice) {
		File root = storageDevice == 1 ? context.getExternalCacheDir() : context.getCacheDir();
		diskDir = new File(root, "imagecache");
		diskDir.mkdirs();
	}

	public synchronized byte[] get(String url) {
		long now = System.currentTimeMillis();
		Entry entry = memory.get(url);
		if (entry != null) {
			byte[] data = entry.data.get();
			if (data != null && now - entry.storedAt < expirationMillis) {
				return data;
			}
			memory.remove(url);
		}
		if (diskDir == null) {
			return null;
		}
		File file = fileFor(url);
		if (!file.exists()) {
			return null;
		}
		if (now - file.lastModified() >= expirationMillis) {
			file.delete();
			return null;
		}
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			memory.put(url, new Entry(data, file.lastModified()));
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void put(String url, byte[] data) {
		memory.put(url, new Entry(data, System.currentTimeMillis()));
		if (diskDir == null) {
			return;
		}
		try {
			Files.write(fileFor(url).toPath(), data);
		} catch (IOException e) {
			fileFor(url).delete();
		}
	}

	public synchronized void remove(String url) {
		memory.remove(url);
		if (diskDir != null) {
			fileFor(url).delete();
		}
	}

	/** URLs do not make file names, so each file is named by the MD5 of its URL. */
	private File fileFor(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(diskDir, String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
