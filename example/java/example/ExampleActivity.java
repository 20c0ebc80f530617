package example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravotra.android.BravotraSDK;

import java.util.Map;

/**
 * A short app screen that uses the SDK's public calls: it starts the SDK, passes consent and
 * targeting, adds a banner to its layout, shows an interstitial once it has loaded, and shows a
 * native ad with its images in a view that takes the ad's clicks. Each listener event is printed.
 */
public class ExampleActivity extends Activity {

    /**
     * Each ad type asks for its own inventory name, passed to its create call below.
     */
    static final String BANNER_INVENTORY = "banner-main";
    static final String INTERSTITIAL_INVENTORY = "interstitial-main";
    static final String NATIVE_INVENTORY = "native-main";

    LinearLayout layout;
    TextView nativeView;
    private BravotraSDK.MFXBanner banner;
    private BravotraSDK.MFXInterstitial interstitial;
    private BravotraSDK.MFXNative nativeAd;
    /**
     * These fields stay package-visible because ExampleLauncher polls them to tell when each step
     * has happened.
     */
    int bannersShown = 0;
    boolean interstitialShown = false;
    boolean interstitialClosed = false;
    boolean nativeImagesReady = false;
    boolean nativeClicked = false;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init comes first: an interstitial load before it fails with "Bravotra SDK not
        // initialized".
        BravotraSDK.init(getApplication());

        // Consent and targeting are set before any of the loads below.
        BravotraSDK.setGDPR(true);
        BravotraSDK.setDemoAge("34");
        BravotraSDK.setDemoGender("f");
        BravotraSDK.setDemoKeywords("coffee,news");
        BravotraSDK.setLatitude(52.37);
        BravotraSDK.setLongitude(4.89);

        // nativeView is added before the banner, so it stays the layout's first child and the
        // banner view follows it.
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nativeView = new TextView(this);
        layout.addView(nativeView);
        setContentView(layout);

        banner = BravotraSDK.createBanner(this, 320, 50, BANNER_INVENTORY, bannerListener);
        // The banner view joins the layout before it loads, so the shown ad is already on screen.
        BravotraSDK.addBannerViewTo(banner, layout);
        BravotraSDK.loadBanner(banner);

        interstitial = BravotraSDK.createInterstitial(this, INTERSTITIAL_INVENTORY, interstitialListener);
        BravotraSDK.loadInterstitial(interstitial);

        nativeAd = BravotraSDK.createNative(this, NATIVE_INVENTORY, nativeListener);
        BravotraSDK.setNativeAdIconImage(nativeAd, true, 64);
        BravotraSDK.setNativeAdMainImage(nativeAd, true, 600, 314);
        BravotraSDK.loadNative(nativeAd);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SDK resumes after the activity does and pauses before it does, so it works inside
        // the resumed span.
        BravotraSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        BravotraSDK.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each ad is released before the SDK's own onDestroy and before the activity goes.
        BravotraSDK.releaseBanner(banner);
        BravotraSDK.releaseInterstitial(interstitial);
        BravotraSDK.releaseNative(nativeAd);
        BravotraSDK.onDestroy(this);
        super.onDestroy();
    }

    private final BravotraSDK.MFXBannerListener bannerListener = new BravotraSDK.MFXBannerListener() {
        @Override
        public void onBannerLoadFailed(BravotraSDK.MFXBanner ad, String code) {
            print("banner failed: " + code);
        }

        @Override
        public void onBannerLoaded(BravotraSDK.MFXBanner ad) {
            print("banner loaded");
        }

        @Override
        public void onBannerShown(BravotraSDK.MFXBanner ad) {
            // ExampleLauncher waits for 1 here, then for 2 after the banner refreshes.
            bannersShown++;
            print("banner shown, " + layout.getChildCount() + " views in the layout");
        }

        @Override
        public void onBannerClosed(BravotraSDK.MFXBanner ad) {
            print("banner closed");
        }

        @Override
        public void onBannerFinished(BravotraSDK.MFXBanner ad) {
            print("banner finished");
        }

        @Override
        public void onBannerClicked(BravotraSDK.MFXBanner ad, String url) {
            print("banner clicked: " + url);
        }
    };

    private final BravotraSDK.MFXInterstitialListener interstitialListener = new BravotraSDK.MFXInterstitialListener() {
        @Override
        public void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial ad, String code) {
            print("interstitial failed: " + code);
        }

        @Override
        public void onInterstitialLoaded(BravotraSDK.MFXInterstitial ad) {
            print("interstitial loaded, showing it");
            // Showing right away hands the response to the controller, whose setHTML starts
            // InterstitialActivity.
            BravotraSDK.showInterstitial(ad);
        }

        @Override
        public void onInterstitialShown(BravotraSDK.MFXInterstitial ad) {
            interstitialShown = true;
            print("interstitial shown");
        }

        @Override
        public void onInterstitialClosed(BravotraSDK.MFXInterstitial ad) {
            interstitialClosed = true;
            print("interstitial closed");
        }

        @Override
        public void onInterstitialFinished(BravotraSDK.MFXInterstitial ad) {
            print("interstitial finished");
        }

        @Override
        public void onInterstitialClicked(BravotraSDK.MFXInterstitial ad, String url) {
            print("interstitial clicked: " + url);
        }
    };

    private final BravotraSDK.MFXNativeListener nativeListener = new BravotraSDK.MFXNativeListener() {
        @Override
        public void onNativeLoaded(BravotraSDK.MFXNative ad) {
            Map<String, String> texts = BravotraSDK.getNativeTexts(ad);
            // Map.get gives null for a text the ad lacks, which prints as "null".
            print("native loaded: " + texts.get("title") + " / " + texts.get("desc") + " / " + texts.get("ctatext"));
            print("native link: " + BravotraSDK.getNativeLink(ad));
            nativeView.setText(texts.get("title"));
            // Images are asked for only once the texts are in; onNativeImagesReady follows.
            BravotraSDK.loadNativeImages(ad);
        }

        @Override
        public void onNativeImagesReady(BravotraSDK.MFXNative ad) {
            for (Map.Entry<String, Bitmap> image : BravotraSDK.getNativeImageBitmaps(ad).entrySet()) {
                print("native image " + image.getKey() + ": " + image.getValue().getWidth() + "x" + image.getValue().getHeight());
            }
            nativeImagesReady = true;
            // From here taps on nativeView count as ad clicks. ExampleLauncher clicks only after
            // nativeImagesReady is set.
            BravotraSDK.registerNativeForInteraction(ExampleActivity.this, ad, nativeView);
        }

        @Override
        public void onNativeLoadFailed(BravotraSDK.MFXNative ad, String code) {
            print("native failed: " + code);
        }

        @Override
        public void onNativeClicked(BravotraSDK.MFXNative ad) {
            nativeClicked = true;
            print("native clicked");
        }
    };
}
