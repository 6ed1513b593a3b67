/*
 * Drives SoccerActivity under Robolectric against a soccer.json served from a temporary folder.
 * Before each test the folder gets three matches: one kicking off in two days and two that started
 * an hour ago. Each test opens the activity with that URL as an intent extra and waits until the
 * league spinner has an adapter, which marks a finished load. It then forces the list to lay out
 * so rows can be read as "team1 | alarm text". The tests check the league filter, search, hot tab,
 * alarm scheduling and its saved set, the SoccerReceiver notification, and when a match may be
 * opened.
 */
package com.brinotra.tvonline.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.SoccerChannel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.network.DateParser;
import stubs.server.ContentServer;

/** SoccerActivity loading a served soccer document, and SoccerReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SoccerActivityTest {
    /**
     * Names the file serve() writes; the failed-load test appends ".missing" to get a path the
     * folder lacks.
     */
    static final String URL = "http://localhost:18089/soccer.json";
    /**
     * Gives each test a fresh root for soccer.json, which ContentServer serves and JUnit deletes
     * afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kick-off text of m1, set anew in serve(); the alarm test parses it back with DateParser to
     * derive the expected trigger time and alarm id.
     */
    private String future;

    /**
     * Concatenates one channel object without escaping, so arguments must hold no double quotes.
     * team1 and team2 come from splitting name on " vs ", so a name without it throws
     * ArrayIndexOutOfBoundsException. extra is spliced after the hot field and must be empty or
     * start with a comma. Every match gets one stream link on the same server.
     */
    static String match(String id, String name, String league, String time, boolean hot, String extra) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"icon\":\"\",\"category\":\"Bóng đá\",\"categoryId\":9,"
                + "\"team1\":\"" + name.split(" vs ")[0] + "\",\"team2\":\"" + name.split(" vs ")[1] + "\",\"league\":\""
                + league + "\",\"time\":\"" + time + "\",\"hot\":" + hot + extra + ",\"links\":[{\"data\":"
                + "\"http://localhost:18089/live.m3u8\",\"type\":\"stream\",\"parsedMethod\":0}]}";
    }

    /** A kick-off in two days (V-League, hot), two matches that started an hour ago. */
    public static String soccerDocument(String future, String sections) {
        // One hour back (3,600,000 ms), in the same "HH:mm dd/MM/yyyy" form as future; these
        // started matches are the ones that may be watched. sections goes after the channels
        // array, so it too must be empty or start with a comma.
        String past = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() - 3600000L));
        return "{\"channels\":[" + match("m1", "Hà Nội vs HAGL", "V-League", future, true, "") + ","
                + match("m2", "Arsenal vs Chelsea", "Premier League", past, false, ",\"country\":\"England\"") + ","
                + match("m3", "Thái Lan vs Indonesia", "AFF Cup", past, true, ",\"region\":\"Việt Nam\"") + "]" + sections + "}";
    }

    /**
     * Up to 15 s of rounds: a 20 ms real sleep lets background threads progress, then the paused
     * main looper advances 50 ms so posted callbacks run. The final assert fails the test if the
     * condition never held.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void serve() throws Exception {
        // Now plus 2 × 86,400,000 ms; the format drops seconds, so parsing it back gives up to a
        // minute earlier than the exact instant.
        future = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        Files.write(new File(folder.getRoot(), "soccer.json").toPath(), soccerDocument(future, "").getBytes(UTF_8));
        // Port 18089 is the one URL and the match links name.
        ContentServer.start(folder.getRoot(), 18089);
    }

    /**
     * setup() takes the activity through create, start and resume; the spinner gets its adapter
     * only once the document is loaded, so this returns a populated screen.
     */
    private ActivityController<SoccerActivity> open(boolean watchingDisabled) throws InterruptedException {
        Intent intent = new Intent(context, SoccerActivity.class).putExtra("soccerUrl", URL)
                .putExtra("disableWatchingFootball", watchingDisabled);
        ActivityController<SoccerActivity> controller = Robolectric.buildActivity(SoccerActivity.class, intent).setup();
        Spinner spinner = controller.get().findViewById(R.id.leagueSpinner);
        waitFor(() -> spinner.getAdapter() != null);
        return controller;
    }

    /** The rows on screen, each as "team1 | alarm text". */
    private static List<String> rows(SoccerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listView);
        // Only laid-out rows become children, so the list is measured and placed at exactly 480 by
        // 3000 px, tall enough for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.team1View)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.alarmView)).getText());
        }
        return rows;
    }

    private static View row(SoccerActivity activity, String team1) {
        RecyclerView list = activity.findViewById(R.id.listView);
        // Called for its layout, so the children reflect the latest filter before they are
        // searched.
        rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // getText returns a CharSequence, so contentEquals compares text rather than relying
            // on String equality.
            if (team1.contentEquals(((TextView) row.findViewById(R.id.team1View)).getText())) return row;
        }
        throw new AssertionError("no row " + team1);
    }

    private static List<String> teams(SoccerActivity activity) {
        List<String> teams = new ArrayList<>();
        // The separator is escaped because split takes a regular expression.
        for (String row : rows(activity)) teams.add(row.split(" \\| ")[0]);
        return teams;
    }

    @Test
    public void loadsTabsSpinnerFiltersAndSearch() throws Exception {
        SoccerActivity activity = open(false).get();
        // With no filter, all three appear in document order.
        assertEquals(Arrays.asList("Hà Nội", "Arsenal", "Thái Lan"), teams(activity));

        Spinner spinner = activity.findViewById(R.id.leagueSpinner);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) entries.add((String) spinner.getAdapter().getItem(i));
        // The entries are "all", the region "Việt Nam", the hot entry, then the leagues, here in
        // alphabetical order; m2's country England gets no entry.
        assertEquals(Arrays.asList(activity.getString(R.string.all), "Việt Nam", activity.getString(R.string.show_hot_match),
                "AFF Cup", "Premier League", "V-League"), entries);

        // Việt Nam: the V-League by its league name, the AFF Cup match by its region; not England's.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        assertEquals(Arrays.asList("Hà Nội", "Thái Lan"), teams(activity));
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 4, 4);
        assertEquals(Arrays.asList("Arsenal"), teams(activity));
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);

        // Search folds Vietnamese marks and also matches the league.
        activity.onQueryTextChange("ha noi");
        assertEquals(Arrays.asList("Hà Nội"), teams(activity));
        activity.onQueryTextChange("premier");
        assertEquals(Arrays.asList("Arsenal"), teams(activity));
        // A blank query brings all three back, so whitespace counts as no search.
        activity.onQueryTextChange(" ");
        assertEquals(3, teams(activity).size());

        // The hot tab keeps m1 and m3, and a later search narrows within it, so the non-hot
        // Arsenal stays hidden.
        activity.findViewById(R.id.hotTabView).performClick();
        assertEquals(Arrays.asList("Hà Nội", "Thái Lan"), teams(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedHotTabView).getVisibility());
        activity.onQueryTextChange("arsenal");
        assertTrue(teams(activity).isEmpty());
    }

    @Test
    public void alarmTogglesIsRestoredAndNotifies() throws Exception {
        ActivityController<SoccerActivity> controller = open(false);
        SoccerActivity activity = controller.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        row(activity, "Hà Nội").findViewById(R.id.alarmView).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger is kick-off minus 30,000 ms; a kick-off at 20:15 rings at 20:14:30.
        assertEquals(DateParser.parse(future).getTime() - 30000L, alarm.getTriggerAtMs());
        assertTrue(rows(activity).contains("Hà Nội | " + activity.getString(R.string.remove_alarm)));

        // Second tap cancels.
        row(activity, "Hà Nội").findViewById(R.id.alarmView).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(rows(activity).contains("Hà Nội | " + activity.getString(R.string.set_alarm)));

        // A third tap schedules again, and that alarm is kept to be fired after the screen is
        // gone.
        row(activity, "Hà Nội").findViewById(R.id.alarmView).performClick();
        alarm = alarms.peekNextScheduledAlarm();
        activity.onQueryTextChange("arsenal"); // a match hidden by the search keeps its alarm
        controller.pause().stop().destroy();
        // The id is the kick-off in whole minutes since the epoch, cast to int; a kick-off at
        // 1,800,000,000,000 ms gives 30,000,000. The saved entry joins the match id and that
        // number as "m1_30000000". It is asserted after destroy, when the set must already be
        // stored under channelPref/alarmSoccer.
        int alarmId = (int) (DateParser.parse(future).getTime() / 60000);
        assertEquals(new java.util.HashSet<>(Arrays.asList("m1_" + alarmId)),
                context.getSharedPreferences("channelPref", Context.MODE_PRIVATE).getStringSet("alarmSoccer", null));

        // A new screen restores the alarm on the freshly loaded match.
        SoccerActivity again = open(false).get();
        assertEquals(Arrays.asList("Hà Nội | " + again.getString(R.string.remove_alarm),
                "Arsenal | " + again.getString(R.string.set_alarm),
                "Thái Lan | " + again.getString(R.string.set_alarm)), rows(again));

        // The alarm fires SoccerReceiver, which posts the match name.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Hà Nội vs HAGL", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void savedAlarmsOutliveAFailedLoad() throws Exception {
        // "m1_1" carries an id that m1's kick-off minute never gives. The test checks that a
        // failed load leaves the stored set untouched on destroy.
        Set<String> saved = new HashSet<>(Arrays.asList("m1_1"));
        context.getSharedPreferences("channelPref", Context.MODE_PRIVATE).edit().putStringSet("alarmSoccer", saved).commit();
        Intent intent = new Intent(context, SoccerActivity.class).putExtra("soccerUrl", URL + ".missing");
        ActivityController<SoccerActivity> controller = Robolectric.buildActivity(SoccerActivity.class, intent).setup();
        // A hidden progress bar is the sign that the failed load has ended.
        waitFor(() -> controller.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        controller.pause().stop().destroy();
        assertEquals(saved, context.getSharedPreferences("channelPref", Context.MODE_PRIVATE).getStringSet("alarmSoccer", null));
    }

    @Test
    public void watchIsRefusedBeforeKickOffAndWhileDisabled() throws Exception {
        SoccerActivity activity = open(false).get();
        // Hà Nội kicks off in two days, so tapping it only shows the not-started toast and starts
        // nothing.
        row(activity, "Hà Nội").performClick();
        assertEquals(activity.getString(R.string.soccer_match_not_starting_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Arsenal started an hour ago, so VideoScheduleActivity opens with m2 as the parcelable
        // "channel" extra.
        row(activity, "Arsenal").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoScheduleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("m2", ((SoccerChannel) started.getParcelableExtra("channel")).id);

        // With disableWatchingFootball set, even a started match opens nothing.
        SoccerActivity disabled = open(true).get();
        row(disabled, "Arsenal").performClick();
        assertNull(shadowOf(disabled).getNextStartedActivity());
    }
}
