/*
 * Reads a broadcast's "referrer" extra, URL-decodes it twice, and stores the full result under
 * CHANNEL_REFERRER. It then parses the text as key=value pairs. For a utm_campaign pair, it stores
 * the value under CHANNEL_AD, refreshes the app channel and loads a Facebook ad unit. Any
 * exception is caught and logged.
 */
package free.unblock.vpnpro.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.utils.PrefUtils;
import free.unblock.vpnpro.xSocksApplication;

import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String referrer = intent.getStringExtra("referrer");
		if (referrer == null) {
			LogUtils.d("referrer is null 1");
			return;
		}

		try {
			String referrerDecoded = URLDecoder.decode( referrer,"UTF-8");
			// Decoding twice unwraps a value that was encoded twice. For example,
			// "utm_campaign%253Dabc" becomes "utm_campaign%3Dabc", then "utm_campaign=abc". Each
			// pass also turns '+' into a space.
			referrerDecoded = URLDecoder.decode( referrerDecoded,"UTF-8");
			if (referrerDecoded == null) {
				LogUtils.d("referrer is null decode 1");
				return;
			}
			PrefUtils.putString("CHANNEL_REFERRER",referrerDecoded);
			// The referrer is a query string of key=value pairs joined by '&'
			String[] params = referrerDecoded.split("&");
			if (params != null && params.length > 0) {
				for (String value : params) {
					String[] p = value.split("=");
					// Pairs that split into anything but two parts are skipped. "a=b=c" gives
					// three parts, and "key=" gives one, because split drops trailing empty
					// strings.
					if (p.length == 2) {
						// The key is compared without regard to case. The value is trimmed but
						// keeps its case. If utm_campaign appears twice, both are processed and
						// the last stored value wins.
						String key = p[0].trim().toLowerCase();
						if (key.equals("utm_campaign")) {
							PrefUtils.putString("CHANNEL_AD",p[1].trim());
							xSocksApplication.getInstance().refreshChannel();
							FacebookAdManager.getInstance().loadAdUnit(context,CampaignTrackingReceiver.class.getSimpleName());
						} 
					}
				}
			} else {
				LogUtils.d("referrer is null 2");
			}
			
			System.out.println("referrer:" + referrerDecoded);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
