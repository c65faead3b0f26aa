package com.norratro.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.galsanix.vividruntime.launcher.RuntimeActivity;
import com.norratro.purchase.PurchaseManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the VIVID engine: runs the game screen, whose PurchaseManager the engine calls on a worker
 * thread, and hands the purchase screens' results back to the game screen.
 */
public final class Engine {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	public final RuntimeActivity game = Robolectric.buildActivity(RuntimeActivity.class).setup().get();

	public PurchaseManager purchase() {
		return PurchaseManager.getInstance();
	}

	/** Starts the engine's call on its worker thread. */
	public <T> Future<T> call(Callable<T> call) {
		return worker.submit(call);
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void until(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The next screen the game screen started for a result. */
	public Intent nextScreen() {
		final ShadowActivity shadow = shadowOf(game);
		until(() -> shadow.peekNextStartedActivityForResult() != null);
		return shadow.getNextStartedActivityForResult().intent;
	}

	/** Gives the ended screen's result to the game screen and returns what the engine's call returned. */
	public <T> T finish(Intent started, Activity screen, Future<T> call) throws Exception {
		assertTrue(screen.isFinishing());
		shadowOf(game).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		until(call::isDone);
		return call.get(1, TimeUnit.SECONDS);
	}

	/** The user left the started screen without building it: the engine's call returns. */
	public <T> T cancel(Intent started, Future<T> call) throws Exception {
		shadowOf(game).receiveResult(started, Activity.RESULT_CANCELED, null);
		until(call::isDone);
		return call.get(1, TimeUnit.SECONDS);
	}

	/** The view a screen shows. */
	public static View content(Activity screen) {
		return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}
}
