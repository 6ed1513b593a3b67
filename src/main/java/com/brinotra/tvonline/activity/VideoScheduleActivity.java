/*
 * Plays a channel and shows that day's program list below it, and lets the user set or cancel a
 * reminder for each program. onCreate picks a full-screen or windowed layout, then loadSchedule
 * runs in the background. It reads today's cached JSON schedule, or else tries two network sources
 * and then the decoded program URL. It saves any freshly fetched result, works out each program's
 * minute of day, restores the saved alarm ids and sorts the list by start time. onPostExecute
 * gives the list to ScheduleAdapter and scrolls to the program on air. While the screen is open,
 * alarm ids live on each ProgramInfo, and onDestroy writes them back to preferences under the
 * channel key.
 */
package com.brinotra.tvonline.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.model.ChannelMetadata;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.model.TiviChannel;
import com.brinotra.tvonline.receiver.ProgramReceiver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.channel.ui.ScheduleAdapter;
import app.channels.ChannelLoader;
import app.network.DateParser;
import app.network.FileStore;
import app.network.LinkDecoder;
import app.network.NetworkUtils;
import app.schedule.ProgramInfo;
import app.schedule.ProgramSchedule;

public class VideoScheduleActivity extends VideoPlayerActivity implements ScheduleAdapter.ScheduleListener {
    private View linkLayout;
    private RecyclerView scheduleView;
    private ScheduleAdapter adapter;
    /**
     * Set only by the background task's onPostExecute. It stays null until then; when no source
     * yields programs, adapter also stays null, so scrollToPlaying and saveAlarmIds do nothing.
     */
    private ProgramSchedule schedule;
    private ViewGroup adLayout;
    private View actionLayout;
    private TextView titleView;
    /**
     * The "channelPref" store maps a channel key to the set of "program_alarm_<id>" strings for
     * that channel's active reminders.
     */
    private SharedPreferences preferences;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_schedule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        linkLayout = findViewById(R.id.linkLayout);
        actionLayout = findViewById(R.id.actionLayout);
        scheduleView = findViewById(R.id.scheduleView);
        adLayout = findViewById(R.id.adLayout);
        titleView = findViewById(R.id.titleView);

        scheduleView.setLayoutManager(new LinearLayoutManager(this));
        scheduleView.setHasFixedSize(true);

        preferences = getSharedPreferences("channelPref", Context.MODE_PRIVATE);

        // Any category containing "radio" in any letter case, such as "Radio FM", always uses the
        // full-screen layout.
        boolean isRadio = channel != null && channel.category != null && channel.category.toLowerCase(Locale.US).contains("radio");
        // In first-load mode a non-radio channel gets a fixed-height player with a title above the
        // list; otherwise the player is full screen and the title is hidden.
        if (ChannelLoader.needsFirstLoad() && !isRadio) {
            setFullScreen(false);

            String titleString = getString(R.string.program);
            if (channel != null && !TextUtils.isEmpty(channel.name)) {
                titleString += " " + channel.name;
            }
            titleView.setText(titleString);
            titleView.setVisibility(View.VISIBLE);
        } else {
            setFullScreen(true);
            titleView.setVisibility(View.GONE);
        }

        // The weak reference keeps the task from holding on to this activity; results are dropped
        // if the activity is gone or finishing.
        loadSchedule(new WeakReference<>(this), channel);

        // A channel whose key is in favoriteChannels shows the unlike icon and gets the "like"
        // tag, which toggleFavorite reads later.
        for (String key : favoriteChannels) {
            if (key != null && channel != null && key.equals(channel.channelKey)) {
                likeView.setBackgroundResource(R.drawable.ic_unlike);
                likeView.setTag("like");
            }
        }
        likeView.setText("");
        updateViewVisibility();

        if (channel instanceof SoccerChannel) {
            likeView.setVisibility(View.GONE);
        }

        // This is the same condition as the windowed layout above; it also hides the link, action
        // and video layouts so that only the player and the list remain.
        if (ChannelLoader.needsFirstLoad() && !isRadio) {
            linkLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
        }

