/*
 * Fetches bitmaps by URL over HTTP on a three-thread pool shared by every loader, decodes them
 * with BitmapFactory and keeps them in a per-instance memory cache. loadDrawable first checks that
 * instance's cache. On a miss it queues a worker that downloads, decodes and caches the image,
 * then posts the callback to the main looper. Callbacks from this class always carry null
 * userdata.
 */
package com.valrivio.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

/**
 * 异步图片加载：按URL以HTTP GET取图，放入内存缓存，回调在主线程。
 * An image already in the cache is delivered synchronously, inside the load call (callers are on
 * the main thread); a download is delivered later, posted to the main thread.
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		void onLoaded(Bitmap image, String imageUrl, Object userdata);

		void onError(Exception ex, String imageUrl, Object userdata);
	}

	/**
	 * Static, so all instances, including those built with the three-int constructor, compete for
	 * the same three download threads.
	 */
	private static final ExecutorService sWorkers = Executors.newFixedThreadPool(3);
	private static final Handler sMain = new Handler(Looper.getMainLooper());
	private static AsyncImageLoader sDefault;

	/**
	 * Capacity is counted in bytes because sizeOf returns getByteCount. For example, a 256 MB heap
	 * limit gives a 16 MB cache, and least recently used bitmaps are evicted beyond that.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String url, Bitmap image) {
			return image.getByteCount();
		}
	};

	public AsyncImageLoader() {
	}

	/**
	 * 参数是调优提示（如缓存数、线程数），本实现不用：所有加载器共用三个下载线程
	 */
	public AsyncImageLoader(int a, int b, int c) {
	}

	/**
	 * Lazily creates one shared instance; synchronized so two threads cannot each create their
	 * own.
	 */
	public static synchronized AsyncImageLoader theDefault() {
		if (sDefault == null) {
			sDefault = new AsyncImageLoader();
		}
		return sDefault;
	}

	public void loadDrawable(Context c, final String url, final ImageCallback cb) {
		// A null url skips the cache and goes on to the worker, where building the URL fails and
		// onError is posted.
		Bitmap cached = url == null ? null : mCache.get(url);
		if (cached != null) {
			cb.onLoaded(cached, url, null);
			return;
		}
		sWorkers.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap image = null;
				Exception error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						InputStream in = conn.getInputStream();
						image = BitmapFactory.decodeStream(in);
						in.close();
					} finally {
						conn.disconnect();
					}
					// decodeStream returns null for data it cannot decode. Turning that into an
					// exception sends it to onError instead of delivering a null bitmap.
					if (image == null) {
						throw new IOException("not an image: " + url);
					}
					// Only successful decodes are cached, so a URL that failed is fetched again on
					// the next request.
					mCache.put(url, image);
				} catch (Exception ex) {
					error = ex;
				}
				final Bitmap result = image;
				final Exception failure = error;
				sMain.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							cb.onLoaded(result, url, null);
						} else {
							cb.onError(failure, url, null);
						}
					}
				});
			}
		});
	}
}
