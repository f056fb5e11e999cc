/*
 * Base fragment with one helper that turns HTML text into styled Spanned text.
 */
package free.unblock.vpnpro.ui.fragment;

import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;

public class BaseFragment extends Fragment {

    protected Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }
}
