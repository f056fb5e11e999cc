/*
 * Connects purchase flows to the app server and to local LitePal records of pay results.
 * handlePurchase stores each new purchase as a pending PayResultV2 row and passes it to
 * verifyWithServer. The decrypted reply goes to updateOrderStatus, which marks rows confirmed or
 * raises their retry count, and getPendingResults gathers the rows still pending. queryPurchases
 * reads Google Play purchase history and hands it to restorePurchases, while verifyLocally checks
 * a signature on the device and extends VIP time itself. Results reach callers through
 * PurchaseCallback.
 */
package free.unblock.vpnpro.ui.k;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.j.u2c6;
import com.google.gson.Gson;

import free.unblock.vpnpro.billing.util.Security;
import free.unblock.vpnpro.model.PayResultV2;
import free.unblock.vpnpro.model.Subscribe;
import free.unblock.vpnpro.model.User;
import free.unblock.vpnpro.ui.VIPActivity;
import free.unblock.vpnpro.utils.CryptoUtils;
import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.utils.PurchaseUtils;
import free.unblock.vpnpro.xSocksApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class PurchaseManager {

    private ProgressDialog progressDialog = null;

    /**
     * Callers get either onVerified, after the server's user data has been saved, or onStatus with
     * a code. The codes are 2 for billing, network or parsing failures, 5 for an empty history, -2
     * when handlePurchase throws, or the server's last order status.
     */
    public interface PurchaseCallback {
        void onStatus(int status);
        void onVerified(boolean isFirstPurchase);
    }

    /**
     * Returns the pending pay results as JSON array text by joining the stored payResult strings,
     * or an empty string when nothing qualifies or the read fails.
     */
    public String getPendingResults() {
        try {
            // Pending means not yet confirmed (isCheck 0) and retried at most five times.
            // updateOrderStatus raises checkTimes on each status 3, so a row drops out once
            // checkTimes passes 5.
            List<PayResultV2> pendingPayResults = DataSupport.where("isCheck=? AND checkTimes<=?  ", String.valueOf(0), String.valueOf(5)).find(PayResultV2.class);
            int lenth = pendingPayResults.size();
            if (lenth == 0) {
                return "";
            }
            String c = "";
            String o = "";
            for (PayResultV2 payResult : pendingPayResults) {
                // Entries of 50 characters or fewer are skipped. The separator c stays empty until
                // the first kept entry, so kept entries A and B give "A,B".
                if(payResult.getPayResult().length()>50) {
                    o += (c + payResult.getPayResult());
                    c = ",";
                }
            }
            // If every row was skipped, the result is an empty string rather than "[]".
            if(TextUtils.isEmpty(o)) {
                return "";
            }
            return "[" + o + "]";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Connects a fresh BillingClient, fetches the in-app purchase history and forwards it as Gson
     * JSON to restorePurchases. Every connection or query failure reports status 2.
     */
    public void queryPurchases(PurchaseCallback oListener) {

            final PurchaseCallback onListener = oListener;
            // 构造PurchasesUpdatedListener
            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                    // purchase updates are not handled here
                }
            };


        // 创建BillingClient
            final BillingClient client = BillingClient.newBuilder(xSocksApplication.getInstance()).setListener(purchasesUpdatedListener).build();
        // 与GooglePlay连接
        client.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                LogUtils.log("BillingClient onBillingServiceDisconnected");
                if(onListener != null) {
                    onListener.onStatus(2);
                }
            }

                @Override
                public void onBillingSetupFinished(int responseCode) {
                    LogUtils.log("BillingClient onBillingSetupFinished:"+responseCode);
                    if(responseCode == BillingClient.BillingResponse.OK) {
                        client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,  new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                                if (responseCode == BillingClient.BillingResponse.OK) {
                                    if (purchases != null) {
                                        // From here on, restorePurchases makes the callback.
                                        restorePurchases(new Gson().toJson(purchases),oListener);
                                    } else {
                                        if(onListener == null) { return; }
                                        // A successful query that returns no list reports 5 rather
                                        // than a failure.
                                        onListener.onStatus(5);
                                    }
                                } else {
                                    System.out.println("purchase is null");
                                    if(onListener == null) { return; }
                                    onListener.onStatus(2);
                                }
                            }
                        });
                    } else {
                        if(onListener == null) { return; }
                        onListener.onStatus(2);
                    }
                }

        });

    }

    /**
     * Encrypts the purchase list with cryptKey and builds a POST to the restorePurchaseV2
     * endpoint. On reply it decrypts the data field, saves its user JSON and reports
     * onVerified(true).
     */
    public void restorePurchases(String purchases, PurchaseCallback oListener) {
        final PurchaseCallback onListener = oListener;
        final xSocksApplication app = xSocksApplication.getInstance();
        try {
            JSONObject jo = new JSONObject();
            jo.put("purchases",CryptoUtils.encrypt(purchases, new String(xSocksApplication.cryptKey)));
            u2c6 jsonRequest = new u2c6(app, Request.Method.POST, app.getServerUrl(), "index.php?d=Server&c=Server&m=restorePurchaseV2&" + xSocksApplication.urlParams, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                            // If the reply lacks data or user, or decryption fails, the exception
                            // is only printed and the callback is never called.
                            String realData = CryptoUtils.decrypt(response.getString("data"), new String(xSocksApplication.cryptKey));
                            JSONObject jsonObject = new JSONObject(realData);


                            String userStr = jsonObject.getString("user");

                            app.saveUser(userStr);
                            if (onListener != null) {
                                onListener.onVerified(true);
                                    return;
                                }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.log("url onErrorResponse111111");
                    if (onListener != null) {
                        onListener.onStatus(2);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (onListener != null) {
                onListener.onStatus(2);
            }
        }
    }



    /**
     * Records the purchase locally before asking the server, so an unanswered verification leaves
     * a pending row that getPendingResults can return later.
     */
    public void handlePurchase(String purchaseData, String dataSignature, PurchaseCallback oListener) {
        try {
            if (TextUtils.isEmpty(dataSignature) || TextUtils.isEmpty(purchaseData)) {
                // Empty input only logs, and no callback fires.
                LogUtils.log("dataSignature or purchaseData isEmpty");
            } else {
                JSONObject payResult = new JSONObject();
                String orderId = PurchaseUtils.getOrderId(purchaseData);
                payResult.put("purchaseData", purchaseData);
                payResult.put("dataSignature", dataSignature);
                payResult.put("user", xSocksApplication.getInstance().getCurrentUser().getUser());


                payResult.put("orderId", orderId);
                PayResultV2 localItem = new PayResultV2();

                   localItem.setPayResult(payResult.toString());
                   // isCheck 0 keeps the row pending until updateOrderStatus sees status 1 for its
                   // orderId.
                   localItem.setIsCheck(0);
                localItem.setOrderId(orderId);
                localItem.save();



                // Wraps the single result under a list key. org.json accepts the unquoted key when
                // verifyWithServer parses it.
                String result = "{list:["+payResult.toString()+"]}";
                LogUtils.log("vip :" + result);
                new PurchaseManager().verifyWithServer(result,oListener);
            }
        } catch (Exception e) {
            oListener.onStatus(-2);
        }
    }


    /**
     * Applies the server's per-order statuses. Status 3 keeps the row pending and counts a retry,
     * and status 1 marks it confirmed.
     */
    public void updateOrderStatus(JSONArray statusArray,String userStr, PurchaseCallback oListener) {
        final PurchaseCallback onListener = oListener;
        try {
            xSocksApplication app = xSocksApplication.getInstance();
            int length = statusArray.length();
            // fstatus ends as the status of the last entry and stays -1 for an empty array. It is
            // reported only when no entry succeeded: statuses [3, 3] give onStatus(3), while [3,
            // 1] give onVerified.
            int fstatus = -1;
            boolean hasSuccess = false;
            boolean isFirstPurchase = false;
            for(int i=0;i<length;i++) {
                JSONObject json = statusArray.getJSONObject(i);
                int  status = json.getInt("status");
                fstatus = status;
                if(status == 3) {
                    String orderId = json.getString("orderId");
                    // If no local row has this orderId, the call on the null result throws and the
                    // catch reports status 2.
                    PayResultV2 result = DataSupport.where("orderId=?",orderId).findFirst(PayResultV2.class);
                    result.setIsCheck(0);
                    result.setCheckTimes(result.getCheckTimes()+1);
                    result.updateAll("orderId=?",orderId);
                } else if(status == 1) {
                    hasSuccess = true;
                    String orderId = json.getString("orderId");

                    // Once any successful entry has isNew true, the flag stays true for the rest
                    // of the loop.
                    if(!isFirstPurchase) {
                        isFirstPurchase = json.getBoolean("isNew");
                    }
                    // The fresh object carries only isCheck 1, which updateAll writes to every row
                    // with this orderId.
                    PayResultV2 result = new PayResultV2();
                    result.setIsCheck(1);
                    result.updateAll("orderId=?",orderId);

                }
            }
            if(hasSuccess) {
                // The user JSON is saved once, after all entries, and only if at least one entry
                // succeeded.
                app.saveUser(userStr);
                if (onListener != null) {
                    onListener.onVerified(isFirstPurchase);
                }
            } else {
                if (onListener != null) {
                    onListener.onStatus(fstatus);
                }
            }
            LogUtils.log("url onErrorResponse333333");

        } catch (Exception e) {
            LogUtils.log("url onErrorResponse222123");
            e.printStackTrace();
            if (onListener != null) {
                onListener.onStatus(2);
            }
        }
    }

    /**
     * Grants VIP on the device when the purchase signature checks out against the app's public
     * key. It returns true only if the updated user was saved.
     */
    public boolean verifyLocally(String orderInfo,String signature) {
        xSocksApplication app = xSocksApplication.getInstance();
        boolean verified = false;
        Subscribe subscribe = null;
        User user = null;
        int skuAddDay = 0;
        if (Security.verifyPurchase(xSocksApplication.base64PublicKey, orderInfo, signature)) {
            try {
                // A missing or unparsable subscribe_list leaves subscribe null. The call on it
                // below then throws into the empty catch, which keeps the per-sku default.
                String subscribeJson = xSocksApplication.getRemoteConfig().getString("subscribe_list");
                subscribe = new Gson().fromJson(subscribeJson, Subscribe.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String sku = new JSONObject(orderInfo).getString("productId");
                user = app.getCurrentUser();
                user.setIsVip(true);
                // The defaults are 30 days for monthly, 180 for half-yearly and 0 for any other
                // sku.
                if(sku.equals(VIPActivity.SKU_MONTHLY)) {
                    skuAddDay = 30;
                } else if(sku.equals(VIPActivity.SKU_HALF_YEARLY)) {
                    skuAddDay = 180;
                }
                try {
                    if (subscribe.getName().equals(sku)) {
                        // A user who has already had a trial gets the full cycle. A first-time
                        // buyer gets free_days and is marked as in trial.
                        if (user.isHasTrial()) {
                            skuAddDay = subscribe.getCycle();
                            user.setTrial(false);
                            user.setHasTrial(true);
                        } else {
                            skuAddDay = subscribe.getFree_days();
                            user.setHasTrial(true);
                            user.setTrial(true);
                        }
                    }
                } catch (Exception e) {
                    // no subscription info: keep the default days for the sku
                }
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String vipEndTime = "";
                long timeLeft = 0;
                try {
                    // timeLeft holds the VIP end time in epoch milliseconds here. An absent or
                    // unparsable end time leaves it 0.
                    vipEndTime = user.getVipEndTIme();
                    Date date = formatter.parse(vipEndTime);
                    timeLeft = date.getTime();
                    LogUtils.log("VIPTIME vipEndTimeStr:" +vipEndTime+","+ timeLeft);
                } catch (Exception e) {
                    LogUtils.log("VIPTIME error 1:" + e.getMessage());
                    e.printStackTrace();
                }
                // An active VIP period has the days added: a user with 10 days left who buys
                // monthly gets 40. An expired or unknown period is reset to the sku days.
                if (timeLeft > System.currentTimeMillis()) {
                    user.setTimeLeft(user.getTimeLeft() + skuAddDay);
                } else {
                    user.setTimeLeft(skuAddDay);
                }
                app.saveUser(new Gson().toJson(user));
                verified = true;
                LogUtils.log("vip local check success");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("vip local check fail");
        }
        return verified;
    }

    /**
     * Posts the order list to the verifyPurchaseV2 endpoint. It hands the decrypted verify_status
     * array and user JSON to updateOrderStatus, which makes the final callback.
     */
    public void verifyWithServer(String result, PurchaseCallback oListener) {
        final PurchaseCallback onListener = oListener;
        final xSocksApplication app = xSocksApplication.getInstance();
        try {
            JSONObject jsonOrder = new JSONObject(result);
            LogUtils.log("verifyResult :" + result);
            u2c6 jsonRequest = new u2c6(app, Request.Method.POST, app.getServerUrl(), "index.php?d=Server&c=Server&m=verifyPurchaseV2&" + xSocksApplication.urlParams, jsonOrder, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String realData = CryptoUtils.decrypt(response.getString("data"), new String(xSocksApplication.cryptKey));
                        JSONObject jsonObject = new JSONObject(realData);

                        JSONArray statusArray = jsonObject.getJSONArray("verify_status");
                        String userStr = jsonObject.getString("user");
                        updateOrderStatus(statusArray,userStr,onListener);
                    } catch (Exception e) {
                        // A malformed reply is only printed, so the callback never fires.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.log("url onErrorResponse111111");
                    if (onListener != null) {
                        onListener.onStatus(2);
                    }
                }
            });

        } catch (JSONException e) {
            // If result is not valid JSON, no request is built and the callback is not called.
            e.printStackTrace();
        }

    }
}
