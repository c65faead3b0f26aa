package com.norratro.utils.android;

import java.util.concurrent.CountDownLatch;

/**
 * 一度だけの待ち合わせです。await() は signal(boolean) が渡した値を返します。先に signal されていれば待ちません。
 */
public final class Signal {
	private final CountDownLatch latch = new CountDownLatch(1);
	private volatile boolean value;

	public void signal(boolean value) {
		this.value = value;
		latch.countDown();
	}

	/** Waits for the signal; false when the wait is interrupted. */
	public boolean await() {
		try {
			latch.await();
			return value;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
