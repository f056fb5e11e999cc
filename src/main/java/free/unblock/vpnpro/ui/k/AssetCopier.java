/*
 * Copies each named asset byte for byte into the files folder, overwriting any earlier copy, then
 * calls the listener exactly once, synchronously: onSuccess after every file, or onFailure at the
 * first exception.
 */
package free.unblock.vpnpro.ui.k;

import android.content.Context;

import free.unblock.vpnpro.utils.Constants;
import free.unblock.vpnpro.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies Constants.ASSET_NAMES from the assets into the app's files folder, where
 * xSocksApplication.getServers() reads them, and reports on the calling thread.
 */
public class AssetCopier {

    public interface AssetCopyListener {
        void onSuccess();

        void onFailure();
    }

    public static void copyAssets(Context context, AssetCopyListener listener) {
        try {
            // One 8 KB buffer serves every file; each write uses only the n bytes the last read
            // filled.
            byte[] buffer = new byte[8192];
            for (String name : Constants.ASSET_NAMES) {
                InputStream in = context.getAssets().open(name);
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (Exception e) {
            LogUtils.d("copyAssets fail:" + e.getMessage());
            listener.onFailure();
            return;
        }
        listener.onSuccess();
    }
}
