package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.home;
import static com.melvatia.AppTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.PlayStoreBilling;
import com.melvatia.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Remove Ads / Enable WhatsApp in the drawer, and HomeActivity's check of the items owned. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** The Play Store as it is (unpaid), noting which items the app asks to buy. */
    static class AskedStore extends PlayStoreBilling {
        /**
         * Synchronized because waitFor polls this list while getBuyIntent may run on another
         * thread.
         */
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Recorded before delegating, so the list keeps call order; the unpaid test expects
            // textback_product_1 then textback_product_3.
            asked.add(sku);
            // The stub answers RESPONSE_CODE 4 with no buy intent, so no purchase screen can
            // start.
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    }

    /**
     * A Play Store account that owns both one-time items, listed under "inapp": no ads (textback_product_1) and
     * WhatsApp (textback_product_3).
     */
    static class PaidStore extends PlayStoreBilling {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The parent gives RESPONSE_CODE 0 with empty item, data and signature lists; only the
            // first two are filled below.
            Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Any type other than "inapp" keeps the empty answer.
            if (!"inapp".equals(type)) {
                return owned;
            }
            // This list and the data list are parallel: entry i of each describes the same item.
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
                    new ArrayList<>(Arrays.asList("textback_product_1", "textback_product_3")));
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                    "{\"productId\":\"textback_product_1\",\"purchaseToken\":\"t1\"}",
                    "{\"productId\":\"textback_product_3\",\"purchaseToken\":\"t3\"}")));
            return owned;
        }
    }

    /**
     * Runs before each test: both permission sets are granted and the user is signed in, so Home
     * starts without asking for anything first.
     */
    @Before
    public void signedIn() {
        shadowOf(app()).grantPermissions(AppTest.PERMISSIONS);
        shadowOf(app()).grantPermissions(AppTest.HOME_PERMISSIONS);
        AppTest.signedIn("u1", "+15551234567");
        AppTest.notificationAccess();
    }

    @Test
    public void unpaidStoreSellsNothingAndNothingIsUnlocked() throws Exception {
        AskedStore store = new AskedStore();
        // Installed before home() builds HomeActivity, so Home's billing calls reach this store.
        AppTest.playStore(store);
        HomeActivity home = home();
        assertEquals(View.GONE, home.findViewById(R.id.rl_whatsapp_switch).getVisibility());

        home.findViewById(R.id.rlRemoveAdd).performClick();
        home.findViewById(R.id.rlEnableWhatsApp).performClick();
        // Both calls may finish after the clicks return, so the test polls until two item names
        // are recorded.
        AppTest.waitFor(() -> store.asked.size() >= 2);
        assertEquals(Arrays.asList("textback_product_1", "textback_product_3"), store.asked);
        assertNull("no buy screen", shadowOf(home).getNextStartedActivity());
        assertFalse(prefs().getBoolean("IS_SUBSCRIBED", false));
        assertFalse(prefs().getBoolean("IS_WHATSAPP_SUBSCRIBED", false));
        // A refused purchase leaves Home open.
        assertFalse(home.isFinishing());
    }

    @Test
    public void ownedItemsRemoveAdsAndUnlockWhatsApp() throws Exception {
        AppTest.playStore(new PaidStore());
        home();
        // Home saves the flags after its purchase check, so the test polls until the WhatsApp flag
        // is true.
        AppTest.waitFor(() -> prefs().getBoolean("IS_WHATSAPP_SUBSCRIBED", false));
        assertTrue(prefs().getBoolean("IS_SUBSCRIBED", false));
        assertTrue(prefs().getBoolean("IS_WHATSAPP_SUBSCRIBED", false));
        // The next Home shows the WhatsApp switch.
        assertEquals(View.VISIBLE, home().findViewById(R.id.rl_whatsapp_switch).getVisibility());
    }
}
