// Stand-in for Play Billing (the old int-response API; the store is not served here): answers
// unpaid. Setup finishes OK, the purchase history is empty and a launched billing flow ends
// USER_CANCELED with no purchases. Every answer arrives on the main thread, as the store's do.
// Only a test's own call to addTestPurchase(..) gives it a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /**
     * Only three of Play Billing's response codes exist here, with the library's values.
     */
    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    // Purchases handed over by tests, each delivered by the next launched flow.
    private static final List<Purchase> testPurchases = new ArrayList<>();
    // Purchases delivered by a flow, with their sku type: the purchase history.
    private static final List<Purchase> history = new ArrayList<>();
    private static final List<String> historyTypes = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the next billing flow launched by any client delivers this purchase through
     * onPurchasesUpdated(OK, [purchase]) and adds it to the purchase history. The app never calls it.
     */
    public static synchronized void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** For tests only: forgets purchases handed over by addTestPurchase and the history they made. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
        history.clear();
        historyTypes.clear();
    }

    /**
     * Setup always finishes OK on the next main-loop turn and never reports a disconnect, unlike
     * Play Billing, which binds to the Play Store service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (int i = 0; i < history.size(); i++) {
                if (skuType.equals(historyTypes.get(i))) {
                    purchases.add(history.get(i));
                }
            }
        }
        final int responseCode = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                historyListener.onPurchaseHistoryResponse(responseCode,
                        responseCode == BillingResponse.OK ? purchases : null);
            }
        });
    }

    /** Returns OK when the flow starts; its end reaches the PurchasesUpdatedListener. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is ignored; Play Billing opens the store's
        // purchase UI.
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (!testPurchases.isEmpty()) {
                purchase = testPurchases.remove(0);
                history.add(purchase);
                historyTypes.add(params.getSkuType());
            }
        }
        final Purchase bought = purchase;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bought == null) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(bought);
                    listener.onPurchasesUpdated(BillingResponse.OK, purchases);
                }
            }
        });
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here; Play Billing's build() throws
         * IllegalArgumentException without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
