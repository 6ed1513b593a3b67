package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.activity.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.schedule.ProgramInfo;
import stubs.server.ContentServer;

/** The Help and Schedule tabs of the main screen, driven through their (hidden) tab handlers. */
@RunWith(RobolectricTestRunner.class)
public class HelpScheduleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        write("metadata.json", "{\"channelUpdatedTime\":\"10:00 01/06/2024\"}");
        write("schedule/groups.json", "[{\"id\":\"g1\",\"name\":\"Thời sự\",\"vtId\":\"vtv1\",\"hpId\":\"\"},"
                + "{\"id\":\"g2\",\"name\":\"Phim truyện\",\"vtId\":\"vtv3\",\"hpId\":\"\"}]");
        write("vtv1_schedule.json", "{\"date\":\"01/06/2024\",\"vtId\":\"vtv1\",\"programs\":["
                + "{\"programName\":\"Chào buổi sáng\",\"startTime\":\"06:00\",\"endTime\":\"07:00\",\"datetime\":\"06:00 01/06/2024\"},"
                + "{\"programName\":\"Thời sự 19h\",\"startTime\":\"19:00\",\"endTime\":\"19:45\",\"datetime\":\"19:00 01/06/2024\"}]}");
        ContentServer.start(data, 18089);
    }

    private void write(String path, String text) throws Exception {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the served metadata arrives with the first channel load
        waitFor(() -> App.getInstance().getChannelMetadata() != null);
        return activity;
    }

    @Test
    public void helpTabShowsVersionShareAndRemoveAdsRow() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.helpTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView version = activity.findViewById(R.id.version);
        assertEquals("Version 1.0", version.getText().toString());
        // ads are not removed, so the row that sells their removal shows
        assertEquals(View.VISIBLE, activity.findViewById(R.id.removeAdLayout).getVisibility());

        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }

    @Test
    public void scheduleTabLoadsGroupsThenATapLoadsTheGroupsProgrammes() throws Exception {
        MainActivity activity = start();
        MenuItem progress = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_show_progress);
        waitFor(() -> !progress.isVisible()); // the channel load's end
        activity.findViewById(R.id.scheduleTab).performClick();
        activity.getSupportFragmentManager().executePendingTransactions(); // starts the loader
        assertTrue(progress.isVisible());
        waitFor(() -> activity.getBanners().size() == 2);
        assertFalse(progress.isVisible());
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(0, adapter.getChildrenCount(0));

        list.performItemClick(null, 0, 0);
        waitFor(() -> adapter.getChildrenCount(0) == 2);
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Thời sự 19h", ((ProgramInfo) adapter.getChild(0, 1)).programName);
        assertTrue(activity.getChannelInfoMap().containsKey("g1"));
    }

    @Test
    public void toolbarSearchFiltersGroupsByNormalizedName() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.scheduleTab).performClick();
        waitFor(() -> activity.getBanners().size() == 2);
        ExpandableListView list = activity.findViewById(R.id.expandableListView);

        activity.onQueryTextChange("thoi su");
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("g1", ((app.model.BannerItem) list.getExpandableListAdapter().getGroup(0)).id);

        activity.onQueryTextChange("");
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        // The search still reaches a schedule view rebuilt without the fragment being recreated.
        Fragment schedule = activity.getSupportFragmentManager().findFragmentById(R.id.footballLayout);
        activity.getSupportFragmentManager().beginTransaction().detach(schedule).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(schedule).commitNow();
        ExpandableListView rebuilt = activity.findViewById(R.id.expandableListView);
        activity.onQueryTextChange("thoi su");
        assertEquals(1, rebuilt.getExpandableListAdapter().getGroupCount());
    }
}
