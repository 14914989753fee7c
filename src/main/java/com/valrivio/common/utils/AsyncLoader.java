/*
 * Downloads a URL to a file in the AsyncLoader folder of the app cache directory, on a single
 * background thread, and reports the file path on the main thread. The file name is derived from
 * the URL. A URL whose file already exists is therefore reported without any network access. The
 * single worker runs requests one after another in submit order, so two requests for the same URL
 * never write the same file at once.
 */
package com.valrivio.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 异步下载文件到缓存目录，已下载的直接用；回调在主线程（总是稍后投递）
 */
public class AsyncLoader {

	public interface Callback {
		void onLoaded(String url, Object userdata, String cacheFile);

		void onError(String url, Object userdata, Exception ex);
	}

	private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();
	private static final Handler sMain = new Handler(Looper.getMainLooper());
	private static AsyncLoader sDefault;

	public static synchronized AsyncLoader theDefault() {
		if (sDefault == null) {
			sDefault = new AsyncLoader();
		}
		return sDefault;
	}

	public void loadFile(Context c, final String url, final Object userdata, final Callback cb) {
		final File dir = new File(c.getCacheDir(), "AsyncLoader");
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				// nameUUIDFromBytes gives the same name-based UUID for the same URL bytes every
				// time, which is what lets an existing file stand for a finished download.
				final File file = new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
				Exception error = null;
				try {
					if (!file.exists()) {
						// mkdirs does nothing when the folder already exists and creates it before
						// the first download.
						dir.mkdirs();
						InputStream in = new URL(url).openStream();
						OutputStream out = new FileOutputStream(file);
						try {
							byte[] buf = new byte[8192];
							for (int n; (n = in.read(buf)) > 0;) {
								out.write(buf, 0, n);
							}
						} finally {
							out.close();
							in.close();
						}
					}
				} catch (Exception ex) {
					error = ex;
				}
				final Exception failure = error;
				// Posted even when the file already existed, so onLoaded never runs inside
				// loadFile itself.
				sMain.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							cb.onLoaded(url, userdata, file.getAbsolutePath());
						} else {
							cb.onError(url, userdata, failure);
						}
					}
				});
			}
		});
	}
}
