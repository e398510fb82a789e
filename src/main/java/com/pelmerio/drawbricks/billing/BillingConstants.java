package com.pelmerio.drawbricks.billing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The in-app products of the store and what the premium packs unlock.
 */
public abstract class BillingConstants {
    public static final String PRODUCT_NO_ADS = "no_ads";
    public static final String PRODUCT_PREMIUM_PACK_1 = "premium_pack_1";
    public static final String PRODUCT_PREMIUM_PACK_2 = "premium_pack_2";

    /**
     * The one-time products the store lists, in this order.
     */
    public static final List<String> productIds = Collections.unmodifiableList(Arrays.asList(
            PRODUCT_NO_ADS, PRODUCT_PREMIUM_PACK_1, PRODUCT_PREMIUM_PACK_2));

    /**
     * Ids in R.raw.pieces of the pieces premium pack 1 unlocks: the rock crystal and the wind
     * turbine.
     */
    public static final List<Integer> premiumPack1Ids = Collections.unmodifiableList(Arrays.asList(124, 127));

    /**
     * Ids in R.raw.pieces of the pieces premium pack 2 unlocks: the tall trees and the cactus.
     */
    public static final List<Integer> premiumPack2Ids = Collections.unmodifiableList(Arrays.asList(6043, 7136, 7741));
}
