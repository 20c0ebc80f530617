/*
 * Base for the SDK's Robolectric tests. Before each test it clears the SDK's static singletons and
 * maps by reflection, starts the test ad server, passes its base URL through the bravotra.server
 * property and sets an advertising id. After each test it stops the networking queue and the
 * server and clears everything again. The main looper runs only when pumped, so asynchronous SDK
 * work is driven through pumpUntil, settle and advance. evaluateInController reads state back from
 * the controller script, and initSdk starts the SDK and waits until it is ready.
 */
package com.bravotra.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.bravotra.android.Ads.InterstitialCommunication;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.Networking;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.javascriptengine.proxies.ProxyFactory;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.services.BravoTraLocationService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/**
 * Runs each test against a fresh stand-in ad server, with the SDK's singletons reset: Robolectric
 * keeps static state from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected AdServer server;
    protected Application app;
    /**
     * This is the process-wide handler as it was before the test, put back afterwards so that a
     * handler set during a test does not carry over.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void startServer() throws Exception {
        // This is captured before resetSdk and before the SDK starts, so it is the handler from
        // outside the SDK.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Resetting here as well as after covers static state left by tests in the same JVM that
        // do not extend this class.
        resetSdk();
        server = AdServer.start();
        // The property carries the server's base URL and is set before any test can call initSdk.
        System.setProperty("bravotra.server", server.base());
        app = RuntimeEnvironment.getApplication();
        // Every test starts with this advertising id and the limit flag false; AdvertisingIdTest
        // sets its own.
        AdvertisingIdClient.setAdvertisingId("test-ad-id", false);
    }

    @After
    public void stopServer() throws Exception {
        // Networking exists only if the test started the SDK, hence the null check before its
        // request queue is stopped.
        Networking networking = (Networking) getStatic(Networking.class, "instance");
        if (networking != null) {
            networking.getRequestQueue().stop();
        }
        server.stop();
        System.clearProperty("bravotra.server");
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        resetSdk();
    }

    /**
     * Each field is found by its exact name, so renaming one in the SDK makes getDeclaredField
     * throw NoSuchFieldException in every test.
     */
    private static void resetSdk() throws Exception {
        for (String field : new String[] {"instance", "mAppContext", "mControllerJSScript", "mControllerEngine"}) {
            setStatic(BravotraSDK.class, field, null);
        }
        setStatic(ControllerEngine.class, "instance", null);
        setStatic(ControllerEngine.class, "sdkMutex", null);
        // The ad maps are cleared in place rather than replaced, so each must already be non-null;
        // a null map throws NullPointerException here.
        for (String map : new String[] {"mBannersMap", "mIntersMap", "mInterActsMap", "mNativesMap"}) {
            ((Map<?, ?>) getStatic(ControllerEngine.class, map)).clear();
        }
        for (String field : new String[] {"instance", "mConfigPollingCounter", "mPubsPollingCounter"}) {
            setStatic(MFXConfiguration.class, field, null);
        }
        setStatic(Networking.class, "instance", null);
        setStatic(MFXStorage.class, "instance", null);
        setStatic(BravotraSettings.class, "instance", null);
        setStatic(BravotraSettings.class, "O_ANDADVID", null);
        // DO_NOT_TRACK goes back to true while O_ANDADVID goes to null, so each test starts with
        // no advertising id known.
        setStatic(BravotraSettings.class, "DO_NOT_TRACK", true);
        setStatic(ReportsQueueManager.class, "singleton", null);
        setStatic(InterstitialCommunication.class, "mInstance", null);
        setStatic(InterstitialCommunication.class, "internal_listener", null);
        setStatic(BravoTraReport.class, "sRegistered", false);
        setStatic(ProxyFactory.class, "sharedProxy", null);
        setStatic(ProxyFactory.class, "sharedOurProxy", null);
        setStatic(BravoTraLocationService.class, "instance", null);
    }

    /**
     * Reads a static field by its declared name, private or not, but only among the fields
     * declared on cls itself, not inherited ones.
     */
    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Boxed values such as true or false are unboxed by Field.set when the target field is
     * primitive.
     */
    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Walks up the class chain because getDeclaredField sees only one class; a field declared on
     * the parent of target's class is found on the second pass. When even Object lacks it, that
     * last NoSuchFieldException is rethrown.
     */
    protected static Object getField(Object target, String name) throws Exception {
        Class<?> cls = target.getClass();
        while (true) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
                if (cls == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Runs the main looper, its clock moving 10 ms a turn, while the SDK's background threads
     * work, until done holds; fails after 20 seconds.
     */
    protected static void pumpUntil(String what, BooleanSupplier done) {
        // The 20-second limit is wall-clock time, while each turn moves the looper clock 10 ms for
        // a sleep of about 2 ms, so delayed main-looper tasks fall due faster than in real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The short sleep lets the SDK's background threads, which run in real time, make
                // progress between looper turns.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets what the SDK started finish: half a second of pumping.
     */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition ignores the SDK and only ends the pumping after 500 ms of real time; in
        // that time the looper clock moves on by up to about 2.5 seconds.
        pumpUntil("nothing", () -> System.currentTimeMillis() > end);
    }

    /**
     * Moves the main looper's clock on by the given time, running what falls due.
     */
    protected static void advance(Duration time) {
        // Unlike pumpUntil, this moves the clock at once and does not wait for background threads,
        // so callers pump afterwards for any network answers.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * The JSON value of a script run in the controller's page.
     */
    protected static String evaluateInController(String script) {
        final AtomicReference<String> result = new AtomicReference<>();
        // ControllerEngine must already exist, so the SDK has to be started first; the answer
        // comes asynchronously, so it is pumped for.
        ControllerEngine.getInstance().evaluate(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                result.set(value);
            }
        });
        pumpUntil("the controller's answer", () -> result.get() != null);
        return result.get();
    }

    /**
     * Starts the SDK from the application, as an app does, and waits until it is ready.
     */
    protected void initSdk() {
        BravotraSDK.init(app);
        pumpUntil("the SDK to be ready", BravotraSDK::isReady);
    }
}
