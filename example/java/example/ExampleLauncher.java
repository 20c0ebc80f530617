package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.InAppBrowser;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AdServer;

/**
 * Hosts ExampleActivity under Robolectric against the stand-ins: starts the stand-in ad server,
 * points the SDK at it, builds the activity, starts each activity the SDK asks Android to start,
 * plays the user (closes the interstitial with the back key, clicks the native ad) and lets the
 * banner refresh. Run with: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    /**
     * Set by start() when the SDK starts InterstitialActivity. It stays null until then, so it is
     * only read after the interstitial has been shown.
     */
    private ActivityController<InterstitialActivity> interstitial = null;

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        // Set before the activity is built, because onCreate initializes the SDK.
        System.setProperty("bravotra.server", server.base());
        ExampleActivity.print("stand-in ad server at " + server.base());

        // setup() runs create, start and resume, so all three loads are under way when this
        // returns.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        runUntil("the SDK", BravotraSDK::isReady);
        ExampleActivity.print("SDK loaded and ready");

        runUntil("the banner", () -> activity.bannersShown == 1);
        runUntil("the interstitial", () -> activity.interstitialShown);
        ExampleActivity.print("pressing back on the interstitial");
        interstitial.get().onBackPressed();
        // Both the close callback and the activity's own finish must happen before moving on.
        runUntil("the interstitial's close", () -> activity.interstitialClosed && interstitial.get().isFinishing());

        runUntil("the native images", () -> activity.nativeImagesReady);
        ExampleActivity.print("clicking the native ad");
        activity.nativeView.performClick();
        runUntil("the native click", () -> activity.nativeClicked);

        // Each step advances the looper's clock by one second, up to 120. The count therefore
        // shows how much looper time the refresh took.
        int seconds = 0;
        while (activity.bannersShown == 1 && seconds < 120) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seconds++;
        }
        // If 120 s pass without a refresh, this wait fails after 20 s of real time.
        runUntil("the banner refresh", () -> activity.bannersShown == 2);
        ExampleActivity.print("banner refreshed " + seconds + " s after it was shown");

        for (AdServer.Hit hit : server.hits()) {
            ExampleActivity.print("ad server got " + hit.method + " " + hit.path);
        }
        server.stop();
    }

    /**
     * Runs the main looper while the SDK's background threads work, starting the activities the
     * SDK asks for, until done holds.
     */
    private void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // 20 s of real time per wait, apart from the looper's own clock.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Runs tasks that are due after moving the clock 10 ms on. The interstitial's 200 ms
            // delay therefore fires after about 20 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Robolectric only records the activities it is asked to start. They are taken off one
            // per round and built here.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                start(started);
            }
            // Gives the SDK's background threads time to run between rounds.
            Thread.sleep(2);
        }
    }

    private void start(Intent intent) {
        // Explicit intents name a class. ACTION_VIEW intents carry only an action and a data URI.
        String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
        if (InterstitialActivity.class.getName().equals(target)) {
            ExampleActivity.print("starting the interstitial's activity");
            interstitial = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        } else if (InAppBrowser.class.getName().equals(target)) {
            ExampleActivity.print("in-app browser opened on " + intent.getStringExtra("url"));
            Robolectric.buildActivity(InAppBrowser.class, intent).setup();
        } else {
            // Nothing is started for the phone's browser; the URI is only printed.
            ExampleActivity.print("the phone's browser asked to open " + intent.getData());
        }
    }
}
