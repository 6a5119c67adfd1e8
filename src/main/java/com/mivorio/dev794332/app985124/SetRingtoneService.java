package com.mivorio.dev794332.app985124;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, registers it with the media
 * store and makes it the default sound of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev794332.app985124.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_URI = PREFIX + "URI";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
		try
		{
			if (item == null || item.trackType.isLiveStream())
				throw new IOException(getString(R.string.error_invalid_parameters));
			String name = Uri.parse(item.uri).getLastPathSegment();
			String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			// Since Android 10 the media store places the file in the folder; before, the app names its path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(kind);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException(name);
			try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream(); OutputStream out = getContentResolver().openOutputStream(uri))
			{
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; )
					out.write(buffer, 0, read);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast.setAction(BROADCAST_RINGTONE_SET);
			broadcast.putExtra(EXTRA_URI, uri.toString());
		}
		catch (IOException | RuntimeException exc)
		{
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, exc.getMessage());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
