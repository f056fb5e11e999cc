/*
 * Gives the app a stored user when none exists: if the current user has no id, a new User gets a
 * random UUID as its id, is saved through the application as Gson JSON, and the channel is
 * refreshed.
 */
package free.unblock.vpnpro;

import com.google.gson.Gson;

import free.unblock.vpnpro.model.User;

import java.util.UUID;

/**
 * Creates the app's user once; later starts keep it.
 */
public class UserManager {
    private final xSocksApplication app;

    UserManager(xSocksApplication app) {
        this.app = app;
    }

    public void init() {
        if (app.getCurrentUser().getUser() == null) {
            User user = new User();
            user.setUser(UUID.randomUUID().toString());
            app.saveUser(new Gson().toJson(user));
            app.refreshChannel();
        }
    }
}
