package com.zenbenia.InStreamPlayer;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host configuration: SystemClock.sleep sleeps the thread for real, so the app's background loops
 * pace themselves as on a device. Every other SystemClock call stays Robolectric's paused clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		try {
			// The thread really sleeps, so background loops keep device pace.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the calling loop can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
