/*
 * Runs ChannelLoader against a local content server and checks what it delivers and what it
 * stores. Each test writes its served files under a fresh temporary root and may seed a cached
 * list first; load runs the loader on the thread pool and waits for the listener's call flagged
 * isFirst. Assertions then read back the channel prefs, the encrypted channels.json and the token
 * and script prefs.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.Served.URL;
import static testutil.Served.channel;
import static testutil.Served.json;
import static testutil.Served.list;
import static testutil.Served.metadata;
import static testutil.Served.page;
import static testutil.Served.put;
import static testutil.Served.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brinotra.tvonline.App;
import com.brinotra.tvonline.model.ChannelLink;
import com.brinotra.tvonline.model.ChannelMetadata;
import com.brinotra.tvonline.model.TiviChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.network.ConfigUtils;
import stubs.server.ContentServer;
import testutil.Screen;

@RunWith(RobolectricTestRunner.class)
public class ChannelLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One-channel lists that differ only in id and name, so a test can tell whether the cached or
     * the served list came out.
     */
    private static final String OLD = list(channel("cu", "Kênh cũ", "VTV", 1, "", stream("cu")));
    private static final String NEW = list(channel("moi", "Kênh mới", "VTV", 1, "", stream("moi")));

    private File root;
    private App app;
    private SharedPreferences prefs;
    private List<List<TiviChannel>> published = new ArrayList<>();
    private List<TiviChannel> result;
    private boolean done;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder();
        ContentServer.start(root, 18089);
        app = App.getInstance();
        prefs = app.getSharedPreferences("channelPref", Context.MODE_PRIVATE);
    }

    private List<TiviChannel> load() throws Exception {
        ChannelLoader.ChannelLoadListener listener = new ChannelLoader.ChannelLoadListener() {
            public void onLoadStarted() {}

            public void onChannelsLoaded(ChannelMetadata metadata, List<TiviChannel> channels, boolean isFirst) {
                // The isFirst call ends the wait and becomes the result; every other call's list
                // is kept in published, in arrival order.
                if (isFirst) { result = channels; done = true; } else published.add(channels);
            }
        };
        // Reset before each run, since a test may load twice and the second wait must not pass on
        // the first run's flag.
        done = false;
        new ChannelLoader(app, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Screen.settle(() -> done, 30));
        return result;
    }

    private void cache(String updateTime, String channels) throws Exception {
        // Seeds the places the loader is checked to write: the metadata JSON under channelMetadata
        // and the list, encrypted with ConfigUtils' key, in channels.json; commit writes
        // synchronously, before the loader starts.
        prefs.edit().putString("channelMetadata", json(metadata(updateTime, ""))).commit();
        Files.write(new File(app.getFilesDir(), "channels.json").toPath(),
                ConfigUtils.encrypt(json(channels), ConfigUtils.getKey()).getBytes("UTF-8"));
    }

    private static List<String> names(List<TiviChannel> channels) {
        List<String> names = new ArrayList<>();
        for (TiviChannel channel : channels) names.add(channel.name);
        return names;
    }

    @Test
    public void newerListIsDownloadedSavedEncryptedAndGetsTheTokensLinks() throws Exception {
        // The cached list has the older update time and the served metadata a later one, so the
        // served list gets downloaded.
        cache("08:00 01/06/2024", OLD);
        String served = list(
                channel("vtv1", "VTV1", "VTV", 1, "", stream("vtv1"), page(7, "", ",'data2':'fpt_vtv1'")),
                channel("hue", "Huế", "Địa phương", 3, "", page(7, "", ",'data2':'fpt_hue'")),
                channel("vtv3", "VTV3", "VTV", 1, "", page(2, URL + "vtv3.html", ",'cmd':'js/vtv3.js'")));
        put(root, "metadata.json", metadata("09:00 01/06/2024", ""));
        put(root, "list.json", served);
        put(root, "token.json", "[{'Token':'t','Token2':'t2','Key':'k','vtvUrl':'" + URL + "vtv.json','tonghopUrl':'"
                + URL + "none.json','diaphuongUrl':''}]");
        put(root, "vtv.json", "[{'id':'VTV1','url':'" + URL + "fpt1.m3u8'}]");
        put(root, "webAuthen", "auth-1");
        put(root, "js/vtv3.js", "script-3");

        List<TiviChannel> channels = load();

        // The cached list is delivered first through a call not flagged isFirst, and the
        // downloaded one, in served order, is the result.
        assertEquals(List.of("Kênh cũ"), names(published.get(0)));
        assertEquals(List.of("VTV1", "Huế", "VTV3"), names(channels));
        String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), "channels.json").toPath()), "UTF-8");
        // The plain channel name must not appear in the stored file, yet decrypting it gives back
        // exactly the served JSON.
        assertFalse(stored.contains("VTV1"));
        assertEquals(json(served), ConfigUtils.decrypt(stored, ConfigUtils.getKey()));
        assertTrue(prefs.getString("channelMetadata", "").contains("09:00 01/06/2024"));
        boolean fptApplied = false;
        // The vtv.json URL must be among the first channel's links; Huế's only link, a page(7 ...)
        // link with no entry for it, is dropped, leaving none.
        for (ChannelLink link : channels.get(0).links) fptApplied |= (URL + "fpt1.m3u8").equals(link.data);
        assertTrue(fptApplied);
        assertTrue(channels.get(1).links.isEmpty());
        // The matched links are kept encrypted under fLinks, the served webAuthen body under
        // crawledTokenPref, and the script named by VTV3's cmd under its path in scriptPref.
        assertTrue(ConfigUtils.decrypt(prefs.getString("fLinks", null), ConfigUtils.getKey()).contains("fpt1.m3u8"));
        assertEquals("auth-1", app.getSharedPreferences("crawledTokenPref", Context.MODE_PRIVATE).getString("webAuthen", null));
        assertEquals("script-3", app.getSharedPreferences("scriptPref", Context.MODE_PRIVATE).getString("js/vtv3.js", null));
    }

    @Test
    public void equalUpdateTimeReparsesTheCachedList() throws Exception {
        cache("08:00 01/06/2024", OLD);
        // The update time is the same on both sides, so the cached list is parsed again and the
        // served NEW list is never taken.
        put(root, "metadata.json", metadata("08:00 01/06/2024", ""));
        put(root, "list.json", NEW);
        assertEquals(List.of("Kênh cũ"), names(load()));
    }

    @Test
    public void unparsableUpdateTimeDownloads() throws Exception {
        cache("08:00 01/06/2024", OLD);
        // An update time that cannot be parsed counts as changed, so the served list is
        // downloaded.
        put(root, "metadata.json", metadata("soon", ""));
        put(root, "list.json", NEW);
        assertEquals(List.of("Kênh mới"), names(load()));
    }

    @Test
    public void reviewKeepsHotChannelsAndSavesNothingUntilReviewIsDisabled() throws Exception {
        put(root, "metadata.json", metadata("09:00 01/06/2024", ",'review':true"));
        put(root, "list.json", list(
                channel("a", "VTV1", "VTV", 1, ",'vtId':'1'", stream("a")),
                channel("b", "HTV7", "HTV", 2, ",'hpId':'7'", stream("b")),
                channel("c", "VOV1", "Kênh Radio", 4, "", stream("c")),
                channel("d", "Phim", "Giải trí", 5, "", stream("d"))));

        // With the 'review' metadata flag on, Phim is dropped and the other three kept, and
        // neither the list file nor the metadata is saved.
        assertEquals(List.of("VTV1", "HTV7", "VOV1"), names(load()));
        assertFalse(new File(app.getFilesDir(), "channels.json").exists());
        assertNull(prefs.getString("channelMetadata", null));

        // disableReview in channelPref turns that filter off; as nothing was cached, the second
        // load downloads again and keeps all four.
        prefs.edit().putBoolean("disableReview", true).commit();
        assertEquals(List.of("VTV1", "HTV7", "VOV1", "Phim"), names(load()));
    }

    @Test
    public void savedFLinksAreAppliedToTheCachedList() throws Exception {
        cache("08:00 01/06/2024", list(channel("vtv1", "VTV1", "VTV", 1, "", page(7, "", ",'data2':'fpt_vtv1'"))));
        prefs.edit().putString("fLinks", ConfigUtils.encrypt(
                json("[{'id':'vtv1','url':'" + URL + "saved.m3u8'}]"), ConfigUtils.getKey())).commit();

        // Nothing is served: the metadata fetch fails and the cached list is the result.
        List<TiviChannel> channels = load();
        // The saved fLinks URL replaces the page(7 ...) link's data in the published cached list
        // and in the result alike.
        assertEquals(URL + "saved.m3u8", published.get(0).get(0).links.get(0).data);
        assertEquals(URL + "saved.m3u8", channels.get(0).links.get(0).data);
    }

    @Test
    public void linksAreFilteredDecryptedAndOrdered() throws Exception {
        // Encrypted with the same key the loader decrypts with, so this page(9 ...) link must come
        // out as the plain URL.
        String hidden = ConfigUtils.encrypt(URL + "hidden.m3u8", ConfigUtils.getKey());
        put(root, "metadata.json", metadata("09:00 01/06/2024", ""));
        put(root, "list.json", list(channel("a", "VTV1", "VTV", 1, "",
                page(3, URL + "p3.html", ""), page(1, URL + "p1.html", ""),
                page(9, hidden, ""), page(10, URL + "p10.html", ",'debug':true"),
                page(10, URL + "new.html", ",'requiredVersion':99999"), stream("s"))));

        List<ChannelLink> links = load().get(0).links;

        // Of six links, the debug one and the one asking for version 99999 are dropped.
        assertEquals(4, links.size());
        List<String> first = List.of(links.get(0).data, links.get(1).data);
        // The decrypted link and the stream come first in either order, then p1 ahead of p3,
        // though p3 was served first.
        assertTrue(first.contains(URL + "hidden.m3u8") && first.contains(URL + "s.m3u8"));
        assertEquals(URL + "p1.html", links.get(2).data);
        assertEquals(URL + "p3.html", links.get(3).data);
    }
}
