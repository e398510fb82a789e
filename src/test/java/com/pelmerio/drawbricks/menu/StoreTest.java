/*
 * Robolectric tests of the store dialog opened from the main menu. Its list must match
 * BillingConstants.productIds in order, and each row must show the price billing returned. A buy
 * from the list leaves pack 1 unbought, its first piece out of the piece menu and building sharing
 * hidden. A purchase set beforehand through TestPurchases instead unlocks all three, and the
 * bought row shows the purchased label.
 */
package com.pelmerio.drawbricks.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;
import com.android.billingclient.api.ProductDetails;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.contentdialog.StoreDialog;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The store (job 34) with the billing stand-in: nothing can be bought, and what the packs unlock
 * stays locked until a product is bought (which only a test can do here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class StoreTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.finish();
        // TestPurchases is set through a static call, so the pack 1 purchase is reset here to keep
        // it from reaching the next test.
        TestPurchases.setPurchased(BillingConstants.PRODUCT_PREMIUM_PACK_1, false);
    }

    private void openStore() {
        host.click("BTMenu");
        host.click("MIStore");
        // The store is a dialog, so the latest dialog shown must be a StoreDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof StoreDialog);
    }

    private String price(int position) {
        ListView list = (ListView) host.view("ListView");
        // Builds the row at that position from the adapter, with no view to reuse, and reads the
        // price label a user would see.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.TVPrice)).getText().toString();
    }

    /**
     * The price that billing gave for the product at position.
     */
    private String offeredPrice(int position) {
        ProductDetails details = (ProductDetails) ((ListView) host.view("ListView")).getItemAtPosition(position);
        return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    /**
     * Opens the piece menu and checks every grid item for the id, skipping null items. It then
     * closes the menu with back so the next step starts from the main view.
     */
    private boolean pieceMenuLists(int pieceId) {
        host.click("IVPiece");
        GridView grid = (GridView) host.view("GVPieces");
        boolean listed = false;
        for (int i = 0; i < grid.getCount(); i++) {
            Piece piece = (Piece) grid.getItemAtPosition(i);
            listed |= piece != null && piece.getId() == pieceId;
        }
        host.back();
        return listed;
    }

    private boolean sharingOffered() {
        host.click("BTMenu");
        // Opens the main menu only to read whether the share item is visible, then backs out.
        boolean shown = host.view("MIShareBuilding").getVisibility() == View.VISIBLE;
        host.back();
        return shown;
    }

    @Test
    public void theStoreListsTheProductsWithPricesAndABuyEndsNotBought() {
        openStore();
        ListView list = (ListView) host.view("ListView");
        assertEquals(BillingConstants.productIds.size(), list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(BillingConstants.productIds.get(i), ((ProductDetails) list.getItemAtPosition(i)).getProductId());
            assertEquals(offeredPrice(i), price(i));
        }

        // Tapping position 1 starts a buy; with no purchase set, the store closes, nothing is
        // granted and no thank-you toast shows.
        host.item("ListView", 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.billingProvider.isPremiumPack1Purchased());
        assertNotEquals(activity.getString(R.string.thank_you_for_your_purchase), ShadowToast.getTextOfLatestToast());
        // The pack's pieces stay out of the piece menu and sharing stays hidden.
        assertFalse(pieceMenuLists(BillingConstants.premiumPack1Ids.get(0)));
        assertFalse(sharingOffered());
        // Reopened, the row still shows its offered price rather than the purchased label.
        openStore();
        assertEquals(offeredPrice(1), price(1));
    }

    @Test
    public void aProductBoughtElsewhereUnlocksItsPiecesAndSharing() {
        // Set before the tap so that the buy at position 1 finds the product already owned.
        TestPurchases.setPurchased(BillingConstants.PRODUCT_PREMIUM_PACK_1, true);
        openStore();
        host.item("ListView", 1);

        assertTrue(activity.billingProvider.isPremiumPack1Purchased());
        // Only pack 1 was set, so pack 2 stays locked.
        assertFalse(activity.billingProvider.isPremiumPack2Purchased());
        assertTrue(pieceMenuLists(BillingConstants.premiumPack1Ids.get(0)));
        assertTrue(sharingOffered());
        openStore();
        // The bought row shows the purchased label, while position 2 keeps its offered price.
        assertEquals(activity.getString(R.string.purchased), price(1));
        assertEquals(offeredPrice(2), price(2));
    }
}