        ChannelMetadata metadata = App.getInstance().getChannelMetadata();
        // The banner loads only when an ad controller exists and the metadata flag asks for it.
        if (adController != null && metadata != null && metadata.showBannerAd) {
            adController.loadBanner(adLayout);
        }
    }

    @Override
    protected void onDestroy() {
        // Alarm ids are saved before super.onDestroy so that reminders set on this screen are
        // marked again the next time the screen opens.
        saveAlarmIds();
        super.onDestroy();
    }

    @Override
    protected void updateOverlayViews() {
        super.updateOverlayViews();
        updateViewVisibility();
    }

    /**
     * Runs after the overlay and link-color updates as well as in onCreate, so these views are
     * hidden again each time. Switch link is hidden when the channel has fewer than two links or
     * in first-load mode.
     */
    private void updateViewVisibility() {
        optionView.setVisibility(View.GONE);
        menuView.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
        if (channel != null) {
            if (channel.links.size() < 2) {
                switchLinkView.setVisibility(View.GONE);
            }
        }
        if (ChannelLoader.needsFirstLoad()) {
            switchLinkView.setVisibility(View.GONE);
        }
    }

    /**
     * Full screen makes the player fill its parent and hides the banner. Windowed sets the height
     * from video_view_height, shows the banner and scrolls the list to the program on air. The
     * player controller is disabled in both cases.
     */
    private void updatePlayerSize(boolean isFullScreen) {
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        // If the player has no layout params yet, nothing changes, not even the banner visibility.
        if (params == null) {
            return;
        }
        if (isFullScreen) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            adLayout.setVisibility(View.GONE);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) getResources().getDimension(R.dimen.video_view_height);
            scrollToPlaying();
            adLayout.setVisibility(View.VISIBLE);
        }
        playerView.setLayoutParams(params);
        playerView.setUseController(false);
    }

    /**
     * No task starts when channel is null or has neither a scheduleId nor a programUrl, so the
     * list stays empty.
     */
    private static void loadSchedule(final WeakReference<VideoScheduleActivity> activityRef, final TiviChannel channel) {
        if (channel == null) {
            return;
        }
        if (TextUtils.isEmpty(channel.scheduleId) && TextUtils.isEmpty(channel.programUrl)) {
            return;
        }
        new AsyncTask<Void, Void, ProgramSchedule>() {
            // Filled on the UI thread in onPreExecute and read in doInBackground; it stays null
            // when the channel has no key.
            Set<String> alarmIds;

            @Override
            protected ProgramSchedule doInBackground(Void... params) {
                final Gson gson = new Gson();
                // The cache file lives in a "TvProgram" folder and is named after scheduleId, or
                // after the channel id when scheduleId is empty, for example "<scheduleId>.json".
                File scheduleFolder = new File(App.getInstance().getFilesDir(), "TvProgram");
                if (!scheduleFolder.exists()) {
                    scheduleFolder.mkdirs();
                }

                final File scheduleFile = new File(scheduleFolder, (TextUtils.isEmpty(channel.scheduleId) ? channel.id : channel.scheduleId) + ".json");
                ProgramSchedule schedule = null;

                try {
                    if (scheduleFile.exists()) {
                        if (scheduleFile.length() > 0) {
                            String scheduleJson = FileStore.read(scheduleFile);

                            if (!TextUtils.isEmpty(scheduleJson)) {
                                schedule = gson.fromJson(scheduleJson, ProgramSchedule.class);
                                // A cached schedule is rejected when it has no date or no
                                // programs, or when its date differs from DateParser.today()
                                // (ignoring case). A stale file therefore forces a new fetch each
                                // day.
                                if (schedule == null ||
                                        TextUtils.isEmpty(schedule.date) ||
                                        schedule.programs == null ||
                                        schedule.programs.isEmpty()) {
                                    schedule = null;
                                }

                                String today = DateParser.today();
                                if (schedule != null && !today.equalsIgnoreCase(schedule.date)) {
                                    schedule = null;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A read or parse failure leaves schedule null and falls through to the
                    // network sources.
                    ex.printStackTrace();
                }

                // This is true only when a non-cache source was called, so a valid cached schedule
                // is never rewritten.
                boolean shouldSave = false;
                // The sources are tried in order, each only when the one before left no programs:
                // loadSchedule by scheduleId, fetchSchedule by channelKey (also only when
                // scheduleId is set), then LinkDecoder on programUrl. A thrown error just moves on
                // to the next source.
                if ((schedule == null || schedule.programs == null || schedule.programs.isEmpty())
                        && !TextUtils.isEmpty(channel.scheduleId)) {
                    try {
                        schedule = NetworkUtils.loadSchedule(channel.scheduleId);
                        shouldSave = true;
                    } catch (Throwable tx) {
                        tx.printStackTrace();
                    }
                }
                if ((schedule == null || schedule.programs == null || schedule.programs.isEmpty())
                        && !TextUtils.isEmpty(channel.scheduleId)) {
                    try {
                        schedule = NetworkUtils.fetchSchedule(channel.channelKey);
                        shouldSave = true;
                    } catch(Throwable tx) {
                        tx.printStackTrace();
                    }
                }
                if ((schedule == null || schedule.programs == null || schedule.programs.isEmpty())
                        && !TextUtils.isEmpty(channel.programUrl)) {
                    try {
                        schedule = LinkDecoder.decode(channel.programUrl);
                        shouldSave = true;
                    } catch(Throwable tx) {
                        tx.printStackTrace();
                    }
                }

                // A schedule whose programs list is null is returned unprocessed; onPostExecute
                // then creates no adapter.
                if (schedule != null && schedule.programs != null) {
                    if (shouldSave) {
                        try {
                            String scheduleJson = gson.toJson(schedule);
                            if (!TextUtils.isEmpty(scheduleJson)) {
                                FileStore.write(scheduleJson, scheduleFile);
                            }
                        } catch (Throwable tx) {
                            // A failed write is only logged; the fetched schedule is still shown.
                            tx.printStackTrace();
                        }
                    }

                    Set<Integer> alarmSet = new HashSet<>();
                    if (alarmIds != null && alarmIds.size() > 0) {
                        // The try wraps the whole loop, so one malformed entry stops parsing but
                        // keeps the ids already added.
                        try {
                            for (String id : alarmIds) {
                                // strip the "program_alarm_" prefix
                                alarmSet.add(Integer.parseInt(id.substring(14)));
                            }
                        } catch (Throwable tx) {
                            tx.printStackTrace();
                        }
                    }

                    for (ProgramInfo program : schedule.programs) {
                        if (!TextUtils.isEmpty(program.startTime)) {
                            try {
                                // Only "HH:MM" strings are used: "20:45" gives minutes 20*60+45 =
                                // 1245. Any other shape leaves minutes as it was and gets no alarm
                                // id.
                                String[] parts = program.startTime.split(":");
                                if (parts.length == 2) {
                                    program.minutes = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);

                                    Date startTime = parseStartTime(program);
                                    if (startTime != null) {
                                        // The id is the start instant in whole minutes since the
                                        // epoch, the same formula setAlarm uses, so a stored id
                                        // matches only a program starting at that exact minute.
                                        // For example, 60,000,000 ms gives id 1000.
                                        int alarmId = (int) (startTime.getTime() / (60 * 1000));
                                        if (alarmSet.contains(alarmId)) {
                                            program.alarmId = alarmId;
                                        }
                                    }
                                }
                            } catch (Throwable tx) {
                                tx.printStackTrace();
                            }
                        }
                    }

                    // Sorts ascending by minute of day. Collections.sort is stable, so programs
                    // with equal minutes keep their fetched order.
                    Collections.sort(schedule.programs, (program1, program2) -> {
                        try {
                            int startTime1 = program1.minutes;
                            int startTime2 = program2.minutes;

                            if (startTime1 > startTime2) {
                                return 1;
                            } else if (startTime1 < startTime2) {
                                return -1;
                            }
                        } catch (Throwable tx) {
                            tx.printStackTrace();
                        }
                        return 0;
                    });
                }
                return schedule;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Preferences are read here on the UI thread, before doInBackground runs.
                VideoScheduleActivity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    TiviChannel channel = activity.channel;
                    if ((channel != null) && !TextUtils.isEmpty(channel.channelKey)) {
                        alarmIds = activity.preferences.getStringSet(activity.channel.channelKey, new HashSet<>());
                    }
                }
            }

            @Override
            protected void onPostExecute(ProgramSchedule schedule) {
                super.onPostExecute(schedule);
                VideoScheduleActivity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    // The loading layout is hidden here only in first-load mode.
                    if (ChannelLoader.needsFirstLoad()) {
                        activity.loadingLayout.setVisibility(View.GONE);
                    }

                    // Assigned even when null or empty, but an adapter is created only when there
                    // are programs.
                    activity.schedule = schedule;
                    if (schedule != null && schedule.programs != null &&
                            schedule.programs.size() > 0) {
                        activity.adapter = new ScheduleAdapter(activity, schedule.programs, activity);
                        activity.scheduleView.setAdapter(activity.adapter);

                        activity.scrollToPlaying();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Joins the start time with today's device date as "<time> <day>/<MM>/<year>": the month is
     * zero-padded and the day is not, so the 7th of March gives "20:45 7/03/" plus the year.
     * Returns null for an empty start time, or whatever DateParser.parse returns.
     */
    private static Date parseStartTime(ProgramInfo program) {
        Date startTime = null;
        if (!TextUtils.isEmpty(program.startTime)) {
            String timeString = program.startTime;

            Calendar calendar = Calendar.getInstance();
            String year = "" + calendar.get(Calendar.YEAR);
            String month = "" + (calendar.get(Calendar.MONTH) + 1);
            String day = "" + calendar.get(Calendar.DAY_OF_MONTH);
            if (month.length() < 2) month = '0' + month;

            String fullTimeString = timeString + " " + day + "/" + month + "/" + year;
            startTime = DateParser.parse(fullTimeString);
        }
        return startTime;
    }

    /**
     * Rewrites the channel's entry: it removes the key, then stores "program_alarm_<id>" for every
     * program with a positive alarmId, and leaves the key absent if there are none. With no
     * schedule loaded it does nothing, so earlier stored ids remain.
     */
    private void saveAlarmIds() {
        try {
            if (channel != null && !TextUtils.isEmpty(channel.channelKey) &&
                    schedule != null && schedule.programs != null &&
                    schedule.programs.size() > 0) {
                Set<String> alarmSet = new HashSet<>();

                for (ProgramInfo program : schedule.programs) {
                    if (program.alarmId > 0) {
                        alarmSet.add("program_alarm_" + program.alarmId);
                    }
                }

                preferences.edit().remove(channel.channelKey).apply();

                if (alarmSet.size() > 0) {
                    preferences.edit().putStringSet(channel.channelKey, alarmSet).apply();
                }
            }
        } catch (Throwable tx) {
            tx.printStackTrace();
        }
    }

    /**
     * Notifies the adapter, then posts the scroll so it runs after the list has processed the
     * change. The first index that isAiringAt reports is placed playing_program_offset from the
     * top; if no program is on air, nothing scrolls.
     */
    private void scrollToPlaying() {
        if (scheduleView != null && adapter != null) {
            if (schedule == null || schedule.programs == null) {
                return;
            }

            adapter.notifyDataSetChanged();
            scheduleView.post(new Runnable() {
                @Override
                public void run() {
                    int size = schedule.programs.size();
                    for (int i = 0; i < size; i++) {
                        boolean isPlaying = ScheduleAdapter.isAiringAt(schedule.programs, i);
                        if (isPlaying) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) scheduleView.getLayoutManager();
                            if (layoutManager != null) {
                                layoutManager.scrollToPositionWithOffset(i, (int) getResources().getDimension(R.dimen.playing_program_offset));
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void setFullScreen(boolean isFullScreen) {
        super.setFullScreen(isFullScreen);
        updatePlayerSize(isFullScreen);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the player size for the current full-screen state whenever the configuration
        // changes, such as on rotation.
        updatePlayerSize(isFullScreen);
    }

    @Override
    public void onAlarmToggle(ProgramInfo program) {
        // A positive alarmId means a reminder is set, so tapping cancels it; zero means tapping
        // sets one.
        if (program.alarmId > 0) {
            cancelAlarm(program);
        } else {
            setAlarm(program);
        }
    }

    @Override
    protected void updateLinkColors() {
        super.updateLinkColors();
        updateViewVisibility();
    }

    @Override
    protected void toggleFavorite(View view) {
        super.toggleFavorite(view);
        // The tag is read after super has toggled it: "like" now means favorite, which is shown
        // with the unlike icon.
        Object tag = likeView.getTag();
        likeView.setText("");
        if (tag != null && tag.toString().equals("like")) {
            likeView.setBackgroundResource(R.drawable.ic_unlike);
        } else {
            likeView.setBackgroundResource(R.drawable.ic_like);
        }
    }

    /**
     * Needs a parseable start time and a channel. The request code is the minute-based alarmId, so
     * each start minute gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of
     * an existing one with the same code.
     */
    private void setAlarm(ProgramInfo programInfo) {
        if (programInfo.startTime == null || programInfo.startTime.length() <= 0) return;

        Date startTime = parseStartTime(programInfo);
        if (startTime == null) {
            return;
        }

        if (channel == null) return;
        Intent myIntent = new Intent(this, ProgramReceiver.class);
        myIntent.putExtra("programName", programInfo.programName);
        myIntent.putExtra("channelName", channel.name);

        int alarmId = (int) (startTime.getTime() / (60 * 1000));
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                alarmId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // fire 30 seconds before the program starts
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        startTime.getTime() - 30000, alarmPendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.getTime() - 30000, alarmPendingIntent);
            }
            // Storing the id lets the adapter show the reminder and lets saveAlarmIds persist it.
            // If AlarmManager is null, nothing is recorded.
            programInfo.alarmId = alarmId;
            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds a PendingIntent with the same receiver and request code. Android matches
     * PendingIntents without looking at extras, so cancel finds the alarm setAlarm scheduled.
     * Resetting alarmId to 0 makes the next toggle set a new alarm and makes saveAlarmIds drop
     * this one.
     */
    private void cancelAlarm(ProgramInfo programInfo) {
        if (channel == null) return;

        Intent myIntent = new Intent(this, ProgramReceiver.class);
        myIntent.putExtra("programName", programInfo.startTime);
        myIntent.putExtra("channelName", channel.name);

        int alarmId = programInfo.alarmId;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(), alarmId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            programInfo.alarmId = 0;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
