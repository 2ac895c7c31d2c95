/*
 * Downloads files in a background IntentService and reports each stage through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED), each carrying the request's extras
 * plus the source URI. onHandleIntent reads the request extras on the worker thread and calls
 * downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock and passes a
 * ProgressReporter to HttpDownloader. A CANCEL action arrives through onStartCommand, which
 * matches it against the running download by URI and timestamp, then sets the volatile flags
 * checked by onHandleIntent and the reporter. onCreate must run before any broadcast, since every
 * broadcast goes through the broadcaster it sets.
 */
package com.mivorio.dev380672.app439200;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {


	/**
	 * Turns HttpDownloader callbacks into PROGRESS broadcasts for one download and passes the
	 * cancel flag back to the downloader.
	 */
	final class ProgressReporter implements HttpDownloader.ProgressListener {

		ProgressReporter(String url, Intent intent) {
			fromUri = url;
			originalIntent = intent;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total size, never below 2 MiB. A 100 MiB file gives 5 MiB, while
			// a 10 MiB file or a total still at 0 gives the 2 MiB floor.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long transferredBytes) {
			// After a cancel, no more progress is broadcast and every call returns true.
			if (!cancelled) {
				broadcastProgress(fromUri, transferredBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long size) {
			totalBytes = size;
		}

		/**
		 * Set from the service thread on cancel or destroy while the download runs on the worker
		 * thread, so it is volatile.
		 */
		volatile boolean cancelled;
		private String fromUri;
		private Intent originalIntent;

		private long totalBytes;
	}

	LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private volatile String fromUri;
	/**
	 * Kept so that a cancel handled on the main thread can reach the reporter of the running
	 * download; each new download replaces it.
	 */
	ProgressReporter progress;
	/**
	 * Timestamp of the running request, or 0 when the request gave none; onStartCommand compares
	 * cancel requests against it.
	 */
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String uri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

		if ((uri == null) || (toPath == null)) {
			return null;
		}

		File f = new File(toPath);

		// When the target is a directory, a file name guessed from the URI is used inside it.
		if (f.isDirectory()) {
			String defaultFilename = URLUtil.guessFileName(uri, null, null);
			if (defaultFilename != null) {
				f = new File(f, defaultFilename);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		// With overwrite off, an existing file is returned without downloading, and the caller
		// still reports it as downloaded.
		if (!overwrite && f.exists()) {
			return f;

		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e1) {
					e1.printStackTrace();
				}
			}

			broadcastDownloading(uri, f.getAbsolutePath(), originalIntent);

			// The reporter is stored before the download starts so a cancel can reach it
			// mid-transfer, and it gets a copy of the request intent rather than the intent
			// itself.
			HttpDownloader.download(uri, f, acceptHeader, unacceptableMimeTypes,
					progress = new ProgressReporter(uri, new Intent(originalIntent)));

			return f;
			
		} catch (IOException e) {
			e.printStackTrace();
			// Returning null after the error broadcast means the caller sends no DOWNLOADED
			// broadcast.
			broadcastError(uri, e.getMessage(), originalIntent);
		} finally {
			if ((wifiLock != null) && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", fromUri);
		broadcaster.sendBroadcast(intent);

	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev380672.app439200.extra.ERROR_MESSAGE", errorMessage);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progress != null) {
			progress.cancelled = true; 
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A cancel applies to one download, so each request starts uncancelled.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev380672.app439200.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.mivorio.dev380672.app439200.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.OVERWRITE", true);

		if ((fromUri == null) || (toPath == null)) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
					intent);

			// Checked after downloadFile returns, because a cancel may set the flag while the
			// download runs; a cancelled request never gets a DOWNLOADED broadcast.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}

			if (downloadedFile != null) {
				broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && (action.equals("com.mivorio.dev380672.app439200.FileDownloader.action.CANCEL"))) {

				// check timestamp
				String uri = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
				long ts = intent.getLongExtra("com.mivorio.dev380672.app439200.extra.TIMESTAMP", 0);

				// A zero on either side matches anything; otherwise the cancel must be at least as
				// new as the running request. With the running request at 500, a cancel stamped
				// 400 is ignored and one stamped 600 cancels.
				boolean sameRequest = (ts == 0) || (timestamp == 0) || (ts >= timestamp);

				// A null URI cancels whatever is running and stops the service, dropping queued
				// downloads; an empty one cancels nothing. A matching URI cancels only its download.
				if ((uri == null) || ((uri.length() > 0) && (uri.equals(fromUri)) && sameRequest)) {
					cancelled = true;
					if (progress != null) {
						progress.cancelled = true; 
					}
					broadcastCancelled(fromUri, intent);
					if (uri == null) {
						stopSelf();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}

		intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev380672.app439200.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}

		intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev380672.app439200.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev380672.app439200.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev380672.app439200.extra.TOTAL_BYTES", totalBytes);
		broadcaster.sendBroadcast(intent);

	}
}
