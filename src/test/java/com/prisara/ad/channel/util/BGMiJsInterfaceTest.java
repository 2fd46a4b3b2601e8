/*
 * Robolectric tests that drive the BGMiJsInterface registered on the ad channel's page view. They
 * call its methods the way page JavaScript would, then check three things: the ad views on the
 * activity window, found by their text through adView; the page's recorded scripts and timer
 * state; and the ad actions that AdRoutes recorded, read through reported. setUp runs the ad init
 * against the page and waits for a filled config before it fetches the interface. reloadConfig
 * changes one entry's priority and reloads the config, so a test can pick which ad wins before it
 * calls the interface.
 */
package com.prisara.ad.channel.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.prisara.ad.channel.ITXAd3rdChannel;
import com.prisara.ad.channel.ITXAd3rdChannelTest;
import com.prisara.ad.common.ITXAdChannelManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AdRoutes;
import standin.StandInRunner;
import standin.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGMiJsInterfaceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * PageView records the scripts the page was asked to load in scripts and whether its timers
     * are paused in timersPaused; the tests read both.
     */
    private ITXAd3rdChannelTest.PageView page;
    private BGMiJsInterface js;

    @Before
    public void setUp() throws Exception {
        // Clearing priorities and recorded actions stops a reloadConfig or report from an earlier
        // test leaking into this one.
        AdRoutes.resetConfig();
        AdRoutes.clearActions();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // adView searches this same activity's window, so the session's main activity must be the
        // one built here.
        BGSession.setMainActivity(activity);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = new ITXAd3rdChannelTest.PageView(activity);
        // A one-element array gives the lambda a slot it can set, because a captured local must be
        // effectively final.
        boolean[] finished = {false};
        // Emptying the config first means the wait below can only pass on a config loaded by this
        // init, not one left from before.
        BGCfgManager.getInstance().getCfg().clear();
        ITXAd3rdChannelTest.initAds(activity, page, (map, code) -> finished[0] = true);
        TestSupport.waitFor(() -> finished[0] && !BGCfgManager.getInstance().getCfg().isEmpty());
        // The object is looked up under INTERFACE_NAME on the page and cast, so the tests call
        // exactly what the page's JavaScript would reach.
        js = (BGMiJsInterface) shadowOf(page).getJavascriptInterface(BGMiJsInterface.INTERFACE_NAME);
    }

    /**
     * Walks config group, then key, then "priority"; it returns "" when the group or key is
     * absent, so reloadConfig's wait fails until the reload lands.
     */
    @SuppressWarnings("unchecked")
    private static String priority(String cfg, String key) {
        Map<String, Map<String, String>> group = (Map<String, Map<String, String>>) BGCfgManager.getInstance().getCfg().get(cfg);
        return group == null || group.get(key) == null ? "" : group.get(key).get("priority");
    }

    /**
     * The priority is changed through AdRoutes first, then the local config is cleared and
     * reloaded, so the wait passes only once the reloaded value (for example "0" for
     * rewardCfg/template5) is read.
     */
    private void reloadConfig(String cfg, String key, String priority) {
        AdRoutes.setPriority(cfg, key, priority);
        BGCfgManager.getInstance().getCfg().clear();
        BGCfgManager.getInstance().initAdConfig();
        TestSupport.waitFor(() -> priority.equals(priority(cfg, key)));
    }

    /**
     * True when any recorded action matches all three fields; order and duplicates don't matter.
     */
    private static boolean reported(String event, String adType, String place) {
        for (Map<String, String> a : AdRoutes.actions()) {
            if (event.equals(a.get("event")) && adType.equals(a.get("ad_type")) && place.equals(a.get("ad_place"))) {
                return true;
            }
        }
        return false;
    }

    /** The stand-in's ad view with this text on the activity's window, or null. */
    private TextView adView(String text) {
        // The list doubles as a breadth-first queue; the index loop is used because children are
        // appended while it runs, which a for-each loop would reject.
        List<View> all = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return (TextView) v;
            }
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                    all.add(((ViewGroup) v).getChildAt(c));
                }
            }
        }
        return null;
    }

    /** The RelativeLayout rule that places the ad's container in its holder. */
    private static int rule(TextView ad, int verb) {
        // The rule is read from the container (the ad's parent), not the ad itself;
        // getRules()[verb] is RelativeLayout.TRUE when the rule is set without an anchor and 0
        // when unset.
        return ((RelativeLayout.LayoutParams) ((View) ad.getParent()).getLayoutParams()).getRules()[verb];
    }

    @Test
    public void rewardVideoPlaysTheTopPriorityAdAndCallsThePageWithTheReward() {
        js.showRewardAdVideo("onReward");

        // With the default config the reward ends by the page running onReward with 100007.
        TestSupport.waitFor(() -> page.scripts.contains("javascript:onReward(100007)"));
        TestSupport.waitFor(() -> reported("ad_suc", "reward", "rewardCfg"));
    }

    @Test
    public void rewardTemplatePausesThePageWhileItShows() {
        // Priority "0" makes template5 the chosen reward ad for this test.
        reloadConfig("rewardCfg", "template5", "0");

        js.showRewardAdVideo("onReward");

        TestSupport.waitFor(() -> adView("MiMo template template_pos_5") != null && page.timersPaused);
        // While the template is up, the reward callback has not been sent to the page.
        assertTrue(page.scripts.isEmpty());
        TestSupport.waitFor(() -> reported("ad_suc", "template5", "rewardCfg"));
        // After 5 s of idle time the template has ended: timers resume and exactly one reward
        // script has run.
        TestSupport.idleFor(5000);
        assertFalse(page.timersPaused);
        assertEquals(List.of("javascript:onReward(100007)"), page.scripts);
    }

    @Test
    public void bannerShowsAtTheBottomAndALoadErrorReports100004() {
        js.showBanner();

        TestSupport.waitFor(() -> adView("MiMo banner") != null && adView("MiMo template template_pos_3") != null);
        assertEquals(RelativeLayout.TRUE, rule(adView("MiMo banner"), RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(RelativeLayout.TRUE, rule(adView("MiMo template template_pos_2"), RelativeLayout.ALIGN_PARENT_BOTTOM));
        TestSupport.waitFor(() -> reported("ad_suc", "banner", "bannerCfg")
                && reported("ad_suc", "template2", "bannerCfg") && reported("ad_suc", "template3", "bannerCfg"));

        // the banner slot loses its id: the next refresh (banner_refresh 30 s) fails to load
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BANNER_POS_ID", "");
        // 30 s of idle time reaches the next banner refresh, which now fails and removes the
        // banner view.
        TestSupport.idleFor(30000);
        TestSupport.waitFor(() -> reported("ad_fail", "banner", "bannerCfg"));
        assertNull(adView("MiMo banner"));

        List<Integer> events = new ArrayList<>();
        ((ITXAd3rdChannel) ITXAdChannelManager.getInstance().Channel()).doChBanner(activity, (type, msg) -> events.add(type));
        TestSupport.waitFor(() -> events.contains(100004));
    }

    @Test
    public void topBannerShowsAtTheTop() {
        js.showTopBanner();

        TestSupport.waitFor(() -> adView("MiMo banner") != null && adView("MiMo template template_pos_3") != null);
        assertEquals(RelativeLayout.TRUE, rule(adView("MiMo banner"), RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(RelativeLayout.TRUE, rule(adView("MiMo template template_pos_3"), RelativeLayout.ALIGN_PARENT_TOP));
        TestSupport.waitFor(() -> reported("ad_suc", "banner", "bannerCfg") && reported("ad_suc", "template3", "bannerCfg"));
    }

    @Test
    public void repeatedBannerCallsKeepOneRefreshLoopEach() throws Exception {
        // the page asks again, as after a reload: each position still refreshes once per banner_refresh (30 s)
        js.showBanner();
        js.showTopBanner();
        TestSupport.idle();
        js.showBanner();
        js.showTopBanner();
        TestSupport.waitFor(() -> bannersShown() == 4);

        TestSupport.idleFor(30000);
        // The >= check lets the wait end even if extra shows occur; the sleep then gives a late
        // show time to land before the exact count of 6 (4 at start, plus one refresh per
        // position) is checked.
        TestSupport.waitFor(() -> bannersShown() >= 6);
        Thread.sleep(500);
        assertEquals(6, bannersShown());
    }

    /**
     * Counts banner successes at any place, so top and bottom banners are summed.
     */
    private static int bannersShown() {
        int n = 0;
        for (Map<String, String> a : AdRoutes.actions()) {
            if ("ad_suc".equals(a.get("event")) && "banner".equals(a.get("ad_type"))) n++;
        }
        return n;
    }

    @Test
    public void interstitialShowsThenWaitsOutItsRefreshTime() {
        // Emptying the stored close time lets the first call show; a new value appears once that
        // ad has closed.
        BGSPHelper.saveCustom("inter_close_time", "");

        js.showInterAdVideo();
        TestSupport.waitFor(() -> BGSPHelper.loadCustom("inter_close_time").length() > 0);
        String closed = BGSPHelper.loadCustom("inter_close_time");

        // Even with template4 promoted, a second call right after shows nothing and leaves the
        // close time as it was.
        reloadConfig("interCfg", "template4", "0");
        js.showInterAdVideo();
        TestSupport.idle();
        assertNull(adView("MiMo template template_pos_4"));
        assertEquals(closed, BGSPHelper.loadCustom("inter_close_time"));
    }

    @Test
    public void templatesOneToTenShowInTheirContainers() {
        for (int i = 1; i <= 10; i++) {
            js.showTemplate(i);
        }

        TestSupport.waitFor(() -> adView("MiMo template template_pos_10") != null && page.timersPaused);
        for (int i = 1; i <= 10; i++) {
            TextView ad = adView("MiMo template template_pos_" + i);
            assertNotNull("template " + i, ad);
            // Templates 2 and 3 sit at the bottom; every other code from 1 to 10 is centred
            // vertically.
            int verb = i == 2 || i == 3 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_VERTICAL;
            assertEquals("template " + i, RelativeLayout.TRUE, rule(ad, verb));
        }
        TestSupport.waitFor(() -> {
            for (int i = 1; i <= 10; i++) {
                // Template calls report the place "unknown".
                if (!reported("ad_suc", "template" + i, "unknown")) return false;
            }
            return true;
        });
        // a code with no layout entry gets a holder, centred only horizontally, and then has no ad id
        js.showTemplate(11);
        TestSupport.idle();
        // The holder is tagged with the code as a string, here "11".
        ViewGroup holder = activity.getWindow().getDecorView().findViewWithTag("11");
        int[] rules = ((RelativeLayout.LayoutParams) holder.getChildAt(0).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(0, rules[RelativeLayout.CENTER_VERTICAL]);
    }
}
