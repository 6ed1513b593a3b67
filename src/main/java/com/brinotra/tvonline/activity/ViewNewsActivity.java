/*
 * Shows one news article in a WebView by placing its title, time, summary and content strings into
 * a fixed HTML page that links an external stylesheet. The four strings come from intent extras on
 * first launch and from saved state after recreation, and onSaveInstanceState writes them back
 * under the same keys. A progress view stays visible until the page finishes loading.
 */
package com.brinotra.tvonline.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinotra.tivinet.R;

import app.network.Analytics;

public class ViewNewsActivity extends BaseAdFragmentActivity {
    private WebView webView;
    private View progressView;
    private String title;
    private String time;
    private String summary;
    private String content;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_view_news;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent, so a recreated activity keeps the same
        // article.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("mTitle");
            time = savedInstanceState.getString("mTime");
            summary = savedInstanceState.getString("mSummary");
            content = savedInstanceState.getString("mContent");
        } else if (getIntent() != null) {
            title = getIntent().getStringExtra("newsTitle");
            time = getIntent().getStringExtra("newsTime");
            summary = getIntent().getStringExtra("newsSummary");
            content = getIntent().getStringExtra("newsContent");
        }

        webView = findViewById(R.id.webview);
        progressView = findViewById(R.id.progressView);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress view is hidden only once the page has finished loading.
                progressView.setVisibility(View.GONE);
            }
        });
        progressView.setVisibility(View.VISIBLE);

        // Title and time are HTML-escaped through htmlText, while summary and content go in
        // unescaped, so their markup renders. A null field becomes the text "null" through string
        // concatenation.
        String htmlData = "<html>\n<head>\n<meta charset=\"utf-8\">\n<link rel=\"stylesheet\"  href=\""
                + "http://news.example" + "/style.css\" type=\"text/css\"/>\n</head>\n<body style=\"background-color:#FAFAFA;\">\n<div id=\"news_content\">"
                + "\n<ul class=\"breadcump\">\n</ul>\n<h2 class=\"title\">" + htmlText(title) + "</h2>\n<ul class=\"meta\"> "
                + "\n<li class=\"time\">" + htmlText(time) + "</li> \n<li class=\"fblike\"></li>\t\t\n</ul>\n<div style=\"float:left; width:100%; text-align:center; margin-top:10px;\"> "
                + "<div style=\"display: inline-block;\"> <ul class=\"ad_banners\"><li><div style=\"position: relative; overflow:hidden\"> <div style=\"margin-top:-25px\">"
                + "\n</div></div></li></ul> </div> </div>\n<div class=\"summary\">" + summary + "</div>\n<div style=\"clear:both; margin-bottom: 10px;\"> <ul class=\"ad_banners\">"
                + "<li><div style=\"padding: 10px;text-align: center;font-size: 20px;\">\n</div></li></ul> </div> " + content
                + "</div>\n</body>\n</html>";

        // With a null base URL, only the absolute stylesheet link can resolve.
        webView.loadDataWithBaseURL(null, htmlData, "text/html; charset=utf-8", "utf-8", null);

        Analytics.logEvent(this, "view_news_activity", "View News Activity");
    }

    /**
     * Null passes through unchanged rather than becoming an empty string.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putString("mTitle", title);
        outState.putString("mTime", time);
        outState.putString("mSummary", summary);
        outState.putString("mContent", content);
    }
}
