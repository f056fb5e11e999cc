/*
 * Reads one field from a purchase's JSON text and never throws.
 */
package free.unblock.vpnpro.utils;

import org.json.JSONObject;

public class PurchaseUtils {

    /** The "orderId" of a purchase's JSON, or "" when it has none. */
    public static String getOrderId(String purchaseData) {
        try {
            // getString coerces non-string values, so a numeric id comes back as its text.
            return new JSONObject(purchaseData).getString("orderId");
        } catch (Exception e) {
            return "";
        }
    }
}
