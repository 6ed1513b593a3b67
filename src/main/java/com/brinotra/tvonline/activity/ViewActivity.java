/*
 * Plays one TV channel by trying its links in order until one produces a playable stream, then
 * hands that URL to an ExoPlayer. A link may be a list of direct stream URLs, an API lookup, a
 * resolver task, or a web page loaded in a WebView; from the page, the stream URL comes from
 * loaded resources, injected scripts or the HtmlViewer JavaScript bridge. loadChannelLink resets
 * the shared per-attempt state before each try: channelLink, streamLink, streamLinkQueue and the
 * detection flags. Failures fall back in three steps: the next source in playSources, then the
 * next queued URL, then playNextLink moving to the next link. The class also saves and restores
 * its state across recreation, keeps favourites in preferences and shows interstitial ads when
 * leaving.
 */
package com.brinotra.tvonline.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Log;
import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.ChannelLink;
import com.brinotra.tvonline.model.NameValue;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.model.TiviChannel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import web.FullscreenChromeHelper;

import app.util.Logger;

import playback.PlayerFactory;

import links.ChannelConfig;
import app.model.ChannelLinkRequest;
import app.model.LinkRequest;
import links.StreamFilter;
import links.StreamLink;

import app.channels.ChannelConfigLoader;
import app.channels.ChannelLinkResolver;
import app.channels.ChannelLoader;
import app.channels.NetworkRequestTask;

import app.network.AdManager;
import app.network.ConfigUtils;
import app.network.DeviceInfoProvider;
import app.network.DialogHelper;
import app.network.LinkDecoder;
import app.network.NetworkUtil;
import app.network.NetworkUtils;

