/*
 * Gives every activity the application object as dataManager, an empty updateUserInfo hook for
 * subclasses, and one loading dialog built on first use.
 */
package free.unblock.vpnpro.ui;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.xSocksApplication;

/**
 * The app's activities reach the application as dataManager and share one loading dialog.
 */
public class BaseActivity extends AppCompatActivity {

    protected xSocksApplication dataManager = xSocksApplication.getInstance();
    private ProgressDialog loadingDialog;

    protected void updateUserInfo() {
    }

    protected void showLoading() {
        // The dialog is built once and reused; it cannot be cancelled, so only hideLoading closes
        // it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
