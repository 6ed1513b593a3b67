/*
 * Shows odds in a WebView and, after each http page finishes, loads a second string built from
 * NetworkUtils.getCachedK() with the replacements from the current parsedGuide applied. showOdds
 * loads a FootballOdds link once per view, guarded by loaded, and stores that entry's parsedGuide.
 * parsedGuide is saved and restored across recreation so the page callback can still use it. The
 * progress view is shown while a page loads and is swapped for the WebView about one second after
 * the follow-up load is issued. The host activity must be a MainActivity, since onCreateView casts
 * it to read the current odds.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import app.util.Logger;
import app.network.Analytics;
import app.network.NetworkUtils;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.activity.MainActivity;
import com.brinotra.tvonline.model.FootballOdds;

public class OddsFragment extends BaseFragment {
    private static final String TAG = OddsFragment.class.getSimpleName();
    public boolean loaded = false;
    private WebView webView;
    private View progress;
    private String parsedGuide;

    /**
     * Applies "key:value" pairs separated by ";" in order, each replacing every occurrence of its
     * key in the string produced so far. The value is everything after the first colon, so "a:b:c"
     * replaces "a" with "b:c", and the guide "a:b;x:y" turns "a-x" into "b-y". A null or empty
     * guide returns url unchanged.
     */
    public static String applyReplacements(String url, String parsedGuide) {
        if (parsedGuide != null && parsedGuide.length() > 0) {
            String[] replacements = parsedGuide.split(";");
            if (replacements != null && replacements.length > 0) {
                for (String replacement : replacements) {
                    String[] parts = replacement.split(":");
                    // split drops trailing empty strings, so an entry such as "k:" yields one part
                    // and is skipped, as is an entry with no colon.
                    if (parts != null && parts.length >= 2) {
                        String key = parts[0].trim();
                        // The offset uses the untrimmed key length so the cut falls just after the
                        // first colon even when the key had spaces around it.
                        String value = replacement.substring(parts[0].length() + 1).trim();
                        url = url.replace(key, value);
                    }
                }
            }
        }
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.parsedGuide = savedInstanceState.getString("mParsedGuide");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_odds, container, false);
        webView = ((WebView) view.findViewById(R.id.webview));
        this.progress = view.findViewById(R.id.progressBar);
        this.webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadsImagesAutomatically(false);
        webView.getSettings().setBlockNetworkImage(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                if (url.startsWith("http")) {
                    String script = applyReplacements(NetworkUtils.getCachedK(), parsedGuide);
                    // This call text is removed from the string before it is loaded into the page.
                    script = script.replace("window.HtmlViewer.showHTML(1);", "");
                    webView.loadUrl(script);

                    // The WebView is revealed one second after the follow-up load is issued, not
                    // when that load finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                //Show the progress bar
                progress.setVisibility(View.VISIBLE);
            }
        });
        // Reset so that showOdds can load again into the newly built WebView.
        this.loaded = false;
        this.progress.setVisibility(View.GONE);

        FootballOdds odds = ((MainActivity) activity).getFootballOdds();
        if (odds != null)
            this.showOdds(odds);

        Analytics.logScreen(activity, "odds_fragment", "Odds Fragment");

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("mParsedGuide", this.parsedGuide);
    }

    public void showOdds(final FootballOdds footballOdds) {
        Logger.debug(TAG, "showData: " + footballOdds);
        // Only the first call with a usable link after onCreateView loads anything; later calls
        // are ignored until the view is rebuilt.
        if (webView != null && this.progress != null && !this.loaded) {
            if (footballOdds != null && !TextUtils.isEmpty(footballOdds.link)) {
                this.progress.setVisibility(View.VISIBLE);
                // Stored before loading so that onPageFinished applies this odds entry's
                // replacements.
                this.parsedGuide = footballOdds.parsedGuide;
                this.webView.loadUrl(footballOdds.link);
                this.loaded = true;
            } else
                this.progress.setVisibility(View.GONE);
        }
    }
}
