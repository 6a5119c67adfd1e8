/*
 * Downloads one file for each queued request on the IntentService worker thread and reports every
 * stage as a local broadcast that carries the extras of the requesting intent. onHandleIntent
 * reads the source URI, target path, accept header, rejected MIME types and overwrite flag.
 * downloadFile then holds a WiFi lock, announces the start and hands the transfer to FileFetcher
 * with a DownloadListener, which sends progress and answers cancel checks. Cancel requests arrive
 * through onStartCommand on the main thread, so the volatile sourceUri, timestamp and cancelled
 * fields and the current callback are shared by the two threads. The outcome is broadcast as
 * cancelled or downloaded, or as an error on bad parameters or an I/O failure.
 */
package com.mivorio.dev794332.app985124;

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

public class FileDownloader extends IntentService
{
	/**
	 * URI of the running download, written by the worker thread and read by onStartCommand to
	 * match cancel requests.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to pick the
	 * cancelled broadcast.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate, so it exists before any intent is delivered.
	 */
	LocalBroadcastManager broadcaster;
	/**
	 * Listener of the running fetch, kept here so a cancel on another thread can flag it while
	 * FileFetcher polls shouldCancel.
	 */
	volatile DownloadListener callback;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/**
	 * Returns the target file, or null when an argument is null or an IOException was already
	 * broadcast as an error. A directory target gets a name guessed from the URI, so a URI ending
	 * in report.pdf with the target /sdcard/x writes to /sdcard/x/report.pdf.
	 */
	private File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent)
	{
		if (sourceUri != null && targetPath != null)
		{
			File targetFile = new File(targetPath);
			if (targetFile.isDirectory())
			{
				String fileName = URLUtil.guessFileName(sourceUri, null, null);
				if (fileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				targetFile = new File(targetFile, fileName);
			}
			
			// keep an existing file unless asked to overwrite it
			if (overwrite == false && targetFile.exists() == true)
				return targetFile;
			
			WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try
			{
				// keep WiFi awake for the duration of the download
				if (wifiLock != null)
				{
					// Not reference counted, so the single release in finally frees the lock
					// fully.
					wifiLock.setReferenceCounted(false);
					// If the lock cannot be acquired, the failure is logged and the download goes
					// on without it.
					try
					{
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException exc)
					{
						exc.printStackTrace();
					}
				}
				
				final String finalTargetPath = targetFile.getAbsolutePath();
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADING);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The request extras are copied first, so the URI and path put below replace any
				// extras of the same name.
				if (sourceIntent != null)
					broadcast.putExtras(sourceIntent.getExtras());
				broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
				broadcast.putExtra(EXTRA_TO_PATH, finalTargetPath);
				broadcaster.sendBroadcast(broadcast);
	
				// Each download gets a fresh listener with a copy of the request intent, so its
				// progress broadcasts carry the same extras.
				callback = new DownloadListener(sourceUri, new Intent(sourceIntent));
				// FileFetcher runs on this worker thread and reports its buffer size, total length
				// and cancel checks through the listener.
				FileFetcher.fetch(sourceUri, targetFile, acceptHeader, unacceptableMimeTypes, callback);
				return targetFile;
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				// Null is returned after this, so onHandleIntent sends no downloaded broadcast.
				broadcastError(sourceUri, exc.getMessage(), sourceIntent);
			}
			finally
			{
				// The lock may never have been acquired, so it is only released if it is held.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return null;
	}

	/**
	 * Turns FileFetcher callbacks for one download into progress broadcasts, and carries its own
	 * cancel flag that onStartCommand or onDestroy sets.
	 */
	private final class DownloadListener implements FileFetcher.DownloadCallback
	{
		private String fromUri;
		private Intent intent;
		private long totalBytes;
		volatile boolean cancelled;

		DownloadListener(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}
		
		/**
		 * Until setTotalBytes is called, totalBytes is 0 and the 2,097,152 floor applies; for 100
		 * MiB, 5% is 5,242,880 bytes, which is above the floor and is used.
		 */
		@Override
		public final int getBufferSize()
		{
			// 5% of the total size, but at least 2 MiB
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		/**
		 * Each poll tells FileFetcher whether to stop.
		 */
		@Override
		public final boolean shouldCancel(long totalBytesDownloaded)
		{
			// no progress updates once the download has been cancelled
			if (cancelled == false)
				broadcastProgress(fromUri, totalBytesDownloaded, totalBytes, intent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * Handled in onStartCommand and matched against the running download by EXTRA_FROM_URI and
	 * EXTRA_TIMESTAMP.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev794332.app985124.FileDownloader.action.CANCEL";

	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev794332.app985124.extra.TIMESTAMP";

	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev794332.app985124.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.mivorio.dev794332.app985124.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app985124.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev794332.app985124.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev794332.app985124.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev794332.app985124.extra.TOTAL_BYTES";	private static final String EXTRA_OVERWRITE = "com.mivorio.dev794332.app985124.extra.OVERWRITE";

	public static final String BROADCAST_ERROR = "com.mivorio.dev794332.app985124.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app985124.extra.ERROR_MESSAGE";

	public static final String BROADCAST_CANCELLED = "com.mivorio.dev794332.app985124.FileDownloader.broadcast.CANCELLED";

	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev794332.app985124.extra.ACCEPT_HEADER";	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app985124.extra.UNACCEPTABLE_MIME_TYPES";

	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev794332.app985124.FileDownloader.broadcast.DOWNLOADED";
	
	private void broadcastProgress(String fromUri, long progress, long total, Intent sourceIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Used both for missing parameters and for I/O failures.
	 */
	private void broadcastError(String fromUri, String message, Intent sourceIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastCancelled(String fromUri, Intent sourceIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcaster.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flags both the service and the running listener, so a fetch that is still polling
		// shouldCancel stops.
		cancelled = true;
		if (callback != null)
			callback.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// a cancel was handled in onStartCommand; queued here it only ends its start
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Stored in the shared fields so onStartCommand can match a cancel against this download.
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

		String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Existing files are overwritten when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// source URI and target path are required
		if (sourceUri == null || targetPath == null)
		{
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File targetFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A cancel takes precedence even when downloadFile returned a file.
		if (cancelled == true)
			broadcastCancelled(sourceUri, intent);
		else if (targetFile != null)
			broadcastDownloaded(sourceUri, targetFile.getAbsolutePath(), intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread before super queues the intent, so a cancel reaches the running
	 * download at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals(ACTION_CANCEL))
				{
					String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
					long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
					
					// ignore cancel requests issued before the current download was started
					boolean fromCurrentTask = (cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp);
					
					// A cancel without a URI stops whatever is running. Otherwise the URI must be
					// non-empty, equal the current sourceUri and pass the timestamp test: a cancel
					// stamped 1000 against a download stamped 1500 is ignored, while 0 on either
					// side passes.
					if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(sourceUri) && fromCurrentTask == true))
					{
						cancelled = true;
						if (callback != null)
							callback.cancelled = true;
						broadcastCancelled(sourceUri, intent);
						stopSelf();
					}
				}
			}
		}
		// The cancel intent is still queued, and onHandleIntent returns on it at once.
		return super.onStartCommand(intent, flags, startId);
	}
}
