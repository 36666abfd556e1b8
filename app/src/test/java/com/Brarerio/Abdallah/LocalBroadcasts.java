/*
 * Captures local broadcasts for Robolectric tests. The constructor clears LocalBroadcastManager's
 * singleton by reflection and registers this receiver for the given actions, and onReceive keeps
 * every delivered intent in order. last idles the main looper so that pending deliveries arrive
 * before it searches. nextStarted and idleUntil let tests check started services and wait for work
 * done on other threads.
 */
package com.Brarerio.Abdallah;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records the local broadcasts of the given actions, on a LocalBroadcastManager made anew for the
 * test so that no receiver of an earlier test hears them.
 */
class LocalBroadcasts extends BroadcastReceiver {

	final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	LocalBroadcasts(String... actions) throws ReflectiveOperationException {
		// Reading the field throws NoSuchFieldException if the support library declares no field
		// by this name, so every test fails in setup.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");

		instance.setAccessible(true);
		instance.set(null, null);

		IntentFilter filter = new IntentFilter();

		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent that carries CATEGORY_DEFAULT matches only if the filter lists that category;
		// intents with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.received.add(intent);
	}

	/**
	 * The last broadcast of the action once the main looper has run, or null.
	 */
	Intent last(String action) {
		// LocalBroadcastManager hands sendBroadcast deliveries to a main-looper handler, so
		// running the looper first flushes them into received.
		shadowOf(Looper.getMainLooper()).idle();

		Intent last = null;

		// Every match overwrites the previous one, so the latest broadcast of the action wins;
		// with no match the result stays null.
		for (Intent intent : this.received) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}

		return last;
	}

	/**
	 * The service started last, which the host would run, checked to be of the class.
	 */
	Intent nextStarted(Class<?> serviceClass) {
		Intent intent = shadowOf(this.context).getNextStartedService();

		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());

		return intent;
	}

	/**
	 * Runs the main looper until the condition holds, for work that ends on another thread.
	 */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 500 times with a 10 ms sleep each, about five seconds, and then the
		// assertion fails if the condition is still false.
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(condition.getAsBoolean());
	}
}
