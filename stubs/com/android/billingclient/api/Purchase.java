// Stand-in for Play Billing (not served here): answers unpaid. See BillingClient.
// A purchase is the store's signed JSON and its signature; Gson serialises these two fields.
package com.android.billingclient.api;

public class Purchase {
    private final String originalJson;
    private final String signature;

    /**
     * Keeps the JSON unparsed; Play Billing's constructor parses it and throws JSONException.
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