public class ViewActivity extends BaseTiviActivity implements ChannelLinkResolver.ResolveListener,
        NetworkRequestTask.ResultListener, ChannelConfigLoader.ConfigListener {

    private static final String TAG = "ViewActivity";

    /**
     * overlayState holds either 0 (overlay hidden) or this value, and updateOverlayViews uses it
     * directly as the background colour, so the same number works as the "shown" flag and as the
     * translucent tint.
     */
    private static final int OVERLAY_COLOR = Color.parseColor("#30000000");

    protected StyledPlayerView playerView;

    private SimpleExoPlayer player;

    private DataSource.Factory dataSourceFactory;

    private HttpDataSource.Factory httpDataSourceFactory;

    protected ViewGroup videoLayout;

    protected View loadingLayout;

    protected AdManager adController;

    private WebView webView;

    protected TiviChannel channel;

    private ChannelLink channelLink;

    /**
     * Built once per link attempt from the matched stream filters (parsedMethod 8). Null means it
     * has not been built yet; loadChannelLink resets it to null, so loadStreamLinks starts a
     * resolver at most once per attempt.
     */
    private ChannelLink mTmpChannelLink;

    protected View selectLinkLayout;

    protected TextView link1View;

    protected TextView link2View;

    protected TextView link3View;

    private View reloadView;

    protected TextView likeView;

    protected View nextLinkView;

    private TextView hdMessageView;

    private ImageView clickableImageView;

    protected Set<String> favoriteChannels;

    /**
     * Runs delayed work on the main thread: page-load timeouts, delayed playback of a detected
     * stream, and ad refresh.
     */
    private Handler handler = new Handler();

    private String customUserAgent;

    private String defaultUserAgent;

    /**
     * Index into channel.links of the link now being tried; updateLinkColors can highlight only
     * indexes 0 to 2.
     */
    protected int linkIndex = 0;

    private FullscreenChromeHelper chromeClientHelper;

    private int overlayState = 0;

    /**
     * Set while a video has been detected and a later resource path is an ad-block trigger; while
     * true, intercepted requests get empty responses unless the link has keepLoading.
     */
    private boolean adBlockActive = false;

    /**
     * Becomes true once a playlist URL is seen on the current page; only after that are later
     * resources checked for ad-block triggers.
     */
    private boolean videoDetected = false;

    private boolean goodStreamLink = false;

    /**
     * Makes playDetectedStream run once per page load; onPageStarted and loadChannelLink clear it.
     */
    private boolean streamLoadRequested = false;

    /**
     * Counts distinct playlist URLs detected on the current page, compared with
     * channelLink.triedCount in onLoadResource.
     */
    private int detectionCount = 0;

    /**
     * Most recently detected playlist URL; it is also saved in the instance state so a recreated
     * activity plays it again directly.
     */
    private String streamLink;

    private boolean wasFavorite = false;

    /**
     * Remaining alternate URLs for the current link. The head is removed when played, and
     * playNextQueuedLink takes the next one after a failure.
     */
    private Vector<String> streamLinkQueue = new Vector<>();

    /**
     * Caches fetched page scripts in encrypted form, keyed by the link's cmd URL.
     */
    private SharedPreferences scriptPrefs;

    /**
     * Holds the favourite channel ids and whether the usage guide was already shown.
     */
    private SharedPreferences channelPrefs;

    /**
     * Called when every source of the current batch has failed: try the next queued URL, and once
     * the queue is empty move on to the next channel link.
     */
    private void playNextQueuedLink() {
        if (streamLinkQueue.size() > 0) {
            showLoading();
            String queuedLink = streamLinkQueue.remove(0);
            playUrl(queuedLink, null);
        } else {
            hideLoading();
            playNextLink();
        }
    }

    /**
     * An empty or missing custom agent falls back to the fixed desktop agent string.
     */
    private String getUserAgent() {
        if (customUserAgent != null && customUserAgent.length() > 0) {
            return customUserAgent;
        }
        return "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:47.0) Gecko/20100101 Firefox/47.0";
    }

    private void onLoadingLayoutClick(View v) {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay if it is shown. Called 5 s after creation to auto-hide the link selector;
     * any failure while updating the views is only logged.
     */
    private void resetOverlay() {
        if (overlayState != 0) {
            overlayState = 0;
            try {
                updateOverlayViews();
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    }

    private void markVideoGuideShown() {
        channelPrefs.edit().putBoolean("shownVideoGuide", true).apply();
    }

    /**
     * Timeout callbacks posted per page load; loadChannelLink cancels them so an old page's
     * timeout cannot hide the loader of a new attempt.
     */
    private Vector<Runnable> timeoutRunnables = new Vector<>();

    /**
     * Filters parsed from the link's extra data for parsedMethod 8; each one stays pending until
     * tryMatch accepts a loaded resource URL.
     */
    private Vector<StreamFilter> streamFilters = new Vector<>();

    /**
     * Ad refresh callbacks posted from onCreate; finish removes them from the handler.
     */
    private Vector<Runnable> adRefreshRunnables = new Vector<>();

    /**
     * Loads a fresh interstitial unless three or more refresh callbacks are registered.
     */
    private void refreshAds() {
        if (adRefreshRunnables.size() >= 3) {
            return;
        }
        adController.loadInterstitial();
    }

    /**
     * The size check keeps the index valid. linkIndex is set before loading so updateLinkColors
     * highlights the chosen button.
     */
    private void onLink1Click(View view) {
        if (channel != null && channel.links.size() > 0) {
            linkIndex = 0;
            loadChannelLink(channel.links.get(0));
        }
    }

    private void onLink2Click(View view) {
        if (channel != null && channel.links.size() > 1) {
            linkIndex = 1;
            loadChannelLink(channel.links.get(1));
        }
    }

    private void onLink3Click(View view) {
        if (channel != null && channel.links.size() > 2) {
            linkIndex = 2;
            loadChannelLink(channel.links.get(2));
        }
    }

    /**
     * Cycles through the links and wraps around: with 3 links, index 2 becomes 3, which resets to
     * 0.
     */
    private void onReloadClick(View view) {
        linkIndex++;
        if (linkIndex >= channel.links.size()) {
            linkIndex = 0;
        }
        loadChannelLink(channel.links.get(linkIndex));
    }

    /**
     * Toggles the overlay between hidden (0) and the tint colour, then redraws the controls.
     */
    private void onOverlayClick(View view) {
        if (overlayState == 0) {
            overlayState = OVERLAY_COLOR;
        } else {
            overlayState = 0;
        }
        updateOverlayViews();
    }

    private void hideHdMessage() {
        hdMessageView.setVisibility(View.GONE);
    }

    /**
     * The like button toggles the current channel in the favourites set.
     */
    private void onLikeClick(View view) {
        toggleFavorite(likeView);
    }

    private void onNextLinkClick(View view) {
        playNextLink();
    }

    /**
     * Gets the layout id.
     *
     * @return the layout id
     */
    protected int getLayoutId() {
        return R.layout.activity_view;
    }

    /**
     * Should show link selector.
     *
     * @return true, if successful
     */
    protected boolean shouldShowLinkSelector() {
        // Subclasses can return false to skip the delayed auto-hide of the link selector.
        return true;
    }

    /**
     * Plays sources[curIndex] with merged request headers. On a player error other than falling
     * behind the live window, it calls itself with curIndex + 1. Once the index runs past the end,
     * or sources is null, it falls back to the queued URLs. Example: one source that fails gives
     * index 1 >= length 1, so playNextQueuedLink runs.
     */
    private void playSources(final StreamLink[] sources, Map requestHeaders, final int curIndex) {
        if (isDestroyed()) { // an answer that arrives after onDestroy starts no player
            return;
        }
        // A null result from a loader task or an exhausted list ends up here too, so each failure
        // path goes on to the next fallback.
        if (sources == null || curIndex >= sources.length || curIndex < 0) {
            playNextQueuedLink();
            return;
        }

        // The previous player is released first. Because releasePlayer always nulls the field, the
        // player == null branch below builds a new player and listener each time, so the listener
        // captures this call's sources and index.
        releasePlayer();
        videoLayout.setVisibility(View.VISIBLE);
        StreamLink sl = sources[curIndex];
        Logger.log(TAG, "playSL, idx= " + curIndex + ", url=" + sl.link);

        try {
            // Headers are applied in order: the caller's headers, then the encoded header carrying
            // originalUrl, then the channel config's streamHeaders. Later entries overwrite
            // earlier ones with the same name.
            Map<String, String> reqHeaders = new HashMap<String, String>();
            if (requestHeaders != null) {
                reqHeaders.putAll(requestHeaders);
            }
            if (!TextUtils.isEmpty(sl.originalUrl)) {
                // The header name is kept Base64-encoded and decoded here; its value is the URL
                // the stream came from.
                String headerName = new String(Base64.decode("UmVmZXJlcg==", Base64.NO_WRAP));
                reqHeaders.put(headerName, sl.originalUrl);
            }
            // The config is looked up by the current link's data; if channelLink is null, the
            // exception is caught below and the next queued URL is tried.
            ChannelConfig cc = ChannelConfigLoader.getConfig(this.channelLink.data);
            if (cc != null && cc.streamHeaders != null && cc.streamHeaders.size() > 0) {
                for (NameValue nv : cc.streamHeaders) {
                    reqHeaders.put(nv.name, nv.value);
                }
            }
            // These headers become the default request properties for every request made through
            // this HTTP factory.
            httpDataSourceFactory.setDefaultRequestProperties(reqHeaders);

            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            if (player == null) {
                RenderersFactory renderersFactory = PlayerFactory.buildRenderersFactory(this, false);
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory).setAdViewProvider(playerView);
                player = new SimpleExoPlayer.Builder(this, renderersFactory).setMediaSourceFactory(mediaSourceFactory).build();

                // The listener hides the loader once playback is ready, and on an error either
                // rejoins the live edge or moves to the next source.
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        if (playbackState == Player.STATE_READY) {
                            hideLoading();
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        error.printStackTrace();
                        hideLoading();
                        // Falling behind a live window is recovered on the same source by seeking
                        // to the default position and preparing again.
                        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                            // Re-initialize player at the current live window default position.
                            player.seekToDefaultPosition();
                            player.prepare();
                        } else {
                            // Any other playback error advances to the next source in the same
                            // batch.
                            playSources(sources, requestHeaders, curIndex + 1);
                        }
                    }
                });

                player.setAudioAttributes(AudioAttributes.DEFAULT, true);
                player.setPlayWhenReady(true);
                playerView.setPlayer(player);
            }
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(sl.link));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
        } catch (Exception e) {
            hideLoading();
            e.printStackTrace();
            playNextQueuedLink();
        }
    }

    private void playUrl(String url, Map<String, String> requestHeaders) {
        boolean isPage = false;
        if (channelLink != null && "stream".equals(channelLink.type)) {
            if (channelLink.parsedGuide != null && channelLink.parsedGuide.trim().startsWith("http")) {
                isPage = true;
            }
        }
        StreamLink sl = new StreamLink();
        sl.link = url;
        if (channelLink != null && (channelLink.referer || isPage)) {
            if (isPage) { // the data is a page
                sl.originalUrl = channelLink.parsedGuide.trim();
            } else if (!"stream".equals(channelLink.type)) {
                sl.originalUrl = channelLink.data;
            }
        }
        playSources(new StreamLink[]{sl}, requestHeaders, 0);
    }

    /**
     * Clears session and expired cookies, then sets each ";"-separated piece of the cookie string
     * for webUrl and syncs. A null or empty string only performs the clearing.
     */
    private static void setCookiesForWebView(WebView view, String webUrl, String cookies) {
        CookieSyncManager syncManager = CookieSyncManager.createInstance(view.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeExpiredCookie();
        if (!TextUtils.isEmpty(cookies)) {
            String[] parts = cookies.split(";");
            for (String item : parts) {
                cookieManager.setCookie(webUrl, item);
            }
        }
        syncManager.sync();
        String cookie = cookieManager.getCookie(webUrl);
        Log.i(TAG, "setCookieForWebView, hasCookie=" + !TextUtils.isEmpty(cookie));
    }

    private void syncCookies(ChannelLink link) {
        if (webView == null || link == null || TextUtils.isEmpty(link.data)) {
            return;
        }
        try {
            SharedPreferences prefs = getSharedPreferences("crawledTokenPref", Context.MODE_PRIVATE);
            URL url = new URL(link.data);
            String host = url.getHost();
            String webUrl = url.getProtocol() + "://" + host;
            String cookie = prefs.getString(host, null);
            if (!TextUtils.isEmpty(cookie)) {
                cookie = ConfigUtils.decrypt(cookie, ConfigUtils.getKey());
                setCookiesForWebView(webView, webUrl, cookie);
            } else {
                setCookiesForWebView(webView, webUrl, null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Gives the player view a message for decoder initialisation failures, choosing between
     * querying errors, missing secure decoder, missing decoder and instantiation failure. Every
     * other cause gets the generic string.
     */
    private class ErrorMessageFormatter implements ErrorMessageProvider<PlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            String errorString = getString(R.string.error_generic);
            Throwable cause = e.getCause();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                getString(
                                        R.string.error_no_secure_decoder,
                                        decoderInitializationException.mimeType);
                    } else {
                        errorString =
                                getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString =
                            getString(
                                    R.string.error_instantiating_decoder,
                                    decoderInitializationException.codecInfo.name);
                }
            }
            return Pair.create(0, errorString);
        }
    }

    /**
     * Builds the views, configures the WebView and its client, restores saved state, then starts
     * the first playback attempt and schedules ads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        dataSourceFactory = PlayerFactory.getDataSourceFactory(this);
        httpDataSourceFactory = PlayerFactory.getHttpDataSourceFactory(this);


        // Intent extras give the starting channel and agent; saved state below overwrites them on
        // recreation.
        channel = getIntent().getParcelableExtra("channel");
        customUserAgent = getIntent().getStringExtra("userAgent");
        channelPrefs = getSharedPreferences("channelPref", Context.MODE_PRIVATE);
        scriptPrefs = getSharedPreferences("scriptPref", Context.MODE_PRIVATE);

        // The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            channel = savedInstanceState.getParcelable("mTiviChannel");
            linkIndex = savedInstanceState.getInt("mLinkIdx", 0);
            customUserAgent = savedInstanceState.getString("mUpdatedUA");
            goodStreamLink = savedInstanceState.getBoolean("mGoodStreamLink");
            streamLink = savedInstanceState.getString("mStreamLink");
            ArrayList<String> streamLinkList = savedInstanceState.getStringArrayList("mStreamLinkList");
            streamLinkQueue.addAll(streamLinkList);
        }
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setOnClickListener(v -> onLoadingLayoutClick(v));
        playerView = findViewById(R.id.videoView);
        // The built-in controller is off; the overlay provides the link, reload and next controls.
        playerView.setUseController(false);
        playerView.setErrorMessageProvider(new ErrorMessageFormatter());
        playerView.requestFocus();

        webView = findViewById(R.id.webview);
        videoLayout = findViewById(R.id.videoLayout);

        // The page scripts injected later need JavaScript, automatic windows and DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setDomStorageEnabled(true);

        // The WebView's own agent is kept before it is replaced; links with viewMode 0 switch back
        // to it.
        defaultUserAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(getUserAgent());
        CookieManager.getInstance().setAcceptCookie(true);


        // turn on all the media
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Page scripts report results by calling HtmlViewer.showResult.
        webView.addJavascriptInterface(new HtmlViewerBridge(), "HtmlViewer");

        final View defaultLayout = findViewById(R.id.defaultLayout);
        ViewGroup customViewContainer = (ViewGroup) findViewById(R.id.customViewContainer);

        // The chrome helper swaps defaultLayout for customViewContainer when the page goes
        // fullscreen; onBackPressed asks it to leave fullscreen first.
        chromeClientHelper = new FullscreenChromeHelper(defaultLayout, customViewContainer, getWindow());
        webView.setWebChromeClient(chromeClientHelper);
        webView.setWebViewClient(new WebViewClient() {

            private WebResourceResponse blockedResponse(String url) {
                if (url != null && channelLink != null && channelLink.ignoredResources != null && channelLink.ignoredResources.length() > 0) {
                    String[] blockChunks = channelLink.ignoredResources.split(";");
                    if (blockChunks != null && blockChunks.length > 0) {
                        for (String item : blockChunks) {
                            if (url.startsWith(item)) {
                                return new WebResourceResponse(
                                        "text/plain", "UTF-8",
                                        new ByteArrayInputStream("".getBytes()));
                            }
                        }
                    }
                }
                return null;
            }

            // Returning false lets the WebView follow redirects and links in place, so detection
            // keeps working on the page it navigates to.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                Logger.log("WebView", "shouldOverrideUrlLoading, request=" + request.getUrl());
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log("WebView", "shouldOverrideUrlLoading, url=" + url);
                return false;
            }

            private void playNextOnFailure() {
                playNextLink();
            }

            private void playNextOnScriptError() {
                playNextLink();
            }

            // runs on a worker thread: fetches the script and loads it on the UI thread
            private void loadScriptInBackground(WebView webView) {
                // The fetched script is cached still encrypted under cmd, so the next load of this
                // link decrypts it from preferences instead of fetching it again. An empty body or
                // any exception moves to the next link on the UI thread.
                try {
                    String url = channelLink.cmd;
                    String script = NetworkUtils.fetchWithBase(url);
                    if (TextUtils.isEmpty(script)) {
                        runOnUiThread(() -> playNextOnFailure());
                    } else {
                        scriptPrefs.edit().putString(channelLink.cmd, script).apply();
                        script = ConfigUtils.decrypt(script, ConfigUtils.getKey());
                        script = applyReplacements(script);
                        String finalScript = script;
                        runOnUiThread(() -> webView.loadUrl(finalScript));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> playNextOnScriptError());
                }
            }

            // Stops the page and plays the detected URL. The flag and the empty check make
            // repeated calls, such as the delayed fallback, do nothing.
            private void playDetectedStream() {
                if (streamLoadRequested || TextUtils.isEmpty(streamLink)) {
                    return;
                }
                streamLoadRequested = true;
                webView.stopLoading();
                webView.loadUrl("");
                playUrl(streamLink, null);
            }

            // Detection callbacks and delayed posts call this so that playback always starts on
            // the UI thread.
            private void playDetectedStreamOnUiThread() {
                runOnUiThread(() -> playDetectedStream());
            }

            // Joins the results of matched filters with ";", drops the trailing separator and adds
            // a "User-Agent:" entry to parsedGuide, then resolves the combined data with
            // ChannelLinkResolver. Results come back through this activity's listener callbacks.
            // Example: results r1 and r2 give "r1;r2;", which becomes "r1;r2".
            private void loadStreamLinks() {
                Logger.log(TAG, "loadStreamLinks, mTmpChannelLink=" + mTmpChannelLink);
                if (mTmpChannelLink == null) {
                    mTmpChannelLink = new ChannelLink();
                    mTmpChannelLink.data = "";
                    for (StreamFilter filter : streamFilters) {
                        if (!filter.isPending()) {
                            mTmpChannelLink.data += filter.getResult() + ";";
                        }
                    }
                    // If no filter matched, data stays empty and nothing is resolved;
                    // mTmpChannelLink stays set, so no further try is made until the next
                    // loadChannelLink.
                    if (mTmpChannelLink.data != null && mTmpChannelLink.data.length() > 0) {
                        mTmpChannelLink.data = mTmpChannelLink.data.substring(0, mTmpChannelLink.data.length() - 1);
                        mTmpChannelLink.parsedGuide = "User-Agent:";
                        String desktopUserAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:47.0) Gecko/20100101 Firefox/47.0";
                        // With viewMode 0 the WebView's current agent is reported, falling back to
                        // the desktop string if it is empty; other modes always report the desktop
                        // string.
                        if (channelLink != null && channelLink.viewMode == 0) {
                            String curUserAgent = webView.getSettings().getUserAgentString();
                            if (curUserAgent == null || curUserAgent.length() < 1) {
                                curUserAgent = desktopUserAgent;
                            }
                            mTmpChannelLink.parsedGuide += curUserAgent;
                        } else {
                            mTmpChannelLink.parsedGuide += desktopUserAgent;

                        }

                        Logger.log(TAG, "mTmpChannelLink.data=" + mTmpChannelLink.data);
                        final ChannelLinkResolver asyncTask = new ChannelLinkResolver(ViewActivity.this);
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTmpChannelLink);
                    }
                }
            }

            // Runs when a page has finished (after any waitingTime delay). It posts a 5 s timeout
            // that only hides the loader, then for "page" links picks the extraction step by
            // parsedMethod. Methods not listed here, such as 1, rely only on onLoadResource
            // detection.
            private void handlePageUrl(WebView webView, String url) {
                if (url != null && (url.startsWith("http") || url.startsWith("www"))) {
                    Runnable runnable = () -> {
                        hideLoading();
                    };
                    timeoutRunnables.add(runnable);
                    handler.postDelayed(runnable, 5000);
                    if (channelLink != null && channelLink.type != null && channelLink.type.equals("page")) {
                        // Method 2 uses the cached script when there is one and fetches it on a
                        // worker thread otherwise; a link without cmd skips straight to the next
                        // link.
                        if (channelLink.parsedMethod == 2) { // use script/js
                            if (channelLink.cmd != null && channelLink.cmd.length() > 0) {
                                String script = scriptPrefs.getString(channelLink.cmd, null);
                                if (!TextUtils.isEmpty(script)) {
                                    try {
                                        script = ConfigUtils.decrypt(script, ConfigUtils.getKey());
                                        script = applyReplacements(script);
                                        webView.loadUrl(script);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        playNextLink();
                                    }
                                } else {
                                    new Thread(() -> loadScriptInBackground(webView)).start();
                                }
                            } else {
                                playNextLink();
                            }
                        } else if (channelLink.parsedMethod == 3) {
                            String script = NetworkUtils.getType3Script();
                            script = applyReplacements(script);
                            webView.loadUrl(script);
                        } else if (channelLink.parsedMethod == 4) {
                            String script = NetworkUtils.getType4Script();
                            script = applyReplacements(script);
                            webView.loadUrl(script);
                        } else if (channelLink.parsedMethod == 5) {
                            String script = NetworkUtils.getType5Script();
                            script = applyReplacements(script);
                            webView.loadUrl(script);
                        } else if (channelLink.parsedMethod == 6) {
                            String script = NetworkUtils.getType6Script();
                            script = applyReplacements(script);
                            webView.loadUrl(script);
                        } else if (channelLink.parsedMethod == 8) { // stream source
                            loadStreamLinks();
                        } else if (channelLink.parsedMethod == 11) {
                            String script = NetworkUtils.getType11Script();
                            script = applyReplacements(script);
                            webView.loadUrl(script);
                        }

                    }
                }
            }

            // For "page" links: method 8 feeds resource URLs to the stream filters; other methods
            // watch for playlist URLs; after a playlist has been seen, later resources decide
            // whether ad blocking is on.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (url == null || url.length() < 1) {
                    return;
                }
                if (channelLink != null && channelLink.type != null && channelLink.type.equals("page")) {
                    if (channelLink.parsedMethod == 8) {
                        if (url.startsWith("http")) {
                            // Offers the URL to pending filters only and stops at the first that
                            // accepts it, so one URL fills at most one filter.
                            for (StreamFilter filter : streamFilters) {
                                if (!filter.isPending()) {
                                    continue;
                                }
                                if (filter.tryMatch(url)) {
                                    break;
                                }
                            }
                            // check if there is no filter left
                            boolean noFilterLeft = true;
                            for (StreamFilter filter : streamFilters) {
                                if (filter.isPending()) {
                                    noFilterLeft = false;
                                    break;
                                }
                            }
                            if (noFilterLeft) {
                                loadStreamLinks();
                                webView.stopLoading();
                                webView.loadUrl("");
                            }
                        }

                    } else if (NetworkUtils.isPlaylistUrl(url)) {
                        videoDetected = true;
                        if (channelLink.parsedMethod == 1) {
                            // A repeat of the same URL is ignored; only a new URL is stored and
                            // counted.
                            if (streamLink == null || !streamLink.equals(url)) {
                                streamLink = url;
                                // With triedCount below 2, the first playlist URL plays at once.
                                // Otherwise distinct URLs are counted and playback starts when the
                                // count reaches triedCount, with a 4 s fallback scheduled at the
                                // first. Example, triedCount 3: the first URL schedules the
                                // fallback, the third plays, and the fallback then finds
                                // streamLoadRequested set and does nothing.
                                if (channelLink.triedCount < 2) {
                                    playDetectedStreamOnUiThread();
                                } else {
                                    detectionCount += 1;
                                    if (detectionCount >= channelLink.triedCount) {
                                        playDetectedStreamOnUiThread();
                                    } else if (detectionCount == 1) {
                                        handler.postDelayed(() -> playDetectedStreamOnUiThread(), 4000);
                                    }
                                }
                            }
                        }
                    } else if (videoDetected) {
                        try {
                            URL jurl = new URL(url);
                            String path = jurl.getPath();
                            adBlockActive = NetworkUtils.isAdBlockTrigger(path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            private void checkPageUrl(WebView webView, String url) {
                handlePageUrl(webView, url);
            }

            // Only http or www URLs start extraction, so the loadUrl("") resets never do.
            // waitingTime is in seconds: 3 delays the handling by 3000 ms.
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.log(TAG, "onPageFinished, url=" + url);
                if (url != null && (url.startsWith("http") || url.startsWith("www"))) {
                    if (channelLink != null) {
                        if (channelLink.waitingTime < 1) {
                            handlePageUrl(view, url);
                        } else {
                            handler.postDelayed(() -> checkPageUrl(view, url), channelLink.waitingTime * 1000);
                        }
                    }
                }
            }

            // Each new page starts with a zero detection count and allows one more detected-stream
            // playback.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.log("WebView", "started url=" + url);
                detectionCount = 0;
                streamLoadRequested = false;
            }

            // Checked in order: no link or a whitelisted path passes through; active ad blocking
            // empties every other request unless keepLoading; images get an empty body when
            // loadImg is off; then the prefix block list, which is matched on the full URL while
            // the earlier checks use only the path.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                String url = request.getUrl().getPath();
                if (channelLink == null || NetworkUtils.isWhitelisted(url)) {
                    return super.shouldInterceptRequest(view, request);
                }
                if (adBlockActive && !channelLink.keepLoading) {
                    return new WebResourceResponse(
                            "text/plain", "UTF-8",
                            new ByteArrayInputStream("".getBytes()));
                }
                if (!channelLink.loadImg && NetworkUtils.isImageUrl(url)) {
                    return new WebResourceResponse(
                            "image/png", "UTF-8",
                            new ByteArrayInputStream("".getBytes()));
                }

                WebResourceResponse resp = blockedResponse(request.getUrl().toString());
                if (resp != null) {
                    return resp;
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Same order of checks for the older String callback; here the path is parsed from the
            // URL, and a malformed URL skips straight to the prefix list.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                if (channelLink == null || NetworkUtils.isWhitelisted(url)) {
                    return super.shouldInterceptRequest(view, url);
                }

                if (url != null && url.startsWith("http")) {
                    try {
                        URL jurl = new URL(url);
                        String path = jurl.getPath();
                        if (adBlockActive && !channelLink.keepLoading) {
                            return new WebResourceResponse(
                                    "text/plain", "UTF-8",
                                    new ByteArrayInputStream("".getBytes()));
                        }
                        if (!channelLink.loadImg && NetworkUtils.isImageUrl(path)) {
                            return new WebResourceResponse(
                                    "image/png", "UTF-8",
                                    new ByteArrayInputStream("".getBytes()));
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                }

                WebResourceResponse resp = blockedResponse(url);
                if (resp != null) {
                    return resp;
                }

                return super.shouldInterceptRequest(view, url);
            }

            // replaces each "key:value" pair of the link's extra data in the given text
            String applyReplacements(String url) {
                if (url == null) {
                    return "";
                }
                if (channelLink.parsedGuide != null && channelLink.parsedGuide.length() > 0) {
                    String[] items = channelLink.parsedGuide.split(";");
                    if (items != null && items.length > 0) {
                        for (String item : items) {
                            String[] arr = item.split(":");
                            if (arr != null && arr.length >= 2) {
                                String find = arr[0].trim();
                                String val = item.substring(arr[0].length() + 1).trim();
                                url = url.replace(find, val);
                            }
                        }
                    }
                }
                return url;
            }

        });

        selectLinkLayout = findViewById(R.id.selectLinkLayout);
        if (shouldShowLinkSelector()) {
            // hide link selector layout after 5s
            selectLinkLayout.postDelayed(() -> resetOverlay(), 5000);
        }

        // Each link button loads the link at its own index, when the channel has that many.
        link1View = findViewById(R.id.link1);
        link1View.setOnClickListener(v -> onLink1Click(v));
        link2View = findViewById(R.id.link2);
        link2View.setOnClickListener(v -> onLink2Click(v));
        link3View = findViewById(R.id.link3);
        link3View.setOnClickListener(v -> onLink3Click(v));
        reloadView = findViewById(R.id.reload);
        reloadView.setOnClickListener(v -> onReloadClick(v));
        clickableImageView = findViewById(R.id.clickableView);
        clickableImageView.setOnClickListener(v -> onOverlayClick(v));

        hdMessageView = findViewById(R.id.msgHD);
        // The HD notice disappears 5 s after the screen opens.
        hdMessageView.postDelayed(() -> hideHdMessage(), 5000);

        // A copy is made so that later add and remove in toggleFavorite work on this set and not
        // on the instance returned by preferences.
        favoriteChannels = new HashSet<>(channelPrefs.getStringSet("favoriteChannels", new HashSet<>()));
        if (favoriteChannels == null) {
            favoriteChannels = new HashSet<>();
        }

        likeView = findViewById(R.id.like);
        if (channel instanceof SoccerChannel) {
            likeView.setVisibility(View.GONE);
        }

        likeView.setOnClickListener(v -> onLikeClick(v));
        // Remembered so that finish reports a result only when the favourite state has changed.
        wasFavorite = favoriteChannels.contains(channel.id);
        // The tag "like" marks the channel as currently a favourite; toggleFavorite reads it to
        // decide which way to switch.
        for (String item : favoriteChannels) {
            if (item == null || channel == null) {
                continue;
            }
            if (item.equals(channel.id)) {
                likeView.setText(R.string.unlike);
                likeView.setTag("like");
            }
        }

        nextLinkView = findViewById(R.id.nextLink);
        nextLinkView.setOnClickListener(v -> onNextLinkClick(v));

        // The overlay starts visible and is auto-hidden 5 s later by resetOverlay.
        overlayState = OVERLAY_COLOR;
        updateOverlayViews();
        updateLinkColors();

        // Recovery order: replay the saved detected stream, otherwise the next saved queued URL,
        // otherwise load the link from scratch. channelLink is set directly because playUrl reads
        // it, without the resets that loadChannelLink does.
        if (channel != null && channel.links.size() > 0) {
            channelLink = channel.links.get(linkIndex);
            if (streamLink != null && streamLink.length() > 0) {
                playUrl(streamLink, null);
            } else if (streamLinkQueue.size() > 0) {
                String queuedLink = streamLinkQueue.remove(0);
                playUrl(queuedLink, null);
            } else {
                loadChannelLink(channel.links.get(linkIndex));
            }
        }
        // show the guide to use
        if (!channelPrefs.getBoolean("shownVideoGuide", false)) {
            // The guide is not offered while the first channel load is still needed; it is marked
            // shown only from the dialog's callback.
            boolean needsFirstLoad = ChannelLoader.needsFirstLoad();
            if (!needsFirstLoad) {
                try {
                    DialogHelper.showMessageDialog(this,
                            R.string.app_name, R.string.view_guide,
                            () -> markVideoGuideShown());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        adController = new AdManager(this);
        // Closing the interstitial finishes the activity, which completes the back navigation
        // deferred in onBackPressed.
        adController.setAdCallback(new AdManager.AdCallback() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                finish();
            }

            @Override
            public void onAdFailed() {
            }
        });
        // Unless the user is ad-free, an interstitial is loaded now and refreshed once after
        // 3900000 ms, which is 65 minutes.
        adRefreshRunnables.clear();
        if (!NetworkUtil.isAdFree()) {
            adController.loadInterstitial();
            Runnable r = () -> refreshAds();
            adRefreshRunnables.add(r);
            handler.postDelayed(r, 3900000);
        }


    }

    /**
     * The page is stopped and blanked before the WebView is destroyed; the player and ads are
     * released afterwards. adController is created in onCreate and is used here without a null
     * check.
     */
    @Override
    protected void onDestroy() {
        webView.stopLoading();
        webView.loadUrl("");
        webView.destroy();
        releasePlayer();
        adController.destroyBanners();
        adController.destroyMaxInterstitial();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adController != null) {
            adController.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adController != null) {
            adController.onResume(this);
        }
    }

    /**
     * Fetches stream sources for the channel id in the background. The activity is held weakly and
     * checked in onPostExecute; a null result, whether from failure or an empty id, leads
     * playSources on to its fallback.
     */
    private static class SourcesLoaderTask extends AsyncTask<Void, Void, StreamLink[]> {

        private WeakReference<ViewActivity> activityRef;

        private String channelId;

        @Override
        protected StreamLink[] doInBackground(Void... arg0) {
            if (!TextUtils.isEmpty(channelId)) {
                try {
                    return NetworkUtils.fetchLinks(channelId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(StreamLink[] result) {
            super.onPostExecute(result);
            ViewActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.playSources(result, null, 0);
            }
        }

        private SourcesLoaderTask(ViewActivity activity) {
            activityRef = new WeakReference<ViewActivity>(activity);
            // The id is read on the constructing thread so that doInBackground never touches the
            // activity.
            channelId = activity.channel.id;

        }

    }

    /**
     * Downloads the page body with no extra headers and hands its first playlist address to the
     * activity. A download failure gives an empty list, and so the next link.
     */
    private static class PageHtmlLoadTask extends AsyncTask<Void, Void, String> {

        private WeakReference<ViewActivity> activityRef;

        private String pageUrl;

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                HashMap headers = new HashMap();
                return NetworkUtils.fetchWithHeaders(pageUrl, headers);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ViewActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                List<String> links = new ArrayList<>();
                if (result != null && result.length() > 0) {
                    Matcher matcher = Pattern.compile("http[^\\s\"'<>]*\\.m3u8[^\\s\"'<>]*").matcher(result);
                    // The page's first playlist address; a body that holds none is handed on as it is.
                    links.add(matcher.find() ? matcher.group() : result);
                }
                activity.onUrlListResolved(links);
            }
        }

        private PageHtmlLoadTask(ViewActivity activity, String pageUrl) {
            activityRef = new WeakReference<ViewActivity>(activity);
            this.pageUrl = pageUrl;
        }

    }

    /**
     * Asks LinkDecoder for a URL for each ";"-separated item of the link's parsedGuide, together
     * with the device id and name. Items that fail or come back empty are skipped; if all fail,
     * the empty list leads to the next link.
     */
    private static class ApiStreamListTask extends AsyncTask<Void, Void, List<String>> {

        private WeakReference<ViewActivity> activityRef;

        private ChannelLink channelLink;

        @Override
        protected List<String> doInBackground(Void... arg0) {
            String link = channelLink.parsedGuide;
            // A guide of one character or less gives null, which onUrlListResolved also treats as
            // failure.
            if (link != null && link.length() > 1) {
                String[] items = channelLink.parsedGuide.split(";");
                if (items != null && items.length > 0) {
                    List<String> links = new ArrayList<>();
                    for (String item : items) {
                        try {
                            String val = LinkDecoder.requestLink(item, LinkDecoder.getApiUrl(), "2", "android", DeviceInfoProvider.getDeviceId(), DeviceInfoProvider.getDeviceName());
                            if (val != null && val.length() > 0) {
                                links.add(val.trim());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    return links;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            ViewActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.onUrlListResolved(result);
            }
        }

        private ApiStreamListTask(ViewActivity activity, ChannelLink channelLink) {
            activityRef = new WeakReference<ViewActivity>(activity);
            this.channelLink = channelLink;

        }

    }

    /**
     * The field is nulled even if release throws, so the next playSources always builds a new
     * player.
     */
    protected void releasePlayer() {
        try {
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            player = null;
        }
    }

    /**
     * Saves what onCreate restores, so a recreated screen can resume from the detected stream or
     * the remaining queue without resolving again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mTiviChannel", channel);
        outState.putInt("mLinkIdx", linkIndex);
        outState.putString("mUpdatedUA", customUserAgent);
        outState.putBoolean("mGoodStreamLink", goodStreamLink);
        outState.putString("mStreamLink", streamLink);
        ArrayList<String> streamLinkList = new ArrayList<>();
        streamLinkList.addAll(streamLinkQueue);
        outState.putStringArrayList("mStreamLinkList", streamLinkList);
    }

    /**
     * Paints the selector background, then, if the overlay is shown, displays reload and like
     * (like stays hidden for soccer channels) and as many link buttons as there are links: 1 link
     * shows none, 2 show two, 3 or more show three. A channel without links gets only the
     * background.
     */
    protected void updateOverlayViews() {
        selectLinkLayout.setBackgroundColor(overlayState);
        if (channel == null || channel.links.size() <= 0) {
            return;
        }
        if (overlayState != 0) {
            clickableImageView.setImageResource(R.drawable.ic_hide_white);
            reloadView.setVisibility(View.VISIBLE);

            if (channel instanceof SoccerChannel) {
                if (likeView.getVisibility() != View.GONE) {
                    likeView.setVisibility(View.GONE);
                }
            } else {
                if (likeView.getVisibility() != View.VISIBLE) {
                    likeView.setVisibility(View.VISIBLE);
                }
            }

            link1View.setVisibility(View.GONE);
            link2View.setVisibility(View.GONE);
            link3View.setVisibility(View.GONE);
            if (channel.links.size() == 2) {
                link1View.setVisibility(View.VISIBLE);
                link2View.setVisibility(View.VISIBLE);
            } else if (channel.links.size() > 2) {
                link1View.setVisibility(View.VISIBLE);
                link2View.setVisibility(View.VISIBLE);
                link3View.setVisibility(View.VISIBLE);
            }
            nextLinkView.setVisibility(View.GONE);
        } else {
            reloadView.setVisibility(View.GONE);
            likeView.setVisibility(View.GONE);
            link1View.setVisibility(View.GONE);
            link2View.setVisibility(View.GONE);
            link3View.setVisibility(View.GONE);
            nextLinkView.setVisibility(View.GONE);
            clickableImageView.setImageBitmap(null);
        }
    }

    /**
     * Starts a fresh attempt for one link. Radio channels skip the first-load gate. Pending
     * timeouts are cancelled, the page is blanked, the player is released and all detection state
     * is cleared before the link type picks the strategy. Without a network connection, only a
     * toast is shown.
     */
    protected void loadChannelLink(ChannelLink link) {
        boolean isRadio = false;
        if (channel != null && channel.category != null) {
            if (channel.category.toLowerCase(Locale.US).contains("radio")) {
                isRadio = true;
            }
        }
        if (!isRadio && ChannelLoader.needsFirstLoad()) {
            return;
        }
        // Cancelling these stops a previous page's 5 s timeout from hiding the loader of the new
        // attempt.
        for (Runnable item : timeoutRunnables) {
            handler.removeCallbacks(item);
        }
        timeoutRunnables.clear();
        channelLink = link;
        videoLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        webView.stopLoading();
        webView.loadUrl("");
        releasePlayer();
        adBlockActive = false;
        videoDetected = false;
        streamLink = null;
        goodStreamLink = false;
        streamLoadRequested = false;
        detectionCount = 0;
        mTmpChannelLink = null;
        updateLinkColors();


        if (channelLink != null) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                showLoading();
                if (channelLink.type != null && channelLink.type.equals("stream")) {
                    // stream, play directly
                    String[] items = channelLink.data.split(";");
                    if (items != null && items.length > 0) {
                        streamLinkQueue.clear();
                        for (String item : items) {
                            streamLinkQueue.add(item);
                        }
                        String queuedLink = streamLinkQueue.remove(0);
                        playUrl(queuedLink, null);
                    }

                } else if (channelLink.type != null && channelLink.type.equals("api")) {
                    // For "api" links, method 1 resolves each guide item through LinkDecoder and
                    // method 2 fetches sources by channel id.
                    if (channelLink.parsedMethod == 1) {
                        ApiStreamListTask task = new ApiStreamListTask(this, channelLink);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (channelLink.parsedMethod == 2) {
                        SourcesLoaderTask sourceLoader = new SourcesLoaderTask(this);
                        sourceLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                } else if (channelLink.parsedMethod == 7) {
                    ChannelLinkResolver asyncTask = new ChannelLinkResolver(this);
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channelLink);
                } else if (channelLink.parsedMethod == 9) {
                    if (!TextUtils.isEmpty(channelLink.data)) {
                        NetworkRequestTask asyncTask = new NetworkRequestTask(this, this);
                        LinkRequest request = new ChannelLinkRequest(channelLink.data);
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                    }

                } else if (channelLink.parsedMethod == 10) {
                    if (!TextUtils.isEmpty(channelLink.data)) {
                        ChannelConfigLoader asyncTask = new ChannelConfigLoader(this, channelLink.data, channelLink.parsedGuide, this);
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                } else {
                    // The remaining links are web pages: viewMode 0 restores the WebView's own
                    // agent, other modes use the custom or desktop agent.
                    if (channelLink.viewMode == 0) {// default mobile devices
                        webView.getSettings().setUserAgentString(defaultUserAgent);
                    } else {
                        webView.getSettings().setUserAgentString(getUserAgent());
                    }
                    if (channelLink.parsedMethod == 8) { // stream sources
                        // get filter from extra
                        streamFilters.clear();
                        if (channelLink.parsedGuide != null && channelLink.parsedGuide.length() > 0) {
                            String[] items = channelLink.parsedGuide.split(";");
                            if (items != null && items.length > 0) {
                                for (String item : items) {
                                    StreamFilter streamFilter = new StreamFilter(item);
                                    streamFilters.add(streamFilter);
                                }
                            }
                        }
                    }
                    // Image loading follows loadImg, in line with the empty image responses from
                    // shouldInterceptRequest.
                    if (channelLink.loadImg) {
                        webView.getSettings().setLoadsImagesAutomatically(true);
                        webView.getSettings().setBlockNetworkImage(false);
                    } else {
                        webView.getSettings().setLoadsImagesAutomatically(false);
                        webView.getSettings().setBlockNetworkImage(true);
                    }
                    // load the real link
                    syncCookies(channelLink);
                    webView.loadUrl(channelLink.data);
                }
            } else {
                try {
                    Toast.makeText(getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Also hides the next-link button. Only indexes 0 to 2 have a button, so a higher index
     * highlights nothing.
     */
    protected void updateLinkColors() {
        nextLinkView.setVisibility(View.GONE);
        int selectColor = getResources().getColor(R.color.selected_link);
        int unselectColor = getResources().getColor(R.color.normal_link);
        link1View.setTextColor(unselectColor);
        link2View.setTextColor(unselectColor);
        link3View.setTextColor(unselectColor);
        switch (linkIndex) {
            case 0:
                link1View.setTextColor(selectColor);
                break;
            case 1:
                link2View.setTextColor(selectColor);
                break;
            case 2:
                link3View.setTextColor(selectColor);
                break;
        }
    }

    /**
     * Advances without wrapping: with 3 links and index 2, 2 >= 2 holds, so the loader is hidden
     * and false is returned. Unlike onReloadClick, it never goes back to the first link.
     */
    protected boolean playNextLink() {
        if (channel == null || linkIndex >= channel.links.size() - 1) {

            hideLoading();
            return false;
        }

        linkIndex++;
        loadChannelLink(channel.links.get(linkIndex));
        return true;
    }

    /**
     * The view's tag holds the current state. The id is removed or added, and the preference is
     * rewritten with a remove followed by a put, each applied on its own.
     */
    protected void toggleFavorite(View view) {
        if (likeView.getTag() != null && likeView.getTag().toString().equals("like")) {
            likeView.setText(R.string.like);
            likeView.setTag("unlike");
            favoriteChannels.remove(channel.id);
        } else {
            likeView.setText(R.string.unlike);
            likeView.setTag("like");
            favoriteChannels.add(channel.id);
        }

        channelPrefs.edit().remove("favoriteChannels").apply();
        channelPrefs.edit().putStringSet("favoriteChannels", favoriteChannels).apply();

    }

    /**
     * A fullscreen page only leaves fullscreen. Otherwise the page and player stop, and back goes
     * through at once if the user is ad-free or no interstitial could be shown; when one is shown,
     * onAdClosed finishes the screen.
     */
    @Override
    public void onBackPressed() {
        Logger.log(TAG, "onBackPressed");
        if (chromeClientHelper == null || !chromeClientHelper.exitFullscreen()) {
            stopAll();
            if (NetworkUtil.isAdFree()) {
                super.onBackPressed();
            } else if (!adController.showInterstitial()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void finish() {
        // Pending ad refreshes are cancelled so they cannot run after the screen has closed.
        for (Runnable item : adRefreshRunnables) {
            handler.removeCallbacks(item);
        }
        adRefreshRunnables.clear();
        // A result is set only when the favourite state differs from the one at start, telling the
        // caller which channel changed and its new state.
        boolean isFav = favoriteChannels.contains(channel.id);
        if (isFav != wasFavorite) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("channel", channel);
            resultIntent.putExtra("isFavoriteChannel", isFav);
            setResult(Activity.RESULT_OK, resultIntent);
        }
        super.finish();
    }

    /**
     * Stops the page and releases the player; errors are only logged so that back navigation still
     * goes on.
     */
    private void stopAll() {
        try {
            stopWebLoading();
            releasePlayer();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void stopWebLoading() {
        if (webView != null) {

            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Result of the method 9 request: an empty answer moves to the next link, anything else is
     * played with no extra headers.
     */
    @Override
    public void onResult(String url) {
        if (url == null || url.length() <= 0) {
            playNextLink();
        } else {
            playUrl(url, null);
        }
    }

    /**
     * Common sink for the loader tasks: the list replaces the queue, and its first URL is played
     * while the rest wait as fallbacks. Null or empty moves to the next link.
     */
    @Override
    public void onUrlListResolved(List<String> links) {
        if (links == null || links.size() <= 0) {
            playNextLink();
        } else {
            streamLinkQueue.clear();
            streamLinkQueue.addAll(links);
            String queuedLink = streamLinkQueue.remove(0);
            playUrl(queuedLink, null);
        }
    }

    @Override
    public void onResolveStarted() {
        showLoading();
    }

    /**
     * Only the web URL is used; the script argument is ignored, and an empty URL gives an empty
     * list and so the next link.
     */
    @Override
    public void onUrlPairResolved(String webUrl, String javascript) {
        List<String> links = new ArrayList<>();
        if (!TextUtils.isEmpty(webUrl)) {
            links.add(webUrl);
        }
        onUrlListResolved(links);
    }

    @Override
    public void onHtmlResolved(String html) {
    }

    @Override
    public void onLinkError(String errorMsg) {
    }

    /**
     * Receiver for page scripts. Its calls arrive on a WebView thread and not the UI thread, so
     * every result is posted with runOnUiThread.
     */
    class HtmlViewerBridge {

        private void hideLoadingAndNext() {
            hideLoading();
            playNextLink();
        }

        /**
         * The page is stopped first. An http URL containing ".m3u8" is played with the given
         * headers; any other http URL is downloaded to find a playlist in its body; anything else
         * moves to the next link.
         */
        private void playOrFetch(String streamUrl, HashMap head) {
            stopWebLoading();
            if (streamUrl != null && streamUrl.startsWith("http") && streamUrl.contains(".m3u8")) {
                // straightly play url
                playUrl(streamUrl, head);
            } else if (streamUrl != null && streamUrl.startsWith("http")) {
                // reload html to get straight m3u8
                PageHtmlLoadTask task = new PageHtmlLoadTask(ViewActivity.this, streamUrl);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                hideLoading();
                playNextLink();
            }
        }

        /**
         * Show result.
         *
         * @param streamUrl the stream url
         * @param err       the error
         */
        @JavascriptInterface
        public void showResult(final String streamUrl, String headerPairs, int err) {
            Logger.log(TAG, "showResult, url=" + streamUrl + ", err=" + err + ", hd=" + headerPairs);
            if (err != 0 || TextUtils.isEmpty(streamUrl)) {
                runOnUiThread(() -> hideLoadingAndNext());
            } else {
                String url = streamUrl.trim();
                if (url.startsWith("\"")) {
                    url = url.substring(1);
                }
                if (url.endsWith("\"")) {
                    url = url.substring(0, url.length() - 1);
                }
                url = url.trim();
                HashMap head = new HashMap();
                if (!TextUtils.isEmpty(headerPairs)) {
                    String[] parts = headerPairs.split(";");
                    if (parts != null && parts.length > 0) {
                        for (String part : parts) {
                            String[] subs = part.split(":");
                            if (subs != null && subs.length >= 2) {
                                String key = subs[0].trim();
                                String val = part.substring(subs[0].length() + 1).trim();
                                head.put(key, val);
                            }
                        }
                    }
                }
                final String finalUrl = url;
                runOnUiThread(() -> playOrFetch(finalUrl, head));
            }
        }
    }

}
