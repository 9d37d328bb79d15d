/*
 * Runs started services and their background work to completion inside a Robolectric test. start
 * hands an intent to the application, and deliver takes each queued intent from the shadow
 * application and passes it to one cached instance of its service class. settle repeats delivery,
 * runs each IntentService's worker looper and waits on the AsyncTask executor, until a round
 * queues nothing new. The services map is shared by all calls, so every intent for a class reaches
 * the same instance.
 */
package com.briravia.muslimsongs2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part that Robolectric leaves out: every startService intent goes to one instance
 * of its service class, created once, through onStartCommand. settle() then runs the main looper,
 * the services' worker threads and AsyncTasks until all that was set off has ended.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * A single thread runs these tasks in submission order, so waiting on an empty task (see
	 * settle) waits for every AsyncTask queued before it.
	 */
	private final ExecutorService tasks = Executors.newSingleThreadExecutor();
	private int startId;

	Host() {
		// All paused AsyncTasks run on this executor, which is what lets settle wait for them.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	<T extends Service> T service(Class<T> type) {
		// create() runs onCreate only on first use; later calls return the cached instance.
		return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
	}

	/** Starts the intent's service with it, as startService would, and settles. */
	void start(Intent intent) throws Exception {
		app.startService(intent);
		settle();
	}

	/** Delivers the started services' intents and the main looper's messages, waiting for nothing else. */
	boolean deliver() throws Exception {
		boolean delivered = false;
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; delivered = true) {
			// Only explicit intents work here, and the named class must extend Service or
			// asSubclass throws.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// startId counts up from 1, so each delivery gets a distinct id.
			service(type).onStartCommand(intent, 0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return delivered;
	}

	/** The AudioCache broadcasts of this name, such as "SAVED", sent so far. */
	List<Intent> broadcasts(String name) {
		return shadowApp.getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals("com.briravia.muslimsongs2019.AudioCache.broadcast." + name))
				.collect(Collectors.toList());
	}

	void settle() throws Exception {
		do {
			deliver();
			for (Service service : services.values()) {
				if (service instanceof IntentService) {
					// The worker looper is read from a private field; idling it runs the queued
					// onHandleIntent calls.
					shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				}
			}
			tasks.submit(() -> { }).get();
		} while (deliver() || shadowApp.peekNextStartedService() != null);
	}
}
