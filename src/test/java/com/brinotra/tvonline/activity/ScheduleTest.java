/*
 * Opens VideoScheduleActivity for a channel and checks the programme list under the player. It
 * covers where the list comes from (today's cache file, a served vtv1_schedule.json, index.json,
 * or the channel's programUrl), how the rows are ordered and marked, and the alarm a row sets
 * together with the notification ProgramReceiver posts. The cache lives at TvProgram/vtv1.json in
 * the files directory. Tests write it with FileStore and delete served files to force each source
 * in turn. open builds the channel, sets up the activity and waits until the list adapter is
 * attached. The time-dependent tests place programmes relative to the current minute and skip
 * themselves near midnight.
 */
package com.brinotra.tvonline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.TiviChannel;
import com.brinotra.tvonline.receiver.ProgramReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.network.DateParser;
import app.network.FileStore;
import stubs.server.ContentServer;
import testutil.Screen;
import testutil.Served;

/** The programme schedule under the player, its alarms and ProgramReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This cache is only for the vtv1 channel; the tests using ids a and b do not touch it.
     */
    private final File cache = new File(context.getFilesDir(), "TvProgram/vtv1.json");
    private File root;

    @Before
    public void serve() throws Exception {
        root = folder.getRoot();
        ContentServer.start(root, 18089);
        // The parent directory must exist before FileStore.write can create the cache file.
        cache.getParentFile().mkdirs();
    }

    /** A served schedule (the cached one has the same keys) of programmes named name@HH:mm. */
    static String schedule(String date, String... programs) {
        List<String> items = new ArrayList<>();
        for (String program : programs) {
            String[] parts = program.split("@");
            // For example, "News@20:05" becomes a programme named News whose start and end time
            // are both 20:05, with an empty datetime.
            items.add("{'programName':'" + parts[0] + "','startTime':'" + parts[1] + "','endTime':'" + parts[1] + "','datetime':''}");
        }
        return Served.json("{'date':'" + date + "','vtId':'vtv1','programs':[" + String.join(",", items) + "]}");
    }

    static String at(int minutes) {
        // For example, 605 minutes gives "10:05"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    static int now() {
        Calendar calendar = Calendar.getInstance();
        // Minutes since midnight, for example 870 at 14:30.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private ActivityController<VideoScheduleActivity> open(String programUrl) throws InterruptedException {
        return open("vtv1", "vtv1", programUrl);
    }

    private ActivityController<VideoScheduleActivity> open(String id, String scheduleId, String programUrl) throws InterruptedException {
        TiviChannel channel = new TiviChannel();
        channel.id = id;
        channel.name = "VTV1";
        channel.scheduleId = scheduleId;
        // channelKey names the channelPref set in which the alarm test finds the stored alarm.
        channel.channelKey = "key1";
        channel.programUrl = programUrl;
        Intent intent = new Intent(context, VideoScheduleActivity.class).putExtra("channel", channel);
        ActivityController<VideoScheduleActivity> controller = Robolectric.buildActivity(VideoScheduleActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.scheduleView);
        // settle's result is not checked; if the adapter never arrives, shown returns an empty
        // list and the test's assert fails there.
        Screen.settle(() -> list.getAdapter() != null, 15);
        return controller;
    }

    /** The programme names the schedule list shows, in order. */
    static List<String> shown(VideoScheduleActivity activity) {
        RecyclerView list = activity.findViewById(R.id.scheduleView);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Screen.row(list, i).findViewById(R.id.contentView)).getText().toString());
        }
        return names;
    }

    static int alarmIcon(RecyclerView list) {
        ImageView alarm = Screen.row(list, 0).findViewById(R.id.alarmView);
        return shadowOf(alarm.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void todaysCacheFirstThenLoadScheduleFetchScheduleAndDecode() throws Exception {
        String today = DateParser.today();
        Served.put(root, "vtv1_schedule.json", schedule(today, "Served@20:00"));
        FileStore.write(schedule(today, "Cached@20:00"), cache);
        // Today's cache is used ahead of the served file.
        assertEquals(List.of("Cached"), shown(open(null).get()));

        // A cache dated 01/01/2000 is stale, so the served file is fetched and written back into
        // the cache.
        FileStore.write(schedule("01/01/2000", "Stale@20:00"), cache);
        assertEquals(List.of("Served"), shown(open(null).get()));
        assertTrue(FileStore.read(cache).contains("Served"));

        cache.delete();
        new File(root, "vtv1_schedule.json").delete();
        // With neither the cache nor the per-channel file present, index.json is the next source.
        Served.put(root, "index.json", schedule(today, "Signed@20:00"));
        assertEquals(List.of("Signed"), shown(open(null).get()));

        cache.delete();
        new File(root, "index.json").delete();
        Served.put(root, "programs/vtv1.json", schedule(today, "Decoded@20:00"));
        // With a programUrl set, the schedule is fetched from that URL.
        assertEquals(List.of("Decoded"), shown(open(Served.URL + "programs/vtv1.json").get()));
    }

    @Test
    public void channelsWithOnlyAProgramLinkKeepTheirOwnCache() throws Exception {
        Served.put(root, "programs/a.json", schedule(DateParser.today(), "A@20:00"));
        Served.put(root, "programs/b.json", schedule(DateParser.today(), "B@20:00"));
        // Both channels have a null scheduleId, yet each shows its own programme, so the second
        // open does not reuse the first channel's cache.
        assertEquals(List.of("A"), shown(open("a", null, Served.URL + "programs/a.json").get()));
        assertEquals(List.of("B"), shown(open("b", null, Served.URL + "programs/b.json").get()));
    }

    @Test
    public void sortedTheAiringOneTintedAndOnlyComingOnesOfferAnAlarm() throws Exception {
        int now = now();
        // Skips at 00:00 and from 23:50 on. now > 0 keeps Morning@00:00 strictly earlier, and now
        // + 5 stays before midnight.
        assumeTrue(now > 0 && now < 1430);
        FileStore.write(schedule(DateParser.today(), "Next@" + at(now + 5), "Morning@00:00", "Now@" + at(now)), cache);
        VideoScheduleActivity activity = open(null).get();
        // Rows are sorted by start time, not by the order they were served in.
        assertEquals(List.of("Morning", "Now", "Next"), shown(activity));
        RecyclerView list = activity.findViewById(R.id.scheduleView);
        int tint = context.getResources().getColor(R.color.bg_playing_program);
        for (int i = 0; i < 3; i++) {
            View row = Screen.row(list, i);
            // A colour of 0 means no tint. Only the airing row (Now) is tinted, and only the
            // future row (Next) shows the alarm button.
            assertEquals(i == 1 ? tint : 0, ((ColorDrawable) row.getBackground()).getColor());
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.alarmView).getVisibility());
        }
    }

    @Test
    public void alarmIsSetKeptPerChannelRestoredCancelledAndNotifies() throws Exception {
        int now = now();
        // Keeps now + 5 before midnight, so the programme is still today.
        assumeTrue(now < 1430);
        FileStore.write(schedule(DateParser.today(), "News@" + at(now + 5)), cache);
        ActivityController<VideoScheduleActivity> controller = open(null);
        RecyclerView list = controller.get().findViewById(R.id.scheduleView);
        assertEquals(R.drawable.ic_alarm, alarmIcon(list));
        Screen.row(list, 0).findViewById(R.id.alarmView).performClick();
        assertEquals(R.drawable.ic_cancel_alarm, alarmIcon(list));

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long start = DateParser.parse(at(now + 5) + " " + DateParser.today()).getTime();
        // The alarm fires 30000 ms, that is 30 s, before the programme starts.
        assertEquals(start - 30000, alarm.getTriggerAtMs());
        controller.pause().stop().destroy();
        // Destroying the screen keeps one alarm entry stored in channelPref under the channel key.
        assertEquals(1, context.getSharedPreferences("channelPref", Context.MODE_PRIVATE).getStringSet("key1", null).size());

        // The intent saved in the alarm's PendingIntent goes straight to the receiver, which posts
        // the channel name as title and the programme name as text.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new ProgramReceiver().onReceive(context, fired);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("VTV1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TEXT));

        // A new screen restores the alarm from prefs; a second click cancels it and removes the
        // scheduled alarm.
        VideoScheduleActivity again = open(null).get();
        list = again.findViewById(R.id.scheduleView);
        assertEquals(R.drawable.ic_cancel_alarm, alarmIcon(list));
        Screen.row(list, 0).findViewById(R.id.alarmView).performClick();
        assertEquals(R.drawable.ic_alarm, alarmIcon(list));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
