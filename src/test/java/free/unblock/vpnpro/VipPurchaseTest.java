package free.unblock.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import free.unblock.vpnpro.backend.BackendStandIn;
import free.unblock.vpnpro.billing.util.Security;
import free.unblock.vpnpro.model.PayResultV2;
import free.unblock.vpnpro.ui.HomeActivity;
import free.unblock.vpnpro.ui.VIPActivity;
import free.unblock.vpnpro.ui.k.PurchaseManager;
import free.unblock.vpnpro.utils.PrefUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying and restoring VIP, checked by the backend, and the local purchase check. */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {

    private static final String ORDER = "{\"orderId\":\"GPA.1234-5678\",\"productId\":\"vip_monthly\",\"purchaseToken\":\"tok\"}";

    private final xSocksApplication app = xSocksApplication.getInstance();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        // start(0) returns the port number, which goes into the URL the app calls.
        PrefUtils.putString("SERVER_URL", "http://127.0.0.1:" + backend.start(0) + "/");
        // init runs only after SERVER_URL points at the backend.
        app.getUserManager().init();
    }

    @After
    public void tearDown() {
        // Removes the purchases added with addTestPurchase, then stops the backend.
        BillingClient.clearTestPurchases();
        backend.stop();
    }

    @Test
    public void vipScreenShowsProductsAndAnUnpaidBuyLeavesUserNonVip() {
        VIPActivity vip = Robolectric.buildActivity(VIPActivity.class).setup().get();
        AppHarness.idle();
        List<String> texts = AppHarness.texts(vip.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("VIP for 1 month") && texts.contains("VIP for 6 months"));

        vip.findViewById(R.id.monthlyRL).performClick();
        AppHarness.idle();
        assertFalse(vip.isFinishing());
        // No test purchase exists, so the click stores no PayResultV2 row.
        assertTrue(DataSupport.where().find(PayResultV2.class).isEmpty());
        assertFalse(app.getCurrentUser().isIsVip());
    }

    @Test
    public void boughtPurchaseIsStoredAndStaysPendingWhenTheBackendAnswersUnpaid() throws Exception {
        BillingClient.addTestPurchase(new Purchase(ORDER, "c2lnbmF0dXJl"));
        VIPActivity vip = Robolectric.buildActivity(VIPActivity.class).setup().get();
        AppHarness.idle();
        vip.findViewById(R.id.monthlyRL).performClick();

        // The row exists once the purchase is saved, and checkTimes of 1 means the backend has
        // answered once.
        assertTrue(AppHarness.await(() -> order() != null && order().getCheckTimes() == 1));
        assertEquals(vip.getString(R.string.vip_buy_pending), ShadowToast.getTextOfLatestToast());
        assertFalse(vip.isFinishing());
        assertFalse(app.getCurrentUser().isIsVip());
        String pending = new PurchaseManager().getPendingResults();
        assertTrue(pending, pending.startsWith("[") && pending.contains("GPA.1234-5678"));

        // a result the server has confirmed is no longer pending
        PayResultV2 checked = new PayResultV2();
        checked.setIsCheck(1);
        checked.updateAll("orderId=?", "GPA.1234-5678");
        // With nothing pending, the result is an empty string, not an empty JSON array.
        assertEquals("", new PurchaseManager().getPendingResults());
    }

    @Test
    public void restoreVipAsksTheBackendAndReportsExpiredForAnUnpaidUser() throws Exception {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.restoreVipRL).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The click opens a new dialog, so the latest dialog changes.
        assertNotSame(before, loading);
        assertTrue(loading.isShowing());

        // The backend answers on another thread, so the test waits for the next dialog.
        assertTrue(AppHarness.await(() -> ShadowDialog.getLatestDialog() != loading));
        Dialog result = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
        assertEquals("VIP is expire", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        assertFalse(app.getCurrentUser().isIsVip());
    }

    @Test
    public void purchaseCheckAcceptsOnlyAGenuineSignature() throws Exception {
        // the app has no genuine key, so the local check refuses every purchase
        assertFalse(new PurchaseManager().verifyLocally(ORDER, "c2lnbmF0dXJl"));
        assertFalse(app.getCurrentUser().isIsVip());

        // A fresh 2048-bit key gives a signature that can be checked with SHA1withRSA.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(ORDER.getBytes("UTF-8"));
        byte[] signature = signer.sign();
        // getEncoded on an RSA public key yields the X.509 encoding, given here as Base64.
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(Security.verifyPurchase(publicKey, ORDER, Base64.getEncoder().encodeToString(signature)));
        // The same signature over changed data must be refused.
        assertFalse(Security.verifyPurchase(publicKey, ORDER.replace("monthly", "half_yearly"),
                Base64.getEncoder().encodeToString(signature)));
        // A 2048-bit key makes a 256-byte signature, so index 10 is in range and one flipped bit
        // must fail the check.
        signature[10] ^= 1;
        assertFalse(Security.verifyPurchase(publicKey, ORDER, Base64.getEncoder().encodeToString(signature)));
    }

    private static PayResultV2 order() {
        // Returns the first row for the order, or null while none has been saved, which the
        // waiting check in the bought-purchase test allows for.
        return DataSupport.where("orderId=?", "GPA.1234-5678").findFirst(PayResultV2.class);
    }
}
