/*
 * Drives MainActivity under Robolectric against a local ContentServer that serves a metadata.json
 * and a list.json written into a temporary folder. The activity's output is read back through the
 * channel grid, the category drawer and the message view. setUp writes both files, starts the
 * server, builds the activity and waits for the grid adapter, so every test begins with the served
 * list already applied. Each test then acts as a user would (drawer taps, search queries, long
 * presses, a player result) and compares the grid's section headers and channel names with
 * expected lists.
 */
package com.brinotra.tvonline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Served.URL;
import static testutil.Served.channel;
import static testutil.Served.list;
import static testutil.Served.metadata;
import static testutil.Served.page;
import static testutil.Served.put;
import static testutil.Served.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.TiviChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.ContentServer;
import testutil.Screen;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The full grid: each section header has a leading "#", and sections follow the served
     * category order. "Kênh lạ" is served under Địa phương but does not appear here, so the grid
     * is expected to leave that channel out.
     */
    private static final List<String> ALL = List.of("# Kênh VTV", "VTV1", "VTV3", "# Địa phương", "Hà Nội 1",
            "# Radio", "VOV Giao thông", "# Bóng đá", "Việt Nam - Thái Lan");

    private MainActivity activity;
    private RecyclerView grid;
    private ListView drawer;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder();
        // The second argument holds extra JSON fields appended to the metadata; showMsg with 'Chào
        // bạn' is what the first test reads back from messageView.
        put(root, "metadata.json", metadata("08:00 01/06/2024", ",'message':'Chào bạn','showMsg':true"));
        // Each channel gets an id, name, category, a number, extra fields and one link. The
        // aliases are what search matches against: for example, 'giai tri' finds VTV3 although its
        // name does not contain it.
        put(root, "list.json", list(
                channel("vtv1", "VTV1", "Kênh VTV", 1, ",'alias':'thoi su'", stream("vtv1")),
                channel("vtv3", "VTV3", "Kênh VTV", 1, ",'alias':'giai tri'", page(2, URL + "vtv3.html", "")),
                channel("hn1", "Hà Nội 1", "Địa phương", 3, ",'alias':'thu do'", page(1, URL + "hn1.html", "")),
                channel("la", "Kênh lạ", "Địa phương", 3, ",'alias':'la'", page(3, URL + "la.html", "")),
                channel("vov", "VOV Giao thông", "Radio", 4, ",'alias':'radio'", stream("vov")),
                channel("m1", "Việt Nam - Thái Lan", "Bóng đá", 9, ",'alias':'aff','team1':'Việt Nam',"
                        + "'team2':'Thái Lan','time':'20:00 27/12/2035'", stream("m1"))));
        // The server starts before the activity is built, so the load that begins during setup()
        // already finds both files.
        ContentServer.start(root, 18089);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.recycler_view);
        drawer = activity.findViewById(R.id.categoryList);
        // assertTrue fails the whole setup if the adapter never arrives within the limit given to
        // settle.
        assertTrue(Screen.settle(() -> grid.getAdapter() != null, 60));
    }

    @Test
    public void showsTheServedChannelsInSectionsAndTheirCategories() {
        assertEquals(ALL, Screen.grid(grid));
        // The drawer puts Bóng đá first, unlike the grid where it comes last; the other categories
        // keep the served order.
        assertEquals(List.of("Bóng đá", "Kênh VTV", "Địa phương", "Radio"), Screen.drawer(drawer));
        assertEquals("Chào bạn", ((TextView) activity.findViewById(R.id.messageView)).getText().toString());
    }

    @Test
    public void drawerCategoriesFilterTheGridAndSoccerOpensTheMatches() {
        // Position 3 is Radio, counting from Bóng đá at 0, so the grid narrows to that one
        // section; allChannels then restores the full list.
        drawer.performItemClick(null, 3, 0);
        assertEquals(List.of("# Radio", "VOV Giao thông"), Screen.grid(grid));
        activity.findViewById(R.id.allChannels).performClick();
        assertEquals(ALL, Screen.grid(grid));

        // Position 0, Bóng đá, does not filter the grid. It starts SoccerActivity with the match
        // channels as a parcelable list under "channels".
        drawer.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SoccerActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<TiviChannel> matches = started.getParcelableArrayListExtra("channels");
        assertEquals("Việt Nam - Thái Lan", matches.get(0).name);
    }

    @Test
    public void searchMatchesFoldedNamesAndAliasesAndBlankRestores() {
        // "Ha noi" has no diacritics and different case, yet it matches "Hà Nội 1", so names are
        // expected to be compared after folding accents and case.
        activity.onQueryTextChange("Ha noi");
        assertEquals(List.of("# Địa phương", "Hà Nội 1"), Screen.grid(grid));
        activity.onQueryTextChange("giai tri");
        assertEquals(List.of("# Kênh VTV", "VTV3"), Screen.grid(grid));
        // A query of only whitespace counts as blank and brings back the full list.
        activity.onQueryTextChange(" ");
        assertEquals(ALL, Screen.grid(grid));
    }

    @Test
    public void longPressAndThePlayersResultToggleFavourites() {
        Set<String> empty = Set.of();
        // Row 2 is VTV3, since row 0 is the "# Kênh VTV" header. A long press makes it a
        // favourite, which shows as a new first section and is stored by channel id in channelPref
        // under favoriteChannels.
        Screen.row(grid, 2).performLongClick();
        assertEquals(List.of("# Favourite channels", "VTV3"), Screen.grid(grid).subList(0, 2));
        assertEquals(Set.of("vtv3"), prefs().getStringSet("favoriteChannels", empty));

        // With the favourite section on top, row 1 is VTV3 again. A second long press removes it,
        // empties the stored set and returns the grid to ALL.
        Screen.row(grid, 1).performLongClick();
        assertEquals(empty, prefs().getStringSet("favoriteChannels", empty));
        assertEquals(ALL, Screen.grid(grid));

        // Row 1 is now VTV1. A click starts the player for a result with request code 99, and a
        // result carrying isFavoriteChannel true is applied as a favourite.
        Screen.row(grid, 1).performClick();
        ShadowActivity.IntentForResult played = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(99, played.requestCode);
        TiviChannel channel = played.intent.getParcelableExtra("channel");
        shadowOf(activity).receiveResult(played.intent, Activity.RESULT_OK,
                new Intent().putExtra("channel", channel).putExtra("isFavoriteChannel", true));
        assertEquals(List.of("# Favourite channels", "VTV1"), Screen.grid(grid).subList(0, 2));
    }

    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences("channelPref", Context.MODE_PRIVATE);
    }
}
