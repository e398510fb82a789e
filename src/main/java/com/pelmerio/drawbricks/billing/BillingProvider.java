/*
 * Holds one flag and one signed data and signature pair per product. Setters change each field on
 * its own, reset clears them all, and toJSONString reads them into one JSON text. Only products
 * flagged as bought appear in that text.
 */
package com.pelmerio.drawbricks.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the user has bought, as the billing service last reported it: for each product whether it
 * is bought, with the purchase's signed data and signature, which the community server checks on
 * uploads. Everything starts as not bought.
 */
public class BillingProvider {
    /**
     * volatile makes a value written on one thread visible to reads on another. A product's flag,
     * data and signature are still three separate writes.
     */
    private volatile boolean noAdsPurchased = false;
    private volatile boolean premiumPack1Purchased = false;
    private volatile boolean premiumPack2Purchased = false;
    private volatile String noAdsSignedData;
    /**
     * The signed data and signatures stay null until set. toJSONString writes null as "".
     */
    private volatile String noAdsSignature;
    private volatile String premiumPack1SignedData;
    private volatile String premiumPack1Signature;
    private volatile String premiumPack2SignedData;
    private volatile String premiumPack2Signature;

    public boolean isNoAdsPurchased() {
        return noAdsPurchased;
    }

    public void setNoAdsPurchased(boolean noAdsPurchased) {
        this.noAdsPurchased = noAdsPurchased;
    }

    public void setNoAdsSignedData(String noAdsSignedData) {
        this.noAdsSignedData = noAdsSignedData;
    }

    public void setNoAdsSignature(String noAdsSignature) {
        this.noAdsSignature = noAdsSignature;
    }

    public boolean isPremiumPack1Purchased() {
        return premiumPack1Purchased;
    }

    public void setPremiumPack1Purchased(boolean premiumPack1Purchased) {
        this.premiumPack1Purchased = premiumPack1Purchased;
    }

    public void setPremiumPack1SignedData(String premiumPack1SignedData) {
        this.premiumPack1SignedData = premiumPack1SignedData;
    }

    public void setPremiumPack1Signature(String premiumPack1Signature) {
        this.premiumPack1Signature = premiumPack1Signature;
    }

    public boolean isPremiumPack2Purchased() {
        return premiumPack2Purchased;
    }

    public void setPremiumPack2Purchased(boolean premiumPack2Purchased) {
        this.premiumPack2Purchased = premiumPack2Purchased;
    }

    public void setPremiumPack2SignedData(String premiumPack2SignedData) {
        this.premiumPack2SignedData = premiumPack2SignedData;
    }

    public void setPremiumPack2Signature(String premiumPack2Signature) {
        this.premiumPack2Signature = premiumPack2Signature;
    }

    /**
     * Marks everything as not bought.
     */
    public void reset() {
        noAdsPurchased = false;
        premiumPack1Purchased = false;
        premiumPack2Purchased = false;
        // Clearing the signed data as well as the flags means that after reset, toJSONString
        // returns "{}" even if setters run again without setting the data.
        noAdsSignedData = null;
        noAdsSignature = null;
        premiumPack1SignedData = null;
        premiumPack1Signature = null;
        premiumPack2SignedData = null;
        premiumPack2Signature = null;
    }

    /**
     * The bought products, keyed by product id, each with its signed "data" and "signature";
     * "{}" when nothing is bought.
     */
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Each call adds at most one key. If a JSONException is thrown, the object keeps only
            // the products put before it.
            put(jsonObject, BillingConstants.PRODUCT_NO_ADS, noAdsPurchased, noAdsSignedData, noAdsSignature);
            put(jsonObject, BillingConstants.PRODUCT_PREMIUM_PACK_1, premiumPack1Purchased, premiumPack1SignedData, premiumPack1Signature);
            put(jsonObject, BillingConstants.PRODUCT_PREMIUM_PACK_2, premiumPack2Purchased, premiumPack2SignedData, premiumPack2Signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private static void put(JSONObject jsonObject, String productId, boolean purchased, String signedData,
                            String signature) throws JSONException {
        // An unbought product gets no key, even when its signed data is set. For example, with
        // only pack 2 bought the text is {"premium_pack_2":{"data":...,"signature":...}}.
        if (!purchased) return;
        // A missing value becomes "", so every entry has both "data" and "signature".
        jsonObject.put(productId, new JSONObject()
                .put("data", signedData != null ? signedData : "")
                .put("signature", signature != null ? signature : ""));
    }
}
