/*
 * Shared helpers for the Robolectric tests. reset() restores MyApplication's mutable static fields
 * to the values recorded on its first call, and gives the backend class a fresh private state
 * object. settle and settleUntil run the paused main looper while real time passes for background
 * threads. advance moves only the looper clock, for delayed messages. exits traps System.exit. The
 * first reset() must run before anything changes those statics, because that call records the
 * defaults.
 */
package com.valtavo.code;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: Robolectric keeps static state between tests, so reset() puts the application
 * flags and the backend stand-in back as at a fresh start.
 */
public class TestSupport {
    /**
     * Field-to-value snapshot, filled once per JVM and reused by every later reset.
     */
    private static Map<Field, Object> defaults;

    public static void reset() throws Exception {
        if (defaults == null) {
            defaults = new HashMap<>();
            for (Field f : MyApplication.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    // Final fields are not recorded, and object values are kept by reference, so
                    // the static cacheList is cleared in place below.
                    defaults.put(f, f.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> e : defaults.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        MyApplication.cacheList.clear();
        // Reached by name and reflection. The backend's static state field is replaced with a new
        // instance made by its type's no-argument constructor, so issued codes and bindings from
        // earlier tests are dropped.
        Class<?> backend = Class.forName("andbackend.Andbackend");
        Field state = backend.getDeclaredField("state");
        state.setAccessible(true);
        Constructor<?> make = state.getType().getDeclaredConstructor();
        make.setAccessible(true);
        state.set(null, make.newInstance());
    }

    /** Runs main-looper work for up to ms of real time (background tasks finish meanwhile) until done. */
    public static void settleUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // idle runs every message already due on the main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after an idle pass, so even a done that is already
            // true, or ms of 0, still runs one pass.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // A short real sleep lets background threads progress and post their results
                // before the next idle pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, as if the time had run out.
                return;
            }
        }
    }

    /** Lets background tasks finish and runs what they post, for ms of real time. */
    public static void settle(long ms) {
        settleUntil(ms, () -> false);
    }

    /** Advances the main looper's clock, running the delayed messages that fall due. */
    public static void advance(long ms) {
        // No real time passes here, so background threads get no extra time; this only releases
        // messages that fall due on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the action and returns true when it called System.exit, which is trapped. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown out of System.exit, so the action stops at the exit call and the JVM
                // keeps running.
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            // Only an exception with exactly this message counts as an exit; any other
            // SecurityException from the action gives false.
            return "exit".equals(e.getMessage());
        } finally {
            // Restored in finally, so the old manager returns even when the action throws
            // something else.
            System.setSecurityManager(old);
        }
    }
}
