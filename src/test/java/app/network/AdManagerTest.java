/*
 * Drives the main, player and soccer screens under Robolectric against a local content server
 * holding one channel and an empty token list. Main-looper time is advanced by hand, so each test
 * can check what has happened before and after a given delay. The last test swaps in a native ads
 * manager that reports itself loaded, to check the list layout around the ad rows.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Served.channel;
import static testutil.Served.json;
import static testutil.Served.list;
import static testutil.Served.metadata;
import static testutil.Served.put;
import static testutil.Served.stream;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.activity.MainActivity;
import com.brinotra.tvonline.activity.SoccerActivity;
import com.brinotra.tvonline.activity.ViewActivity;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.model.TiviChannel;
import com.facebook.ads.NativeAdsManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ContentServer;
import testutil.Screen;

/** Ads: the ad networks never fill, and the app goes on. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File root;

    @Before
    public void serve() throws Exception {
        root = tmp.newFolder();
        // Files are in place before the server starts; the refresh test changes two of them later.
        put(root, "metadata.json", metadata("08:00 01/06/2024", ""));
        put(root, "list.json", list(channel("vtv1", "VTV1", "VTV", 1, "", stream("vtv1"))));
        put(root, "token.json", "[]");
        ContentServer.start(root, 18089);
    }

    private static List<String> grid(MainActivity main) {
        return Screen.grid((RecyclerView) main.findViewById(R.id.recycler_view));
    }

    @Test
    public void firstChannelLoadWaitsForTheNoFillAndTheAdDialogClosesASecondAfterTheError() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // The ad networks answer on the main looper: the load starts there (its home guide shows).
        shadowOf(Looper.getMainLooper()).idle();
        // Running the queued main-looper work shows a newer dialog on top, yet the progress dialog
        // stays until one more second of looper time has passed.
        assertNotSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());
        assertTrue(Screen.settle(() -> grid(main).contains("VTV1"), 30));
    }

    @Test
    public void refreshWithNoNativeAdsLoadedReloadsByTheTenSecondFallback() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(Screen.settle(() -> grid(main).contains("VTV1"), 30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the start-up fallback has run
        // The tab click and the refresh start from a settled screen that already shows the first
        // load.
        main.findViewById(R.id.tvTab).performClick();
        // The served files change only now, so VTV2 can appear only through a load started by the
        // refresh.
        put(root, "metadata.json", metadata("09:00 01/06/2024", ""));
        put(root, "list.json", list(channel("vtv2", "VTV2", "VTV", 1, "", stream("vtv2"))));

        // Nothing asks the ad networks again, so only the fallback starts the load.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Nine seconds of looper time stays short of the fallback's delay, so the grid must still
        // lack VTV2; once the tenth second passes the reload brings it in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Screen.settle(() -> true, 1);
        assertFalse(grid(main).contains("VTV2"));
        assertTrue(Screen.settle(() -> grid(main).contains("VTV2"), 30));
    }

    @Test
    public void backWithNoInterstitialReadyFinishesOnEveryAdNetwork() throws Exception {
        // homeAdType 0 to 3 is written as cached metadata before each screen opens, so each
        // ViewActivity starts with a different value stored.
        for (int network = 0; network <= 3; network++) {
            context.getSharedPreferences("channelPref", Context.MODE_PRIVATE).edit()
                    .putString("channelMetadata", json(metadata("08:00 01/06/2024", ",'homeAdType':" + network))).commit();
            TiviChannel channel = new TiviChannel();
            channel.id = "vtv1";
            channel.name = "VTV1";
            Intent intent = new Intent(context, ViewActivity.class).putExtra("channel", channel);
            // setup takes the activity through create, start and resume; one second of looper time
            // then passes before back is pressed.
            ViewActivity view = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            view.onBackPressed();
            // With no interstitial ready, back must finish the screen at once; the message names
            // the value that failed.
            assertTrue("ad network " + network, view.isFinishing());
        }
    }

    @Test
    public void soccerListWithNativeAdsLoadedShowsEveryMatchOnceBesideTheAdSlots() {
        // The network has filled: every tenth row (0, 10, 20) is an ad slot.
        App.getInstance().setNativeAdsManager(new NativeAdsManager(context, "", 4) {
            // Only isLoaded is overridden, so the screen sees a loaded manager.
            @Override
            public boolean isLoaded() {
                return true;
            }
        });
        ArrayList<SoccerChannel> matches = new ArrayList<>();
        List<String> teams = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            SoccerChannel match = new SoccerChannel();
            match.id = "m" + i;
            match.team1 = "Team " + i;
            matches.add(match);
            teams.add(match.team1);
        }
        Intent intent = new Intent(context, SoccerActivity.class).putParcelableArrayListExtra("channels", matches);
        SoccerActivity soccer = Robolectric.buildActivity(SoccerActivity.class, intent).create().get(); // rows bound below
        RecyclerView list = soccer.findViewById(R.id.listView);
        // 25 matches plus ad rows at 0, 10 and 20 give 28: matches fill rows 1 to 9, 11 to 19 and
        // 21 to 27, that is 9, 9 and 7.
        assertEquals(28, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 28; i++) {
            // View type 0 marks a match row; its team1 text is read from the bound row.
            if (list.getAdapter().getItemViewType(i) == 0) {
                shown.add(((TextView) Screen.row(list, i).findViewById(R.id.team1View)).getText().toString());
            }
        }
        // Same teams in the same order: every match appears once and none is lost behind an ad
        // row.
        assertEquals(teams, shown);
    }
}
