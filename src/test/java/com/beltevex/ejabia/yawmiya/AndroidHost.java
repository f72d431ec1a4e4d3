package com.beltevex.ejabia.yawmiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of Android that Robolectric leaves to its caller: each intent that the app starts with
 * startService or startForegroundService goes to the one running instance of its service, created
 * first when there is none, and a caller that binds gets the running instance's binder.
 */
final class AndroidHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/**
	 * Clears what the process kept from an earlier test: Robolectric gives each test a new
	 * application, but statics stay.
	 */
	AndroidHost() {
		try {
			final java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
			final java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");
			caches.setAccessible(true);
			caches.set(null, null);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		AudioService.onPlaylistLoaded(null);
		Audioplayer_1614092545_9a0fd07bb3_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1614092705_18bdb54666_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1614092907_3814bcd21c_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1614093040_ae85c8d08b_PlaylistManager.setCurrentPlaylist(null);
	}

	/** The running instance of the service, created (and made bindable) when there is none. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type) {
		if (!this.running.containsKey(type)) {
			final ServiceController<T> controller = Robolectric.buildService(type).create();
			this.running.put(type, controller);
			// Robolectric answers every bindService with the one binder set last: the app binds one service.
			final IBinder binder = controller.get().onBind(new Intent(this.app, type));
			if (binder != null) {
				shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, type), binder);
			}
		}
		return (T) this.running.get(type).get();
	}

	/** Destroys the running instance, so that the next intent goes to a new one. */
	void stop(final Class<? extends Service> type) {
		final ServiceController<? extends Service> controller = this.running.remove(type);
		if (controller != null) {
			controller.destroy();
		}
	}

	/** Delivers the intents started so far, then runs what is due on the main thread. */
	@SuppressWarnings("unchecked")
	void deliver() {
		for (Intent intent = shadowOf(this.app).getNextStartedService(); intent != null;
				intent = shadowOf(this.app).getNextStartedService()) {
			try {
				service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
						.onStartCommand(intent, 0, ++this.startId);
			} catch (final ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers intents and runs the main thread until the condition holds; fails after 20 s. */
	void waitFor(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000L;
		for (deliver(); !condition.getAsBoolean(); deliver()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			try {
				Thread.sleep(5L);
			} catch (final InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Records the local broadcasts with these actions, in order. */
	List<Intent> listen(final String... actions) {
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
