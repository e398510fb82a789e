package com.pelmerio.drawbricks.community;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.TestPurchases;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.InterstitialAdManager;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the purchases open and what decides the ads (jobs 66, 67): the billing stand-in answers
 * that nothing is bought unless a test marks a product bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class PurchaseGatesTest {
    private final AppHost host = new AppHost();
    private final int[] adsClosed = {0};

    @After
    public void tearDown() {
        host.finish();
        TestPurchases.setPurchased("no_ads", false);
        TestPurchases.setPurchased("premium_pack_2", false);
    }

    private int visibility(String id) {
        return host.view(id).getVisibility();
    }

    /**
     * The buildings screen: its tab bar (the community tab) and its banner.
     */
    private void assertBuildingsScreen(int tabBar, int banner) {
        host.click("BTBuildings");
        BaseActivity buildings = (BaseActivity) host.front();
        host.frameUntil(() -> !buildings.simplePreloaderDialog.isShowing());
        assertEquals(tabBar, visibility("LLTabBar"));
        assertEquals(banner, visibility("LLAdContainer"));
        host.click("BTBack");
    }

    /**
     * The main menu: its share entry and its banner.
     */
    private void assertMainMenu(int share, int banner) {
        host.click("BTMenu");
        assertEquals(share, visibility("MIShareBuilding"));
        assertEquals(banner, visibility("LLAdContainer"));
        host.back();
    }

    private void showInterstitial(InterstitialAdManager ads, String prefix, int target) {
        ads.show(prefix, target, completed -> adsClosed[0]++);
    }

    @Test
    public void withNothingBoughtTheCommunityStaysHiddenAndEachInterstitialTurnCounts() {
        MainActivity activity = host.start();
        assertBuildingsScreen(View.GONE, View.VISIBLE);
        assertMainMenu(View.GONE, View.VISIBLE);

        // No ad ever loads, so every turn is counted per prefix and the app goes on at once.
        InterstitialAdManager ads = activity.getInterstitialAdManager();
        for (int i = 0; i < 5; i++) {
            showInterstitial(ads, "minigame", 4);
        }
        showInterstitial(ads, "vehicle_creator", 4);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(5, preferences.getInt("minigame_ad_show_count", 0));
        assertEquals(1, preferences.getInt("vehicle_creator_ad_show_count", 0));
        assertEquals(6, adsClosed[0]);
    }

    @Test
    public void anyPurchaseOpensTheCommunityAndOnlyNoAdsStopsTheAdsAndOpensSharing() {
        TestPurchases.setPurchased("premium_pack_2", true);
        MainActivity activity = host.start();
        assertBuildingsScreen(View.VISIBLE, View.GONE);
        assertMainMenu(View.GONE, View.VISIBLE);

        // Bought later: the editor learns it when it comes to the front again.
        TestPurchases.setPurchased("no_ads", true);
        assertBuildingsScreen(View.VISIBLE, View.GONE);
        assertMainMenu(View.VISIBLE, View.GONE);
        showInterstitial(activity.getInterstitialAdManager(), "building", 3);
        assertEquals(1, adsClosed[0]);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("building_ad_show_count", 0));
    }
}
