/*
 * A LitePal DataSupport record, so each field maps to a column and instances are saved and queried
 * through LitePal. It keeps the raw purchase result, the order id, a check flag stored as an int
 * and a count of check attempts.
 */
package free.unblock.vpnpro.model;

import org.litepal.crud.DataSupport;

/** A purchase waiting for, or done with, the server's check (table payresultv2). */
public class PayResultV2 extends DataSupport {
    private String payResult;
    private int isCheck;
    private int checkTimes;
    private String orderId;

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public void setIsCheck(int isCheck) {
        this.isCheck = isCheck;
    }

    public int getCheckTimes() {
        return checkTimes;
    }

    public void setCheckTimes(int checkTimes) {
        this.checkTimes = checkTimes;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
