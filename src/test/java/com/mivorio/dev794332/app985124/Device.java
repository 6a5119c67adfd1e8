package com.mivorio.dev794332.app985124;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * Plays the device's part for the app under Robolectric: a bound service is the app's real one,
 * and every service the app starts is run, with the main looper between, as Android would.
 */
final class Device
{
	/** Marks Device's own binds, which Robolectric lists among the started services too. */
	private static final String BIND = "Device.BIND";
	final Application app = RuntimeEnvironment.getApplication();

	Device()
	{
		System.setProperty("robolectric.bindRealServices", "true");
		// Every track plays for ten seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		try
		{
			// LocalBroadcastManager's instance outlives each test's application: start afresh.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException exc)
		{
			throw new IllegalStateException(exc);
		}
	}

	/** The running instance of a bound service, bound from here if need be. */
	<S extends Service> S service(Class<S> type)
	{
		Object[] bound = new Object[1];
		app.bindService(new Intent(app, type).addCategory(BIND), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				bound[0] = ((LocalBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		return type.cast(bound[0]);
	}

	/** Runs the services started so far, and those they start in turn, until none is left. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void run()
	{
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
		{
			if (intent.hasCategory(BIND))
				continue;
			Class type;
			try
			{
				type = Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException exc)
			{
				throw new IllegalStateException(exc);
			}
			if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService(type, intent).create().startCommand(0, 1).destroy();
			else
				service(type).onStartCommand(intent, 0, 1);
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
