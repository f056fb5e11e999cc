/*
 * Holds the package name and display name of one matched app; both are filled through setters.
 */
package free.unblock.vpnpro.model;

/**
 * An installed app whose package matches the torrent package list.
 */
public class TorrentApp {
    private String packageName;
    private String appName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
