/*
 * Opens ViewActivity or VideoScheduleActivity with a channel holding hand-built ChannelLinks. Each
 * test checks the URL the ExoPlayer ends up playing, the headers on its HTTP source, or what the
 * embedded WebView loads. Files that a link or its resolver fetches are written into the served
 * temporary folder before the activity opens. Tests then call the WebViewClient or the HtmlViewer
 * JavaScript bridge directly, because the shadow WebView does not run pages. played reads the
 * current media item, awaitPlayed polls for it, and headers reads the default request properties
 * of the factory PlayerFactory hands out.
 */
package com.brinotra.tvonline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.ChannelLink;
import com.brinotra.tvonline.model.TiviChannel;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import app.network.ConfigUtils;
import app.network.LinkDecoder;
import playback.PlayerFactory;
import stubs.server.ContentServer;
import testutil.Screen;
import testutil.Served;

/** The player: every kind of channel link, its error paths, and the controls. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static final String URL = Served.URL;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File root;

    @Before
    public void serve() throws Exception {
        // The server serves the folder root while tests add files to it afterwards, so each file
        // must be written before the activity that fetches it opens.
        root = folder.getRoot();
        ContentServer.start(root, 18089);
    }

    /**
     * type, parsedMethod, data and parsedGuide are the fields the tests vary; the method number
     * picks how a page or api link is resolved, as with 7, 9 and 10 below.
     */
    static ChannelLink link(String type, int method, String data, String guide) {
        ChannelLink link = new ChannelLink();
        link.type = type;
        link.parsedMethod = method;
        link.data = data;
        link.parsedGuide = guide;
        return link;
    }

    /**
     * The channel id vtv1 is what the like test later looks for in favoriteChannels.
     */
    private Intent intent(Class<? extends ViewActivity> screen, ChannelLink... links) {
        TiviChannel channel = new TiviChannel();
        channel.id = "vtv1";
        channel.name = "VTV1";
        channel.links.addAll(Arrays.asList(links));
        return new Intent(context, screen).putExtra("channel", channel);
    }

    private VideoScheduleActivity open(ChannelLink... links) {
        return Robolectric.buildActivity(VideoScheduleActivity.class, intent(VideoScheduleActivity.class, links)).setup().get();
    }

    static String played(ViewActivity activity) {
        Player player = activity.playerView.getPlayer();
        // Returns null while there is no player or no media item yet, so awaitPlayed can poll
        // before playback starts.
        return player == null || player.getCurrentMediaItem() == null ? null
                : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static void awaitPlayed(ViewActivity activity, String url) throws InterruptedException {
        // settle's result is ignored; the assert that follows reports the URL actually played if
        // the wait ran out.
        Screen.settle(() -> url.equals(played(activity)), 30);
        assertEquals(url, played(activity));
    }

    /** The request headers the player's HTTP source was handed. */
    private Map<String, String> headers() {
        HttpDataSource.Factory factory = PlayerFactory.getHttpDataSourceFactory(context);
        // Reads the private defaultRequestProperties field by reflection; its snapshot holds the
        // headers the activity set, such as Referer.
        HttpDataSource.RequestProperties properties = ReflectionHelpers.getField(factory, "defaultRequestProperties");
        return properties.getSnapshot();
    }

    private WebViewClient client(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getWebViewClient();
    }

    @Test
    public void streamUrlsPlayInTurnWithTheRefererThenTheNextLink() throws Exception {
        // The first link's data holds two URLs separated by ";". Both fail as non-playlists, so
        // the player moves on to the second link (linkIndex 1), whose guide becomes the Referer.
        Served.put(root, "bad1.m3u8", "not a playlist");
        Served.put(root, "bad2.m3u8", "not a playlist");
        VideoScheduleActivity activity = open(link("stream", 0, URL + "bad1.m3u8;" + URL + "bad2.m3u8", null),
                link("stream", 0, URL + "last.m3u8", URL + "page.html"));
        awaitPlayed(activity, URL + "last.m3u8");
        assertEquals(1, activity.linkIndex);
        assertEquals(URL + "page.html", headers().get("Referer"));
    }

    @Test
    public void apiLinkOneAsksTheLinkApiForItsItems() throws Exception {
        // The response is served at the path of LinkDecoder's API URL, so the request lands on the
        // local server; the body is the stream URL to play.
        Served.put(root, Uri.parse(LinkDecoder.getApiUrl()).getPath(), URL + "api.m3u8");
        awaitPlayed(open(link("api", 1, "", "vtv1;vtv1hd")), URL + "api.m3u8");
    }

    @Test
    public void apiLinkTwoPlaysTheServedSourcesWithTheirReferer() throws Exception {
        // With method 2, the player fetches index.json, plays each item's link and sends its
        // originalUrl as the Referer.
        Served.put(root, "index.json", "[{'id':'1','name':'HD','link':'" + URL + "src.m3u8','originalUrl':'" + URL + "from.html'}]");
        awaitPlayed(open(link("api", 2, "", null)), URL + "src.m3u8");
        assertEquals(URL + "from.html", headers().get("Referer"));
    }

    @Test
    public void pageLinksSevenNineAndTenResolveTheirStream() throws Exception {
        // With method 7, the stream URL is expected alone on a line of the fetched text.
        Served.put(root, "p7.txt", URL + "r7.m3u8\n");
        awaitPlayed(open(link("page", 7, URL + "p7.txt", "Referer:" + URL)), URL + "r7.m3u8");

        // With method 9, the stream URL is expected after "stream=" in the fetched text.
        Served.put(root, "feed9.txt", "stream=" + URL + "r9.m3u8");
        awaitPlayed(open(link("page", 9, URL + "feed9.txt", null)), URL + "r9.m3u8");

        // Method 10 plays its data URL and takes extra headers from the index.json entry whose
        // host matches localhost. Setting referer to true makes the stream URL itself the Referer.
        Served.put(root, "index.json", "[{'host':'localhost','streamHeader':[{'name':'X-Token','value':'t10'}]}]");
        ChannelLink ten = link("page", 10, URL + "r10.m3u8", null);
        ten.referer = true;
        awaitPlayed(open(ten), URL + "r10.m3u8");
        assertEquals("t10", headers().get("X-Token"));
        assertEquals(URL + "r10.m3u8", headers().get("Referer"));
    }

    @Test
    public void webPageRunsItsScriptFetchedOnceAndCached() throws Exception {
        // The script is encrypted with ConfigUtils' key. After the page finishes, the activity
        // fetches it from cmd, decrypts it and replaces CHANNEL with the guide's value, turning
        // "CHANNEL:vtv1" into play(vtv1).
        String encrypted = ConfigUtils.encrypt("javascript:play(CHANNEL)", ConfigUtils.getKey());
        Served.put(root, "scripts/s2.txt", encrypted);
        ChannelLink page = link("page", 2, URL + "page2.html", "CHANNEL:vtv1");
        page.cmd = "scripts/s2.txt";
        VideoScheduleActivity activity = open(page);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(URL + "page2.html", shadowOf(web).getLastLoadedUrl());
        client(activity).onPageFinished(web, URL + "page2.html");
        Screen.settle(() -> "javascript:play(vtv1)".equals(shadowOf(web).getLastLoadedUrl()), 10);
        assertEquals("javascript:play(vtv1)", shadowOf(web).getLastLoadedUrl());
        // The fetched script stays cached under its cmd path in encrypted form, so later opens
        // need not fetch it again.
        assertEquals(encrypted, context.getSharedPreferences("scriptPref", Context.MODE_PRIVATE).getString("scripts/s2.txt", null));

        // a built-in script (3) is the one cached under its name, decrypted like the link's own
        context.getSharedPreferences("scriptPref", Context.MODE_PRIVATE).edit().putString("type3", encrypted).commit();
        // No cmd is set and nothing waits before the assert: the cached type3 script is applied
        // within onPageFinished.
        activity = open(link("page", 3, URL + "page3.html", "CHANNEL:vtv3"));
        WebView web3 = activity.findViewById(R.id.webview);
        client(activity).onPageFinished(web3, URL + "page3.html");
        assertEquals("javascript:play(vtv3)", shadowOf(web3).getLastLoadedUrl());
    }

    @Test
    public void webPagePlaysAStreamSeenAmongItsResourcesAndBlocksWhatItSays() throws Exception {
        ChannelLink page = link("page", 1, URL + "page1.html", null);
        page.ignoredResources = "http://ads.test/";
        VideoScheduleActivity activity = open(page);
        WebView web = activity.findViewById(R.id.webview);
        WebViewClient client = client(activity);
        // Requests are answered by kind: an image URL gets an image/png response, a URL under
        // ignoredResources gets a text/plain one, and anything else gets null so the WebView loads
        // it itself.
        assertEquals("image/png", client.shouldInterceptRequest(web, "http://img.test/logo.png").getMimeType());
        assertEquals("text/plain", client.shouldInterceptRequest(web, "http://ads.test/pop.js").getMimeType());
        assertNull(client.shouldInterceptRequest(web, "http://cdn.test/player.js"));
        // A .m3u8 URL seen among the page's resources is handed to the player.
        client.onLoadResource(web, URL + "seen.m3u8");
        awaitPlayed(activity, URL + "seen.m3u8");
    }

    @Test
    public void rotationReleasesTheOldPlayerAndPageAndReplaysTheSeenStream() throws Exception {
        // Uses plain ViewActivity, so recreate() builds a new instance of the same screen.
        ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class,
                intent(ViewActivity.class, link("page", 1, URL + "page1.html", null))).setup();
        ViewActivity old = controller.get();
        WebView web = old.findViewById(R.id.webview);
        client(old).onLoadResource(web, URL + "seen.m3u8");
        awaitPlayed(old, URL + "seen.m3u8");
        Player player = old.playerView.getPlayer();
        // Keeps the old player's playback thread so the test can show that release ends it.
        Thread playback = ((ExoPlayer) player).getPlaybackLooper().getThread();
        controller.recreate();
        // join waits at most 5000 ms; isAlive then shows whether the old player was released.
        playback.join(5000);
        assertFalse(playback.isAlive());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // A late answer to the old instance must not replace its released player, and the new
        // instance must replay the stream seen before the rotation.
        old.onUrlListResolved(Arrays.asList(URL + "late.m3u8")); // a resolver answering the old screen
        assertSame(player, old.playerView.getPlayer());
        assertEquals(URL + "seen.m3u8", played(controller.get()));
    }

    @Test
    public void streamFiltersHandTheirMatchesToTheResolver() throws Exception {
        Served.put(root, "live/f8.m3u8", "#EXTM3U\n");
        // The method 8 guide "f8.m3u8" acts as a filter: player.js does not contain it, so nothing
        // plays, while the URL with a query string does and is played as it stands.
        VideoScheduleActivity activity = open(link("page", 8, URL + "page8.html", "f8.m3u8"));
        WebView web = activity.findViewById(R.id.webview);
        client(activity).onLoadResource(web, URL + "player.js");
        assertNull(played(activity));
        client(activity).onLoadResource(web, URL + "live/f8.m3u8?t=1");
        awaitPlayed(activity, URL + "live/f8.m3u8?t=1");
    }

    @Test
    public void bridgeResultMovesOnPlaysOrFetchesThePageForItsUrl() throws Exception {
        VideoScheduleActivity activity = open(link("page", 3, URL + "page3.html", null), link("stream", 0, URL + "next.m3u8", null));
        ViewActivity.HtmlViewerBridge bridge = (ViewActivity.HtmlViewerBridge)
                shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("HtmlViewer");
        // An empty result with a last argument of 1 moves on to the next link, next.m3u8.
        bridge.showResult("", null, 1);
        awaitPlayed(activity, URL + "next.m3u8");

        // A quoted URL is played without its quotes, with headers parsed from "Name: value" pairs
        // separated by ";".
        bridge.showResult("\"" + URL + "b.m3u8\"", "X-Head: v;X-Other: w", 0);
        assertEquals(URL + "b.m3u8", played(activity));
        assertEquals("v", headers().get("X-Head"));

        Served.put(root, "b.html", "<html><video src='" + URL + "c.m3u8'></video></html>");
        // A URL that is not a stream is fetched, and the video src found in its HTML is played.
        bridge.showResult(URL + "b.html", null, 0);
        awaitPlayed(activity, URL + "c.m3u8");
    }

    @Test
    @Config(qualifiers = "land")
    public void controlsSwitchLinksLikeAndBackLeavesFullScreenFirst() throws Exception {
        VideoScheduleActivity activity = open(link("stream", 0, URL + "x.m3u8", null), link("stream", 0, URL + "y.m3u8", null));
        // The link2 button switches to the second link and plays it at once.
        activity.findViewById(R.id.link2).performClick();
        assertEquals(1, activity.linkIndex);
        assertEquals(URL + "y.m3u8", played(activity));

        // Like adds the channel id to favoriteChannels straight away.
        activity.findViewById(R.id.like).performClick();
        assertTrue(context.getSharedPreferences("channelPref", Context.MODE_PRIVATE).getStringSet("favoriteChannels", null).contains("vtv1"));

        // Under the land qualifier, the player starts in full screen.
        assertTrue(activity.isFullScreen);
        // The first back press only leaves full screen; the second one finishes.
        activity.onBackPressed();
        assertFalse(activity.isFullScreen);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        activity.finish(); // Robolectric's Activity.onBackPressed finishes without calling the override
        // The result reports the like as isFavoriteChannel true, which MainActivity uses to update
        // its favourites.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isFavoriteChannel", false));
    }
}
