/*
 * Carries the user's id, VIP state and end time, trial flags, coin balance and connect cost, plus
 * the ad settings: whether Admob goes first and the home and connected interstitial intervals.
 * Gson fills it from JSON, and keys missing there keep the field initializers, such as 100 coins.
 */
package free.unblock.vpnpro.model;

/**
 * The app's user as stored in preferences and as the backend sends it (Gson). The initial values
 * are those of a new user.
 */
public class User {
    /**
     * The id is a UUID string for a user created on the device; null means no user exists yet.
     */
    private String user;
    private boolean isVip;
    private int timeLeft;
    private String vipEndTIme;
    private boolean hasTrial;
    private boolean trial;
    private int coins = 100;
    private int connectUseCoins = 10;
    /**
     * Several settings have getters only, so they change only through JSON from the backend or
     * from preferences.
     */
    private boolean showAdmobFirst = true;
    private boolean homeShowInt = true;
    private int homeShowIntIntval = 60;
    private int homeShowLastIntIntval = 30;
    private int connectedShowIntIntval = 5;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isIsVip() {
        return isVip;
    }

    public void setIsVip(boolean isVip) {
        this.isVip = isVip;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getVipEndTIme() {
        return vipEndTIme;
    }

    public boolean isHasTrial() {
        return hasTrial;
    }

    public void setHasTrial(boolean hasTrial) {
        this.hasTrial = hasTrial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getConnectUseCoins() {
        return connectUseCoins;
    }

    public boolean isShowAdmobFirst() {
        return showAdmobFirst;
    }

    public boolean isHomeShowInt() {
        return homeShowInt;
    }

    public int getHomeShowIntIntval() {
        return homeShowIntIntval;
    }

    public int getHomeShowLastIntIntval() {
        return homeShowLastIntIntval;
    }

    public int getConnectedShowIntIntval() {
        return connectedShowIntIntval;
    }
}
