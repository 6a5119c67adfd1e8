/*
 * Building a Device resets the global state that Robolectric keeps between tests: services bind
 * for real, every track is ten seconds long, storage is mounted, LocalBroadcastManager is fresh,
 * and the started-services list ignores binds. launch sets up an activity, and run then empties
 * the started-service queue. Each IntentService is built fresh for its intent and destroyed after
 * it, and any other service gets the intent on its one bound instance from service, with the main
 * looper idled after each. endServices unbinds everything, so the next service call creates the
 * service again. ManagedDialogs routes the dialog methods to Activity's own code.
 */
package com.mivorio.dev794332.app985124;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Plays the device's part for the app under Robolectric: a bound service is the app's real one,
 * and every service the app starts is run, with the main looper between, as Android would.
 */
final class Device
{
	final Application app = RuntimeEnvironment.getApplication();

	Device()
	{
		// With this property, bindService creates the real service and delivers its binder to the
		// connection.
		System.setProperty("robolectric.bindRealServices", "true");
		// Every track plays for ten seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try
		{
			// LocalBroadcastManager's instance outlives each test's application: start afresh.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// Nulling the static instance makes the next getInstance build one for this test's
			// application.
			instance.set(null, null);
			// Robolectric lists each bound service among the started ones: only starts go there here.
			Field started = ShadowInstrumentation.class.getDeclaredField("startedServices");
			started.setAccessible(true);
			started.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new ArrayList<Object>()
			{
				@Override
				public boolean add(Object intent)
				{
					// skip(1) drops add's own frame, so the first remaining frame is its caller. A
					// call from bindService returns true without adding, and any other caller adds
					// the intent.
					return StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst().get()).getMethodName().equals("bindService")
						|| super.add(intent);
				}
			});
		}
		catch (ReflectiveOperationException exc)
		{
			throw new IllegalStateException(exc);
		}
	}

	/** The running instance of a bound service, bound from here if need be. */
	<S extends Service> S service(Class<S> type)
	{
		// A one-element array, because the anonymous connection cannot assign a local variable.
		Object[] bound = new Object[1];
		app.bindService(new Intent(app, type), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The service's LocalBinder holds a reference to the running instance.
				bound[0] = ((LocalBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling delivers onServiceConnected; if it never comes, bound[0] stays null and the cast
		// returns null.
		idle();
		return type.cast(bound[0]);
	}

	/** Ends every service bound from here, as the end of the app's process does: the next bind creates it anew. */
	void endServices()
	{
		// Copied first, because unbinding changes the list being walked.
		for (ServiceConnection bound : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
			app.unbindService(bound);
		idle();
	}

	/** Starts the activity the intent names, as a launcher does, and runs what it starts. */
	@SuppressWarnings("unchecked")
	<A extends Activity> ActivityController<A> launch(Intent intent)
	{
		// setup takes the activity through its start-up lifecycle, during which it may start
		// services that run then executes.
		ActivityController<A> screen = Robolectric.buildActivity((Class<A>) type(intent), intent).setup();
		run();
		return screen;
	}

	/** Runs the services started so far, and those they start in turn, until none is left. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void run()
	{
		idle();
		// The looper is idled after each service, so the broadcasts and new starts it causes are
		// queued before the next poll.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
		{
			Class type = type(intent);
			if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService(type, intent).create().startCommand(0, 1).destroy();
			else
				service(type).onStartCommand(intent, 0, 1);
		}
	}

	private static Class<?> type(Intent intent)
	{
		try
		{
			return Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException exc)
		{
			throw new IllegalStateException(exc);
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An activity's managed dialogs as Android keeps them (robolectric.properties names this shadow):
	 * Robolectric's own neither prepares a dialog shown again, nor dismisses one removed, nor keeps
	 * one over a recreation.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity
	{
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args)
		{
			return Reflector.reflector(Android.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id)
		{
			Reflector.reflector(Android.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id)
		{
			Reflector.reflector(Android.class, activity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Android
		{
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}
}
