/*
 * Lists football matches, filters them by search text, and either opens a match for viewing or
 * sets and cancels a reminder before its start. allChannels holds every match, hotChannels holds
 * the ones marked hot, and shownChannels holds the filtered list handed to the adapter; when
 * hotOnly is set, filtering draws from hotChannels instead. Reminders are AlarmManager broadcasts
 * to SoccerReceiver whose request code is stored on each channel as alarmId. These are saved as
 * "id_alarmId" strings in shared preferences when the view is destroyed and put back onto channels
 * by restoreAlarms. Watching is refused while disableWatching is set, while ChannelLoader still
 * needs its first load, or more than three minutes before kickoff.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.ui.SoccerAdapter;
import app.channels.ChannelLoader;
import app.network.DateParser;
import app.network.TextNormalizer;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.activity.MainActivity;
import com.brinotra.tvonline.activity.ViewActivity;
import com.brinotra.tvonline.model.ChannelMetadata;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.receiver.SoccerReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SoccerFragment extends BaseFragment implements SoccerAdapter.SoccerListener {
    private RecyclerView recycler;
    private SoccerAdapter adapter;
    private String userAgent; //su dung User Agent neu co
    /**
     * Set from arguments, saved state or MainActivity metadata; while it is true, onChannelWatch
     * does nothing.
     */
    private boolean disableWatching = false;
    /**
     * Holds the featured subset of allChannels. It is the source list when hotOnly is set.
     */
    private ArrayList<SoccerChannel> hotChannels = new ArrayList<>();
    private ArrayList<SoccerChannel> shownChannels = new ArrayList<>();
    private ArrayList<SoccerChannel> allChannels = new ArrayList<>();
    /**
     * Persisted "id_alarmId" strings, read in onCreateView and rewritten in onDestroyView.
     */
    private Set<String> alarmKeys = new HashSet<>();
    private SharedPreferences prefs;
    private boolean hotOnly = false;

    @Override
    public void onChannelWatch(SoccerChannel c) {
        if (!disableWatching && !ChannelLoader.needsFirstLoad() && c != null) {
            String mTime = c.time;
            final Calendar calendar = Calendar.getInstance();
            // For the current year Y, a time already ending in Y-1, Y or Y+1 is kept as is; any
            // other time gets "/Y" appended before parsing.
            int mCurrentYear = calendar.get(Calendar.YEAR);
            //Append the current year if the time has none
            if (mTime != null && !mTime.endsWith(mCurrentYear + "") && !mTime.endsWith((mCurrentYear + 1) + "") && !mTime.endsWith((mCurrentYear - 1) + ""))
                mTime += "/" + mCurrentYear;
            Date date = DateParser.parse(mTime);
            //Only allow watching from 3 minutes before the start
            if (date != null && date.getTime() > System.currentTimeMillis() + 180000) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.soccer_match_not_starting_msg,
                        Toast.LENGTH_SHORT).show();
            } else {
                // This branch is also reached when the time fails to parse, since date is then
                // null and the match opens anyway.
                Intent intentCh = new Intent(getActivity(), ViewActivity.class);
                // The channel object itself goes as an extra, along with the optional user agent.
                intentCh.putExtra("channel", c);
                intentCh.putExtra("userAgent", userAgent);
                startActivity(intentCh);
            }
        }
    }

    @Override
    public void onAlarmSet(SoccerChannel c) {
        // A nonzero alarmId means a reminder is set, so a tap turns it off; zero schedules a new
        // one.
        if (c.alarmId != 0)
            cancelAlarm(c);
        else scheduleAlarm(c);
    }

    public boolean searchChannels(String query) {
        // Any query with at least one non-space character filters the list; a null or blank query
        // restores allChannels in full.
        if (query != null && query.trim().length() >= 1)
            return filterChannels(query);
        else {
            // Matching sizes mean nothing is filtered out, so the refresh is skipped.
            if (shownChannels.size() != allChannels.size()) {
                this.shownChannels.clear();
                this.shownChannels.addAll(allChannels);
                if (this.adapter != null)
                    this.adapter.notifyDataSetChanged();
            }
            return true;
        }
    }

    public void setChannels(List<SoccerChannel> channels) {
        if (!this.hasActivity()) return;
        // A null or empty list is ignored, so the current matches stay shown.
        if (channels != null && channels.size() > 0) {
            this.shownChannels.clear();
            this.allChannels.clear();
            this.allChannels.addAll(channels);
            this.hotChannels.clear();
            for (SoccerChannel c : channels) {
                if (c.hot)
                    hotChannels.add(c);
            }

            // Runs after allChannels is refilled so that saved alarm ids land on the new channel
            // objects.
            restoreAlarms();

            if (!hotOnly)
                this.shownChannels.addAll(channels);
            else this.shownChannels.addAll(hotChannels);

            // Only a MainActivity host can override disableWatching here, and its metadata value
            // replaces whatever arguments or saved state gave.
            if (getActivity() instanceof MainActivity) {
                ChannelMetadata metadata = ((MainActivity) getActivity()).getChannelMetadata();
                if (metadata != null)
                    disableWatching = metadata.disableWatchingFootball;
            }

            if (this.adapter != null)
                this.adapter.notifyDataSetChanged();
        }
    }

    private void restoreAlarms() {
        for (SoccerChannel c : allChannels) {
            for (String s : alarmKeys) {
                // For example, the key "m7_28333333" splits into "m7" and "28333333", so channel
                // "m7" gets alarmId 28333333. A second part that is not a number leaves alarmId as
                // it was.
                String[] parts = s.split("_");
                if (parts != null && parts.length >= 2) {
                    if (parts[0].equals(c.id)) {
                        try {
                            c.alarmId = Integer.parseInt(parts[1]);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void scheduleAlarm(SoccerChannel channel) {
        final String time = channel.time;
        if (time != null && time.length() > 0) {
            String mTime = time;
            final Calendar calendar = Calendar.getInstance();
            // Same year completion as in onChannelWatch; a time that still fails to parse sets no
            // alarm.
            int mCurrentYear = calendar.get(Calendar.YEAR);
            //Append the current year if the time has none
            if (mTime != null && !mTime.endsWith(mCurrentYear + "") && !mTime.endsWith((mCurrentYear + 1) + "") && !mTime.endsWith((mCurrentYear - 1) + ""))
                mTime += "/" + mCurrentYear;
            Date date = DateParser.parse(mTime);
            if (date != null) {
                Intent intent = new Intent(getActivity(), SoccerReceiver.class);
                intent.setData(Uri.parse("soccer:" + channel.id));
                intent.putExtra("matchName", channel.name);
                // Minutes since the epoch, used as the request code; 3,600,000 ms gives 60.
                // The match id in the data keeps matches starting in the same minute on
                // PendingIntents of their own.
                int alarmId = (int) (date.getTime() / 60000);
                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras
                // instead of creating a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), alarmId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // If the alarm service is unavailable, no alarm is set and alarmId stays 0.
                if (alarmManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Fires 30 seconds before the parsed start; on Android M and later, the
                        // exact variant also runs while the device is idle.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                date.getTime() - 30000, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime() - 30000, pendingIntent);
                    }
                    // cancelAlarm rebuilds the PendingIntent from this id, and onDestroyView
                    // persists it.
                    channel.alarmId = alarmId;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.set_alarm_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds the same component, data and request code as scheduleAlarm so cancel() matches. Extras
     * take no part in PendingIntent matching.
     */
    private void cancelAlarm(final SoccerChannel channel) {
        Intent intent = new Intent(getActivity(), SoccerReceiver.class);
        intent.setData(Uri.parse("soccer:" + channel.id));
        intent.putExtra("matchName", channel.name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), channel.alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // Reset to 0 so that the next tap schedules again and onDestroyView no longer saves
            // this match.
            channel.alarmId = 0;
            adapter.notifyDataSetChanged();
        }
    }

    private boolean filterChannels(String key) {
        // The key is lowercased and then normalized; names and leagues get the same treatment,
        // while ids are only lowercased.
        key = TextNormalizer.normalize(key.toLowerCase());
        this.shownChannels.clear();
        if (!hotOnly) {
            for (SoccerChannel c : allChannels) {
                // Entries with a null name or id never match and are left out.
                if (c.name != null && c.id != null) {
                    if (TextNormalizer.normalize(c.name.toLowerCase()).contains(key) || c.id.toLowerCase().contains(key) ||
                            (c.league != null && TextNormalizer.normalize(c.league.toLowerCase()).contains(key)))
                        this.shownChannels.add(c);
                }
            }
        } else {
            for (SoccerChannel c : hotChannels) {
                if (c.name != null && c.id != null) {
                    if (TextNormalizer.normalize(c.name.toLowerCase()).contains(key) || c.id.toLowerCase().contains(key) ||
                            (c.league != null && TextNormalizer.normalize(c.league.toLowerCase()).contains(key)))
                        this.shownChannels.add(c);
                }
            }
        }

        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments give the starting values, and saved state read next overrides them; userAgent
        // is overridden even when the saved value is null.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            userAgent = bundle.getString("userAgent");
            disableWatching = bundle.getBoolean("disableWatchingFootball", false);
        }

        if (savedInstanceState != null) {
            userAgent = savedInstanceState.getString("mUserAgent");
            disableWatching = savedInstanceState.getBoolean("mDisableWatchingFootball", disableWatching);
        }

        MainActivity mainActivity = (MainActivity) activity;

        if (allChannels == null) {
            allChannels = new ArrayList<>();
        }

        // allChannels lives on the fragment instance across view recreation, so it is loaded from
        // the activity only when empty.
        if (allChannels.isEmpty() == true) //Load channels from the main activity
            this.allChannels.addAll(mainActivity.getSoccerChannels());

        shownChannels.clear();
        shownChannels.addAll(allChannels);

        prefs = getActivity().getSharedPreferences("channelPref", Context.MODE_PRIVATE);
        // Read before the adapter is created so that setChannels below can restore alarm ids.
        alarmKeys = prefs.getStringSet("alarmSoccer", new HashSet<String>());

        View view = inflater.inflate(R.layout.fragment_matches, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.listView);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recycler.addItemDecoration(dividerItemDecoration);
        adapter = new SoccerAdapter(getActivity(), shownChannels, this);

        recycler.setAdapter(adapter);
        if (!allChannels.isEmpty()) {
            // A copy is passed because setChannels clears allChannels before adding from its
            // argument; passing allChannels itself would leave it empty.
            setChannels(new ArrayList<>(allChannels));
        }
        return view;
    }

    /**
     * Saves the alarms of all channels, shown or filtered out, before the next view reads them.
     * With no channels the keys are kept as read.
     */
    @Override
    public void onDestroyView() {
        if (!allChannels.isEmpty()) alarmKeys.clear();
        for (SoccerChannel soccerChannel : allChannels) {
            if (soccerChannel.alarmId != 0) {
                String data = soccerChannel.id + "_" + soccerChannel.alarmId;
                alarmKeys.add(data);
            }
        }

        if (prefs != null) {
            // The old set is removed first, and nothing is written when no alarms remain, so the
            // key disappears from preferences.
            prefs.edit().remove("alarmSoccer").commit();
            if (alarmKeys.size() > 0)
                prefs.edit().putStringSet("alarmSoccer", alarmKeys).commit();
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mUserAgent", userAgent);
        outState.putBoolean("mDisableWatchingFootball", disableWatching);
    }

    /**
     * Updates the watch restriction from changed metadata
     */
    public void onMetadataChanged(ChannelMetadata channelMetadata) {
        if (!this.hasActivity()) return;
        // channelMetadata must not be null; the adapter is refreshed so the rows reflect the new
        // restriction.
        disableWatching = channelMetadata.disableWatchingFootball;

        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }
}
