/*
 * Checks the parts of MainActivity driven by metadata and preferences: review mode, app-move and
 * update dialogs, tabs, ad ids and the user agent, the home guide, share and help, and the back
 * and rate flow. start writes metadata and a three-channel list, starts ContentServer, builds the
 * activity and waits out two loads: the first one, and a second that a start fallback triggers
 * after 10 s of looper time. serve rewrites metadata.json between steps, and refresh clicks the
 * toolbar action, then waits until the progress item hides again. Dialog counts cover every dialog
 * shown during the test, so they include those from the start's two loads.
 */
package com.brinotra.tvonline.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Served.channel;
import static testutil.Served.list;
import static testutil.Served.metadata;
import static testutil.Served.put;
import static testutil.Served.stream;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.brinotra.tivinet.R;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.ContentServer;
import testutil.Screen;

@RunWith(RobolectricTestRunner.class)
public class MainExtrasTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * HOT is the grid expected while review mode is on and not disabled; the Local section with
     * HN1 is then left out.
     */
    private static final List<String> ALL = List.of("# TV", "VTV1", "# Local", "HN1", "# Radio", "VOV");
    private static final List<String> HOT = List.of("# TV", "VTV1", "# Radio", "VOV");

    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView grid;
    private SharedPreferences prefs;

    private void serve(boolean soccer, String more) throws Exception {
        // metadata() output is expected to contain the text "Matches':true", and the replace
        // switches that flag to the soccer argument. If that spelling ever differs, String.replace
        // changes nothing and the flag stays true.
        put(root, "metadata.json", metadata("08:00 01/06/2024", more).replace("Matches':true", "Matches':" + soccer));
    }

    private void start(boolean soccer, String more) throws Exception {
        root = tmp.newFolder();
        serve(soccer, more);
        put(root, "list.json", list(channel("vtv1", "VTV1", "TV", 1, ",'vtId':'1'", stream("a")),
                channel("hn1", "HN1", "Local", 3, "", stream("b")), channel("vov", "VOV", "Radio", 4, "", stream("c"))));
        ContentServer.start(root, 18089);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.recycler_view);
        prefs = activity.getSharedPreferences("channelPref", Context.MODE_PRIVATE);
        // Waits for the first load before the fallback delay is played out.
        settle();
        // the 10 s start fallback loads once more here, not in the middle of a later refresh
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Waits for the fallback's load, so every test starts with both loads finished and no load
        // in flight.
        settle();
    }

    /** Waits for a load's final batch, which hides the progress action. */
    private void settle() throws Exception {
        // item is null until the toolbar menu exists, so the null check must come first; the
        // condition holds only once the progress item exists and is hidden.
        assertTrue(Screen.settle(() -> item(R.id.action_show_progress) != null
                && !item(R.id.action_show_progress).isVisible(), 60));
    }

    private void refresh() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle();
    }

    private MenuItem item(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String text(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog with no standard message view counts as empty text, so shown() can scan every
        // dialog without failing.
        return message == null ? "" : message.getText().toString();
    }

    private static long shown(String message) {
        // Counts all dialogs shown during the test with exactly this message, whether or not they
        // are still open.
        return ShadowDialog.getShownDialogs().stream().filter(d -> text(d).equals(message)).count();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper lets the work the click posts, such as starting an activity or
        // saving prefs, run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Each call takes the next intent from the shadow's queue, so successive calls return the
        // intents in the order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Tv and football tabs, live football entry, soccer action, stored Facebook banner/popup/native ids. */
    private String state() {
        // Gives, for example, "0 0 8 false b2 p2 null": the three visibilities (0 visible, 8
        // gone), whether the soccer action is visible, then the three stored ids, with null where
        // none is stored.
        String state = "";
        for (int id : new int[] {R.id.tvTab, R.id.footballTab, R.id.liveFootball}) {
            state += activity.findViewById(id).getVisibility() + " ";
        }
        state += item(R.id.action_soccer).isVisible();
        for (String ad : new String[] {"Banner", "Popup", "Native"}) {
            state += " " + prefs.getString("facebook" + ad + "AdId", null);
        }
        return state;
    }

    @Test
    public void fulltvAndFiveLogoTapsDisableTheReviewAndReload() throws Exception {
        start(true, ",'review':true");
        assertEquals(HOT, Screen.grid(grid));
        ((SearchView) item(R.id.action_search).getActionView()).setQuery("FullTV", false);
        assertTrue(prefs.getBoolean("disableReview", false));
        settle();
        assertEquals(ALL, Screen.grid(grid));

        // Removing the flag and refreshing restores review mode, so the logo path below starts
        // from HOT again.
        prefs.edit().remove("disableReview").commit();
        refresh();
        assertEquals(HOT, Screen.grid(grid));
        View logo = activity.findViewById(R.id.slideMenu).findViewById(R.id.imageView);
        // Four taps on the drawer logo leave the flag unset; only the fifth stores it and reloads.
        for (int i = 0; i < 4; i++) logo.performClick();
        assertFalse(prefs.contains("disableReview"));
        logo.performClick();
        assertTrue(prefs.getBoolean("disableReview", false));
        settle();
        assertEquals(ALL, Screen.grid(grid));
    }

    @Test
    public void aReturnToTheScreenStartsNoLoadAndShowsNoProgress() throws Exception {
        start(true, "");
        // A full pause-to-resume cycle. The progress item must stay hidden afterwards, so
        // returning is expected not to start a load.
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(item(R.id.action_show_progress).isVisible());
    }

    @Test
    public void moveAndUpdateDialogsAskOnlyForAnotherAppOrANewerVersion() throws Exception {
        start(true, ",'useNewApp':true,'newPackageName':'com.other.tv'");
        // After start, the latest dialog is the move prompt for the other package; it is kept so
        // it can be pressed later, after other dialogs have appeared.
        Dialog move = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_new_app), text(move));
        assertNull(grid.getAdapter()); // the list stays unapplied
        // A newPackageName equal to this app's own package must not show the move prompt, as the
        // count below checks.
        serve(true, ",'useNewApp':true,'newPackageName':'" + activity.getPackageName() + "'");
        refresh();
        // once for each of the start's two loads, and not for this app itself
        assertEquals(2, shown(activity.getString(R.string.update_new_app)));

        // Version code 1 shows no update dialog and the list applies normally; code 2 does show
        // it.
        serve(true, ",'newPackageName':'com.other.tv','forceUpdate':true,'appVersionCode':1,'appVersionName':'1.0'");
        refresh();
        assertEquals(ALL, Screen.grid(grid));
        assertEquals(0, shown("Version 1.0 is available. Please update the app.")); // the app's own version
        serve(true, ",'newPackageName':'com.other.tv','forceUpdate':true,'appVersionCode':2,'appVersionName':'2.0'");
        refresh();
        assertEquals("Version 2.0 is available. Please update the app.", text(ShadowDialog.getLatestDialog()));
        // The positive button on a forced update opens the store page for this package and
        // finishes the activity.
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());
        assertTrue(activity.isFinishing());
        // The move prompt from the start still works after the update dialog and opens the store
        // page for the other package.
        press(move, BUTTON_POSITIVE);
        assertEquals("market://details?id=com.other.tv", started().getDataString());
    }

    @Test
    public void metadataSetsTabsAdIdsAndTheUserAgent() throws Exception {
        // With soccer off, the three ad ids are stored in order as banner, popup and native ids.
        start(false, ",'userAgent':'UA/1','facebookAdIds':['b1','p1','n1']");
        assertEquals("8 8 8 false b1 p1 n1", state()); // football mode hides the live football entry and action
        // Row 1 is VTV1, and the player intent it starts carries the metadata's userAgent.
        Screen.row(grid, 1).performClick();
        assertEquals("UA/1", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("userAgent"));

        // Two ids fill only banner and popup, and native becomes null. With no ids at all, every
        // stored id is cleared, so stored ids always follow the latest metadata rather than piling
        // up.
        serve(true, ",'facebookAdIds':['b2','p2']");
        refresh();
        assertEquals("0 0 8 false b2 p2 null", state());

        serve(true, "");
        refresh();
        assertEquals("0 0 8 false null null null", state());
    }

    @Test
    public void homeGuideUntilDismissedShareAndHelpMail() throws Exception {
        start(true, "");
        // The guide appears on every load until its positive button stores shownHomeGuide; after
        // that, the count stays at 3 through the next refresh.
        String guide = activity.getString(R.string.home_guide);
        refresh();
        assertEquals(3, shown(guide)); // the start's two loads and the refresh's
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("shownHomeGuide", false));
        refresh();
        assertEquals(3, shown(guide));

        activity.findViewById(R.id.shareView).performClick();
        // Share starts a chooser, and the SEND intent inside it carries the store link text for
        // this package.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT); // the chooser's
        assertEquals(Intent.ACTION_SEND + " Watch TV with this app: https://play.google.com/store/apps/details?id="
                + activity.getPackageName() + "&hl=vi", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        // Help shows a dialog whose positive button starts a chooser around a SENDTO mailto
        // intent, with the contact address in EXTRA_EMAIL.
        activity.findViewById(R.id.helpView).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.help_msg), text(help));
        press(help, BUTTON_POSITIVE);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " mailto: [" + activity.getString(R.string.contact_email) + "]",
                mail.getAction() + " " + mail.getDataString() + " " + List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void backClosesTheDrawerFirstAndRateAsksOnThe3rdAnd7thExitUntilRated() throws Exception {
        start(true, "");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so the next back press should close it rather than
        // count as an exit.
        drawer.openDrawer(activity.findViewById(R.id.slideMenu), false);
        activity.onBackPressed();
        for (int frame = 0; frame < 20; frame++) { // no frames are drawn here: slide the drawer as they would
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.slideMenu)));

        String rate = activity.getString(R.string.rate_msg);
        // Each back press now counts an exit in openAppCount. The rate dialog appears on exits 3
        // and 7. Its negative button on exit 3 does not stop it returning on exit 7. Its positive
        // button on exit 7 stores ratedApp and opens the store page, so exits 8 to 11 show no more
        // dialogs.
        for (int exit = 1; exit <= 11; exit++) {
            activity.onBackPressed();
            assertEquals(exit, prefs.getInt("openAppCount", 0));
            assertEquals(exit < 3 ? 0 : exit < 7 ? 1 : 2, shown(rate));
            if (exit == 3 || exit == 7) press(ShadowDialog.getLatestDialog(), exit == 3 ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
        }
        assertTrue(prefs.getBoolean("ratedApp", false));
        assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());
    }
}
