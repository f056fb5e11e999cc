/*
 * Sells VIP through Google Play Billing. onCreate builds a BillingClient, connects it and wires
 * two rows to buy the monthly or half-yearly product. Each purchase reported as OK goes, with its
 * JSON and signature, to a new PurchaseManager, whose callback either shows a pending or failed
 * toast or closes the screen. Other billing errors show the failed toast, and the connection ends
 * in onDestroy.
 */
package free.unblock.vpnpro.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.ui.k.PurchaseManager;
import free.unblock.vpnpro.utils.LogUtils;

import java.util.List;

/**
 * The VIP products. A bought product goes to PurchaseManager for the server's check; a verified
 * purchase ends the screen with RESULT_OK. A cancelled flow leaves the screen open.
 */
public class VIPActivity extends AppCompatActivity {
    public static final String SKU_MONTHLY = "vip_monthly";
    public static final String SKU_HALF_YEARLY = "vip_half_yearly";

    private BillingClient billingClient;

    /**
     * One callback object serves every purchase, so when one update holds several purchases, the
     * first onVerified finishes the screen.
     */
    private final PurchaseManager.PurchaseCallback purchaseCallback = new PurchaseManager.PurchaseCallback() {
        @Override
        public void onStatus(int status) {
            // status 3: the server will check the order again later
            Toast.makeText(VIPActivity.this, status == 3 ? R.string.vip_buy_pending : R.string.vip_buy_failed,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onVerified(boolean isFirstPurchase) {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.vip_buy_title);
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                LogUtils.log("VIP onPurchasesUpdated:" + responseCode);
                // Only OK with a list goes on to PurchaseManager; USER_CANCELED falls through both
                // branches and shows nothing.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // A new PurchaseManager is made for each purchase, and each one reports to
                        // the shared purchaseCallback.
                        new PurchaseManager().handlePurchase(purchase.getOriginalJson(), purchase.getSignature(), purchaseCallback);
                    }
                } else if (responseCode != BillingClient.BillingResponse.USER_CANCELED) {
                    Toast.makeText(VIPActivity.this, R.string.vip_buy_failed, Toast.LENGTH_LONG).show();
                }
            }
        }).build();
        // Setup results are only logged, and nothing reconnects after a disconnect; buy relies on
        // launchBillingFlow's return code to report a client that is not ready.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                LogUtils.log("VIP onBillingSetupFinished:" + responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtils.log("VIP onBillingServiceDisconnected");
            }
        });
        findViewById(R.id.monthlyRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(SKU_MONTHLY);
            }
        });
        findViewById(R.id.halfYearlyRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(SKU_HALF_YEARLY);
            }
        });
    }

    private void buy(String sku) {
        // In-app products: PurchaseManager restores purchases from the INAPP history.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(BillingClient.SkuType.INAPP).build();
        // A non-OK start of the flow shows the failed toast right away; a flow that does start
        // reports later through onPurchasesUpdated.
        if (billingClient.launchBillingFlow(this, params) != BillingClient.BillingResponse.OK) {
            Toast.makeText(this, R.string.vip_buy_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the connection opened in onCreate; the client is not used again after this.
        billingClient.endConnection();
        super.onDestroy();
    }
}
