// Stand-in for the Volley fork (not served): a failed request. The fork adds getFlag(), an int the
// request that failed sets (the connection check sets its connectId).
package com.android.volley;

public class VolleyError extends Exception {

    private final int flag;

    public VolleyError(String message, int flag) {
        super(message);
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
