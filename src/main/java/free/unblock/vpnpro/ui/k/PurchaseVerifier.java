/*
 * Sends an order to the server's verifyPurchase endpoint, optionally behind a progress dialog, and
 * maps the reply onto VerifyCallback. Result 1 saves the decrypted user and reports success, any
 * other result is passed through, and network or parsing failures become code 2. The dialog is
 * dismissed on every path before the callback runs.
 */
package free.unblock.vpnpro.ui.k;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.j.u2c6;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.model.User;
import free.unblock.vpnpro.utils.CryptoUtils;
import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.xSocksApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class PurchaseVerifier {
    private ProgressDialog progressDialog = null;

    public interface VerifyCallback {
        /**
         * errorCode is the server's result, or 2 for a local or network failure.
         */
        void onVerifyStatus(JSONObject jsonOrder, int errorCode);

        void onVerifySuccess(JSONObject response, JSONObject jsonOrder, User user);
    }

    /**
     * The field is not cleared after dismissing, so later calls dismiss the same dialog again.
     */
    public void dismissProgress() {
        if (this.progressDialog != null) {
            LogUtils.log("payResults dismiss");
            this.progressDialog.dismiss();
        }
    }

    public void verifyPurchase(Activity context, JSONObject jsonOrder, boolean showProgress, VerifyCallback verifyCallback) {
        try {
            if (showProgress) {
                // The dialog is indeterminate and shows only the verification message.
                this.progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.pay_verify), true);
            }
            final xSocksApplication app = xSocksApplication.getInstance();
            new ArrayList<>();
            // Method 1 is Volley's POST. The order JSON is passed as given, and only the returned
            // user string is decrypted here.
            new u2c6(context, 1, app.getServerUrl(), "index.php?d=Server&c=Server&m=verifyPurchase&" + xSocksApplication.urlParams, jsonOrder, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject jsonObject) {
                    try {
                        dismissProgress();
                        int result = jsonObject.getInt("result");
                        // user is read before result is checked, so a reply without it falls into
                        // the catch and reports 2 even when result is 3.
                        String user = jsonObject.getString("user");
                        if (result == 3) {
                            if (verifyCallback != null) {
                                verifyCallback.onVerifyStatus(jsonOrder, result);
                            }
                        } else if (result == 1) {
                            app.saveUser(CryptoUtils.decrypt(user, new String(xSocksApplication.cryptKey)));
                            if (verifyCallback != null) {
                                verifyCallback.onVerifySuccess(jsonObject, jsonOrder, app.getCurrentUser());
                            }
                        } else if (verifyCallback != null) {
                            verifyCallback.onVerifyStatus(jsonOrder, result);
                        }
                        LogUtils.log("url onErrorResponse333333");
                    } catch (Exception e) {
                        LogUtils.log("url onErrorResponse222123");
                        e.printStackTrace();
                        dismissProgress();
                        if (verifyCallback != null) {
                            verifyCallback.onVerifyStatus(jsonOrder, 2);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    LogUtils.log("url onErrorResponse111111");
                    dismissProgress();
                    if (verifyCallback != null) {
                        verifyCallback.onVerifyStatus(jsonOrder, 2);
                    }
                }
            });
        } catch (Exception e) {
            dismissProgress();
            if (verifyCallback != null) {
                verifyCallback.onVerifyStatus(jsonOrder, 2);
            }
        }
    }
}
