package dk.quamevan.recordbeater.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.pro.Start;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a device gives the app and Robolectric does not: tab activities started through
 * LocalActivityManager, sounds that play, and services that bind. Tests call these before they
 * start the screens.
 */
public class AppHost {

	/**
	 * Starts each test as a fresh process would: no database handle or unit setting is left over
	 * from an earlier test. Lets LocalActivityManager launch tab activities, gives every existing
	 * sound a length, and gives every activity the application's LocationManager.
	 */
	public static void prepare() {
		shareOneLocationService();
		ReflectionHelpers.setStaticField(LocationDbAdapter.class, "singletonInstance", null);
		ReflectionHelpers.setStaticField(LocationDbAdapter.class, "mDb", null);
		ReflectionHelpers.setStaticField(LocationDbAdapter.class, "userCount", 0);
		Formatter.clearCache();
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(
				new com.android.sdksandbox.flags.FeatureFlagsImpl());
		flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
		// A device runs the background tasks of an app that targets SDK 12 or lower side by side
		// (ActivityThread sets this); the heart rate monitor's task loops all through a workout.
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
				ReflectionHelpers.ClassParameter.from(Executor.class, AsyncTask.THREAD_POOL_EXECUTOR));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String s = ReflectionHelpers.getField(source, "dataSource");
			return s.contains("android.resource://") || new File(s).exists() ? new ShadowMediaPlayer.MediaInfo(500, 0) : null;
		});
	}

	/**
	 * A device has one location service, so a fix known to one context is known to all. Here each
	 * activity context would get a LocationManager of its own that no fix reaches; each is given the
	 * application's before it is created, tab activities included.
	 */
	private static void shareOneLocationService() {
		final Application app = RuntimeEnvironment.getApplication();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
				ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
				context.setSystemService(Context.LOCATION_SERVICE, app.getSystemService(Context.LOCATION_SERVICE));
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			public void onActivityStarted(Activity activity) {}

			public void onActivityResumed(Activity activity) {}

			public void onActivityPaused(Activity activity) {}

			public void onActivityStopped(Activity activity) {}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/** Creates the service as the system would and answers bindService with it. */
	public static <T extends Service> T bindable(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(serviceClass).create().get();
		ComponentName name = new ComponentName(app, serviceClass);
		IBinder binder = service.onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		// An intent naming this service gets it even when another service is bound later.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass), name, binder);
		return service;
	}

	/**
	 * Opens the workout from the home list with the service it starts and binds, after a first GPS
	 * fix; the screen's localService is that service.
	 */
	public static ActivityController<ActivityWorkout> openWorkout() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		shadowOf(start.getListView()).performItemClick(0);
		Intent intent = shadowOf(start).getNextStartedActivity();
		bindable(LocalService.class);
		feed(0);
		ActivityController<ActivityWorkout> controller = Robolectric.buildActivity(ActivityWorkout.class, intent).setup();
		idle();
		return controller;
	}

	/** A GPS fix the given number of metres east of the start, a second after the last one. */
	public static void feed(double metresEast) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.0);
		l.setLongitude(12.0 + metresEast / (111320.0 * Math.cos(Math.toRadians(55.0))));
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
