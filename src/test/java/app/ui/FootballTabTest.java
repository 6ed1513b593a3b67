package app.ui;

import static com.brinotra.tvonline.activity.SoccerActivityTest.soccerDocument;
import static com.brinotra.tvonline.activity.SoccerActivityTest.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.activity.HighlightPlayerActivity;
import com.brinotra.tvonline.activity.MainActivity;
import com.brinotra.tvonline.activity.ViewActivity;
import com.brinotra.tvonline.activity.ViewNewsActivity;
import com.brinotra.tvonline.model.SoccerChannel;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.network.ConfigUtils;
import stubs.server.ContentServer;

/** The Football tab of MainActivity, fed from a served soccer document. */
@RunWith(RobolectricTestRunner.class)
public class FootballTabTest {
    private static final String BASE = "http://localhost:18089/";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private FootballFragment football;
    private ViewPager pager;

    private void write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    @Before
    public void openTab() throws Exception {
        String future = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
        write("soccer.json", soccerDocument(future, ",\"odds\":{\"link\":\"" + BASE + "football/odds.html\",\"parsedGuide\":\"{league}:V.League;{n}:3\"},"
                + "\"news\":{\"links\":[\"" + BASE + "football/news.json\"]},\"video\":{\"links\":[\"" + BASE + "football/videos.json\"]}"));
        write("metadata.json", "{\"channelUpdatedTime\":\"08:00 01/06/2024\",\"showSoccerMatches\":true,\"review\":false,"
                + "\"soccerUrl\":\"" + BASE + "soccer.json\"}");
        write("football/news.json", "[{\"Hinh\":\"\",\"Title\":\"Derby <Thủ đô>\",\"Time\":\"10:00 01/06/2024\","
                + "\"Sumary\":\"Hà Nội tập luyện\",\"Content\":\"<p>Buổi tập cuối</p>\"},{\"Hinh\":\"\",\"Title\":\"AFF Cup\","
                + "\"Time\":\"09:00 01/06/2024\",\"Sumary\":\"Lịch thi đấu\",\"Content\":\"<p>Lịch</p>\"}]");
        write("football/videos.json", "[{\"Hinh\":\"\",\"Time\":\"22:00 30/05/2024\",\"Team\":\"Việt Nam 2-1 Thái Lan\","
                + "\"Leage\":\"AFF Cup\",\"Link1\":\"" + BASE + "missing.m3u8\",\"Link2\":\"" + BASE + "highlight.mp4\"}]");
        write("football/odds.html", "<html><body>odds</body></html>");
        ContentServer.start(folder.getRoot(), 18089);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getChannelMetadata() != null);
        main.findViewById(R.id.footballTab).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.footballLayout) instanceof FootballFragment
                && main.getFootballVideo() != null);
        football = (FootballFragment) main.getSupportFragmentManager().findFragmentById(R.id.footballLayout);
        pager = football.getView().findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
    }

    private RecyclerView list(Class<? extends Fragment> page) {
        for (Fragment fragment : football.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment) && fragment.getView() != null) {
                RecyclerView list = fragment.getView().findViewById(R.id.listView);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 3000);
                return list;
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void matchesShowAndOpenFromThreeMinutesBeforeKickOff() throws Exception {
        waitFor(() -> list(SoccerFragment.class).getChildCount() == 3);
        RecyclerView list = list(SoccerFragment.class);
        assertEquals("Hà Nội", text(list, 0, R.id.team1View));
        assertEquals("V-League", text(list, 0, R.id.leagueView));

        list.getChildAt(0).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        list.getChildAt(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("m2", ((SoccerChannel) started.getParcelableExtra("channel")).id);

        football.onQueryTextChange("chelsea");
        assertEquals(1, list(SoccerFragment.class).getChildCount());
    }

    @Test
    public void toolbarSearchReachesTheTabAfterItsViewIsRebuilt() throws Exception {
        main.getSupportFragmentManager().beginTransaction().detach(football).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(football).commitNow();
        waitFor(() -> list(SoccerFragment.class).getChildCount() == 3);
        main.onQueryTextChange("chelsea");
        assertEquals(1, list(SoccerFragment.class).getChildCount());
    }

    @Test
    public void alarmsOfMatchesInTheSameMinuteStayApart() throws Exception {
        waitFor(() -> list(SoccerFragment.class).getChildCount() == 3);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Arsenal and Thái Lan kick off in the same minute.
        list(SoccerFragment.class).getChildAt(1).findViewById(R.id.alarmView).performClick();
        list(SoccerFragment.class).getChildAt(2).findViewById(R.id.alarmView).performClick();
        assertEquals(2, alarms.getScheduledAlarms().size());
        list(SoccerFragment.class).getChildAt(1).findViewById(R.id.alarmView).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void newsLoadsSearchesAndOpensTheArticle() throws Exception {
        pager.setCurrentItem(1);
        waitFor(() -> list(NewsFragment.class).getChildCount() == 2);
        RecyclerView list = list(NewsFragment.class);
        assertEquals("Hà Nội tập luyện", text(list, 0, R.id.detailView));
        football.onQueryTextChange("lich thi dau");
        assertEquals("AFF Cup", text(list(NewsFragment.class), 0, R.id.titleView));
        football.onQueryTextChange("");

        list(NewsFragment.class).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ViewNewsActivity news = Robolectric.buildActivity(ViewNewsActivity.class, intent).setup().get();
        String html = shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Derby &lt;Thủ đô&gt;") && html.contains("10:00 01/06/2024")
                && html.contains("Hà Nội tập luyện") && html.contains("<p>Buổi tập cuối</p>"));
    }

    @Test
    public void resultsLoadAndThePlayerMovesToLink2() throws Exception {
        pager.setCurrentItem(2);
        waitFor(() -> list(HighlightFragment.class).getChildCount() == 1);
        RecyclerView list = list(HighlightFragment.class);
        assertEquals("Việt Nam 2-1 Thái Lan", text(list, 0, R.id.titleView));
        assertEquals("AFF Cup", text(list, 0, R.id.detailView));

        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HighlightPlayerActivity.class.getName(), intent.getComponent().getClassName());
        HighlightPlayerActivity player = Robolectric.buildActivity(HighlightPlayerActivity.class, intent).setup().get();
        StyledPlayerView view = player.findViewById(R.id.videoView);
        // link1 is not served: its error moves the player to link2.
        waitFor(() -> uri(view.getPlayer()).equals(BASE + "highlight.mp4"));
    }

    private static String uri(Player player) {
        return player == null || player.getCurrentMediaItem() == null ? ""
                : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void oddsLoadThePageAndRunTheCachedScriptWithTheGuide() throws Exception {
        context.getSharedPreferences("scriptPref", Context.MODE_PRIVATE).edit().putString("k", ConfigUtils.encrypt( // cached as served
                "javascript:odds('{league}',{n});window.HtmlViewer.showHTML(1);", ConfigUtils.getKey())).commit();
        pager.setCurrentItem(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        OddsFragment odds = null;
        for (Fragment fragment : football.getChildFragmentManager().getFragments()) {
            if (fragment instanceof OddsFragment) odds = (OddsFragment) fragment;
        }
        WebView web = odds.getView().findViewById(R.id.webview);
        assertEquals(BASE + "football/odds.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, BASE + "football/odds.html");
        assertEquals("javascript:odds('V.League',3);", shadowOf(web).getLastLoadedUrl());
    }
}
