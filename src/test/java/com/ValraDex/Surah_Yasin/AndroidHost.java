package com.ValraDex.Surah_Yasin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The test host's part of Android under Robolectric: it creates the app's services, binds them
 * and hands them the intents the app starts them with, as Android would through the manifest.
 */
final class AndroidHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
	private int startId;

	/** Each test is a new run of the app: receivers of an earlier test's screens and services are gone. */
	AndroidHost() {
		try {
			final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The running instance of a service, created the first time it is asked for. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		return (T) controller(serviceClass).get();
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = controllers.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			controllers.put(serviceClass, controller);
		}
		return controller;
	}

	/** Lets bindService reach the service by an intent naming it, with no action or any of these. */
	void bindable(Class<? extends Service> serviceClass, String... actions) {
		final ComponentName name = new ComponentName(app, serviceClass);
		final IBinder binder = service(serviceClass).onBind(new Intent(app, serviceClass));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass), name, binder);
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action, null, app, serviceClass), name, binder);
		}
	}

	/** Runs what the main thread has queued and delivers each started intent to its service. */
	@SuppressWarnings("unchecked")
	void run() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				final Class<? extends Service> serviceClass =
						(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				controller(serviceClass).withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Taps the entry with that title in the screen's options menu; gives the intent it started. */
	Intent chooseFromMenu(Activity activity, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Runs the host until the condition holds, for work done on other threads; fails after 10 s. */
	void runUntil(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			run();
		}
	}
}
