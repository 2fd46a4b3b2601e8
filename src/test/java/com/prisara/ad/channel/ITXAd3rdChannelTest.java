/*
 * Robolectric tests of the third-party ad channel: init, the page bridge and the splash. initAds
 * runs ad appInit and then the channel's init through reflection, passing the game WebView and a
 * listener that marks init finished. The tests check that init loads the ad config into
 * BGCfgManager, registers the JS interface on the page and still finishes when storage permission
 * is refused. PageView records each script the SDK runs in the page, so the order of reward video
 * events can be checked. The splash tests count the decor view's children to see the holder added
 * and removed around each outcome.
 */
package com.prisara.ad.channel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bg.h5.BGH5JsInterface;
import com.bg.h5.BGH5WebHelper;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.prisara.ad.ITXAdUnionSDK;
import com.prisara.ad.channel.util.BGCfgManager;
import com.prisara.ad.channel.util.BGMiJsInterface;
import com.prisara.ad.common.ITXAdChannelManager;
import com.prisara.union.ITXUnionSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlatformServer;
import standin.StandInRunner;
import standin.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class ITXAd3rdChannelTest {
    /**
     * The permission init checks; tests grant or deny it on the shadow application.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The game page: records the script the SDK runs in it. */
    public static class PageView extends WebView {
        /**
         * Copy-on-write, since events may be posted from other threads while the test reads the
         * list.
         */
        public final List<String> scripts = new CopyOnWriteArrayList<>();
        /**
         * Tracks the last pauseTimers or resumeTimers call.
         */
        public boolean timersPaused;

        public PageView(Context context) {
            super(context);
        }

        /**
         * Not passed to WebView, so scripts are only recorded, in call order.
         */
        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
        }

        @Override
        public void pauseTimers() {
            timersPaused = true;
        }

        @Override
        public void resumeTimers() {
            timersPaused = false;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BGSession.setMainActivity(activity);
    }

    /** What BGH5GameActivity does once the union init finishes: ad appInit, then ITXAd3rdChannel.init by reflection. */
    public static void initAds(Activity activity, WebView webView, BGSDKListener listener) throws Exception {
        // appInit must come first; init runs on the channel that ITXAdChannelManager holds after
        // it.
        ITXAdUnionSDK.appInit(activity.getApplication());
        // The channel class is loaded by name and its init called by reflection, as the game
        // activity does.
        Class<?> name = Class.forName("com.prisara.ad.channel.ITXAd3rdChannel");
        name.getMethod("init", Activity.class, WebView.class, BGSDKListener.class)
                .invoke(ITXAdChannelManager.getInstance().Channel(), activity, webView, listener);
    }

    @Test
    public void initStartsTheAdSdkLoadsTheConfigAndGivesThePageTheBridge() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        PlatformServer.get().clearRequests();
        // Cleared so the rewardCfg and banner_refresh keys found later come from this init.
        BGCfgManager.getInstance().getCfg().clear();
        WebView page = new WebView(activity);
        boolean[] finished = {false};

        initAds(activity, page, (map, code) -> finished[0] = true);

        // Init is done only when the listener has fired and the reward config is loaded.
        TestSupport.waitFor(() -> finished[0] && BGCfgManager.getInstance().getCfg().containsKey("rewardCfg"));
        assertTrue(shadowOf(page).getJavascriptInterface(BGMiJsInterface.INTERFACE_NAME) instanceof BGMiJsInterface);
        // Exactly one adTypeConfig request is made.
        assertEquals(1, PlatformServer.get().requests("/v2/info/adTypeConfig").size());
        assertEquals("30", BGCfgManager.getInstance().getCfg().get("banner_refresh"));
    }

    @Test
    public void initFinishesWhenStoragePermissionIsRefused() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        boolean[] finished = {false};

        initAds(activity, new WebView(activity), (map, code) -> finished[0] = true);
        TestSupport.idle();
        // With storage denied, init asks for the permission and waits instead of finishing.
        assertFalse(finished[0]);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Init finishes after the permission result comes back for request code 1180, even when it
        // is denied.
        ITXUnionSDK.onRequestPermissionsResult(activity, 1180, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.waitFor(() -> finished[0]);
    }

    @Test
    public void pageTestAndroidPlaysTheRewardVideoAndReportsEachEvent() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        PageView page = new PageView(activity);
        // Gives the page the SDK's web settings and its JS interface, which the test then calls
        // like page script would.
        BGH5WebHelper.setUpWebConfig(page);
        boolean[] finished = {false};
        initAds(activity, page, (map, code) -> finished[0] = true);
        TestSupport.waitFor(() -> finished[0]);

        ((BGH5JsInterface) shadowOf(page).getJavascriptInterface(BGH5JsInterface.INTERFACE_NAME)).testAndroid("onAd");

        TestSupport.waitFor(() -> page.scripts.contains("javascript:onAd(100002)"));
        // The page gets these four calls in this order.
        assertEquals(List.of("javascript:onAd(100001)", "javascript:onAd(100006)", "javascript:onAd(100007)",
                "javascript:onAd(100002)"), page.scripts);
    }

    @Test
    public void splashWaitsForTheAdInitAndGoesWhenItCloses() {
        // A new channel, so no ad init from other tests carries over.
        ITXAd3rdChannel channel = new ITXAd3rdChannel();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int before = decor.getChildCount();
        List<Integer> events = new ArrayList<>();

        channel.appInit(app);
        channel.doSplash(activity, (type, msg) -> events.add(type));
        // Nothing is added before the clock moves.
        assertEquals(before, decor.getChildCount());

        // After 200 ms the splash shows and reports 100001.
        TestSupport.idleFor(200);
        TestSupport.waitFor(() -> events.contains(100001));
        // the holder and the ad in it cover the window
        assertEquals(before + 2, decor.getChildCount());

        // Three more seconds end the splash: 100002 follows and both added views are gone.
        TestSupport.idleFor(3000);
        assertEquals(List.of(100001, 100002), events);
        assertEquals(before, decor.getChildCount());
    }

    @Test
    public void splashLoadErrorReports100004AndTakesTheHolderAway() {
        // Replacing SPLASH_POS_ID in the app meta-data makes the splash load fail.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("SPLASH_POS_ID", "");
        ITXAd3rdChannel channel = new ITXAd3rdChannel();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int before = decor.getChildCount();
        List<Integer> events = new ArrayList<>();

        channel.appInit(app);
        channel.doSplash(activity, (type, msg) -> events.add(type));
        TestSupport.idleFor(200);
        TestSupport.waitFor(() -> !events.isEmpty());

        // Only 100004 is reported, and the holder is removed again.
        assertEquals(List.of(100004), events);
        assertEquals(before, decor.getChildCount());
    }

    @Test
    public void splashWithoutAdInitClosesAfterFiveTries() {
        ITXAd3rdChannel channel = new ITXAd3rdChannel();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int before = decor.getChildCount();
        List<Integer> events = new ArrayList<>();

        channel.doSplash(activity, (type, msg) -> events.add(type));
        // Without appInit the splash retries every 200 ms; four steps give no event yet.
        for (int i = 0; i < 4; i++) {
            TestSupport.idleFor(200);
        }
        assertTrue(events.isEmpty());
        // The fifth 200 ms step gives up.
        TestSupport.idleFor(200);

        // It reports 100002 and leaves the window as it was.
        assertEquals(List.of(100002), events);
        assertEquals(before, decor.getChildCount());
    }
}
