package com.torvito.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host app and the device in tests: the backend stand-in, a plain host activity,
 * waiting for the SDK's background work, and following the activities it starts.
 */
public final class Host {

    private Host() {
    }

    public static void startBackend() {
        BackendStub.start();
    }

    public static Activity newHostActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main looper until the condition holds; background tasks run on their own threads
     * and post their results to it.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The intent of the activity started last, which must be of the given class.
     */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Creates and resumes the activity started last.
     */
    public static <T extends Activity> T follow(Class<T> cls) {
        return Robolectric.buildActivity(cls, nextStarted(cls)).setup().get();
    }
}
