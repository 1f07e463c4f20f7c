/*
 * Static helpers for Robolectric tests that play the host app, the device and the page around the
 * SDK. A test starts BackendStub once, opens the wall with openWall, which calls the SDK's public
 * entry points and follows the activity they start, then plays the page with js, loaded and alert.
 * Every helper that sets off SDK work ends by idling the main looper, so runnables the SDK posted
 * have run before the test checks anything. waitUntil does the same in a loop for work finished on
 * other threads.
 */
package com.torvito.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.torvito.sdk.offerwall.OfferwallActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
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
        // Starts the backend that the SDK's requests go to; both test classes call this once per
        // class from @BeforeClass.
        BackendStub.start();
    }

    public static Activity newHostActivity() {
        // A device's WebView allows CookieSyncManager.getInstance() once one exists; Robolectric's
        // needs createInstance first.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        // setup() runs create, start and resume, so the activity comes back resumed, as a host
        // app's would be when it opens the wall.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main looper until the condition holds; background tasks run on their own threads
     * and post their results to it.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // 20000 ms is the overall limit; with a 20 ms pause between checks that is at most about a
        // thousand polls.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check lets results that background threads posted since the last
            // poll run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when the deadline passes without the condition holding; fail throws an
        // AssertionError naming what was awaited.
        fail("timed out waiting for " + what);
    }

    /**
     * The intent of the activity started last, which must be of the given class.
     */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        // Robolectric's getNextStartedActivity takes the intent off its record, so a second call
        // finds an earlier one or null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        // Compares class names because the intent carries a ComponentName, not a Class.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Creates and resumes the activity started last.
     */
    public static <T extends Activity> T follow(Class<T> cls) {
        // Building with the started intent gives the new activity the extras the SDK put into it.
        return Robolectric.buildActivity(cls, nextStarted(cls)).setup().get();
    }

    /**
     * The wall as the host app opens it (demo-app-key, user-1), with its category page loaded.
     */
    public static ActivityController<OfferwallActivity> openWall() {
        // The three-argument initApp passes no extras.
        Offerwall.initApp(newHostActivity(), "demo-app-key", "user-1");
        Offerwall.show();
        ActivityController<OfferwallActivity> wall =
                Robolectric.buildActivity(OfferwallActivity.class, nextStarted(OfferwallActivity.class)).setup();
        // The wall's first load comes only after background work, so this waits for any loaded URL
        // to appear.
        waitUntil("the category page", () -> shadowOf(web(wall.get())).getLastLoadedUrl() != null);
        return wall;
    }

    /**
     * A small PNG file, for a page's pictures.
     */
    public static File picture() throws IOException {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 ARGB bitmap compressed to PNG gives a small image file the SDK can
            // decode; the temporary file is left for the test.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The WebView of the page an activity of the SDK shows.
     */
    public static WebView web(Activity activity) {
        return activity.findViewById(R.id.web);
    }

    /**
     * Plays the page: calls a method of the JavaScript interface the SDK added to the WebView under
     * that name, as the page's script would (only @JavascriptInterface ones), then runs what it
     * posted.
     */
    public static Object js(WebView web, String name, String method, Object... args) {
        // Robolectric's shadow keeps each object passed to addJavascriptInterface under the name
        // it was added with.
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        assertNotNull("no interface " + name, bridge);
        // Walks up the class chain so annotated methods declared in a superclass are found too;
        // the first method whose name, annotation and argument types all fit is the one called.
        for (Class<?> c = bridge.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)
                        && fits(m.getParameterTypes(), args)) {
                    try {
                        // setAccessible lets the call reach methods of bridge classes that are not
                        // public.
                        m.setAccessible(true);
                        Object result = m.invoke(bridge, args);
                        shadowOf(Looper.getMainLooper()).idle();
                        return result;
                    } catch (ReflectiveOperationException e) {
                        // Wraps any reflective failure, including an exception thrown inside the
                        // bridge method, so the test fails with the cause attached.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method + " in " + name);
    }

    /**
     * wrap() turns a primitive parameter type into its box, so an int parameter accepts an Integer
     * argument such as the 0 in performClick(url, 0), and a boolean parameter accepts Boolean. A
     * null argument never fits, since isInstance(null) is false.
     */
    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (!MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays the WebView: the page at url has loaded.
     */
    public static void loaded(WebView web, String url) {
        // Started is called before finished, as on a device, so whatever the client sets up when a
        // load starts is there when it finishes.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the page's window.alert(message), the way evalJS results come back ("order|value").
     */
    public static void alert(WebView web, String message) {
        // The JsResult's receiver does nothing, so whatever the client does with the result has no
        // effect here.
        shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), message, new JsResult(r -> { }));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
