/*
 * Shows a list of football matches, lets the user narrow it by tab, league spinner or search text,
 * opens a chosen match for viewing once it has started, and sets or cancels an alarm that fires 30
 * seconds before kickoff. Matches come from the launching intent, from the App cache after a
 * recreation, or from a SoccerLoadTask whose onChannelsLoaded callback rebuilds the hot list, the
 * per-league map and the spinner. allChannels holds every loaded match and hotChannels the hot
 * subset. displayedChannels is the list the SoccerAdapter renders, so every filter refills it and
 * then notifies or rebuilds the adapter. Alarm state lives in each match's alarmId and is saved in
 * shared preferences as "id_alarmId" strings, which restoreAlarms reads back.
 */
package com.brinotra.tvonline.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.model.FootballNews;
import com.brinotra.tvonline.model.FootballOdds;
import com.brinotra.tvonline.model.FootballVideo;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.receiver.SoccerReceiver;

import app.channel.ui.SoccerAdapter;
import app.channels.ChannelLoader;
import app.channels.SoccerLoadTask;
import app.network.DateParser;
import app.network.TextNormalizer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SoccerActivity extends BaseAdFragmentActivity implements
        SoccerLoadTask.SoccerListener, SoccerAdapter.SoccerListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private RecyclerView listView;

    private MenuItem progressMenuItem;

    /**
     * Every loaded match. It is the source for the All tab, for a blank search and for the
     * spinner's first entry. It is not final because onCreate replaces it with the intent's list.
     */
    private ArrayList<SoccerChannel> allChannels = new ArrayList<>();
    /**
     * The rows the adapter shows. Filters clear and refill this same instance and never replace
     * it, because each adapter is built over this list object.
     */
    private final ArrayList<SoccerChannel> displayedChannels = new ArrayList<>();
    /**
     * Filled only by onChannelsLoaded, so it is empty when the matches came from the intent or the
     * cache and no load has finished yet.
     */
    private final ArrayList<SoccerChannel> hotChannels = new ArrayList<>();

    /**
     * Matches grouped by league name, rebuilt on each successful load. Its keys become the spinner
     * entries after the three fixed ones.
     */
    private final HashMap<String, ArrayList<SoccerChannel>> channelsByLeague = new HashMap<>();

    /**
     * Saved alarm entries in the form "id_alarmId". They are read in onCreate and rewritten from
     * allChannels in onDestroy.
     */
    private Set<String> mAlarmSoccer;

    private String soccerUrl;
    private SoccerAdapter adapter;
    private View progressBar;

    private SharedPreferences sharedPreferences;

    private String userAgent;

    private TextView allTab;

    private View selectedAllTabIndicator;

    private TextView hotTab;

    private View selectedHotTabIndicator;

    /**
     * The active tab view. filterChannels and onChannelsLoaded compare it by identity with allTab,
     * and any other value means the Hot tab.
     */
    private View selectedTab;

    /**
     * When true, onChannelWatch ignores taps. It is set from the intent, forced true when
     * ChannelLoader.needsFirstLoad() holds, and carried across recreation in the saved state.
     */
    private boolean watchingDisabled = false;

    private Spinner leagueSpinner;

    private SearchView searchView;

    /**
     * False until a load callback delivers results. It controls whether the progress menu item is
     * visible.
     */
    private boolean loaded = false;

    /**
     * Builds a new adapter instead of notifying the old one, so nothing the previous adapter held
     * carries over to the new list.
     */
    private void refreshAdapter() {
        adapter = new SoccerAdapter(SoccerActivity.this, displayedChannels, SoccerActivity.this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }

        Intent intent = getIntent();
        // This is null when the intent has no "channels" extra. The checks below replace null with
        // an empty list.
        allChannels = intent.getParcelableArrayListExtra("channels");
        userAgent = intent.getStringExtra("userAgent");
        watchingDisabled = intent.getBooleanExtra("disableWatchingFootball", false);
        soccerUrl = intent.getStringExtra("soccerUrl");
        // A pending first channel load turns viewing off whatever the intent flag says.
        // onChannelWatch checks this again on every tap.
        if (ChannelLoader.needsFirstLoad()) {
            watchingDisabled = true;
        }

        // On recreation, matches come from the App cache that onSaveInstanceState filled, not from
        // the intent. The saved user agent and flag then override the intent's values.
        if (savedInstanceState != null) {
            if (allChannels == null) {
                allChannels = new ArrayList<>();
            }
            allChannels.clear();
            allChannels.addAll(App.getInstance().getSoccerChannels());

            userAgent = savedInstanceState.getString("mUserAgent");
            watchingDisabled = savedInstanceState.getBoolean("mDisableWatchingFootball", watchingDisabled);
        } else {
            // A fresh start resets the App soccer cache. Only the recreation branch above reads
            // that cache.
            App.getInstance().resetSoccerCache();
        }

        if (allChannels == null) allChannels = new ArrayList<>();
        displayedChannels.clear();
        displayedChannels.addAll(allChannels);

        leagueSpinner = (Spinner) findViewById(R.id.leagueSpinner);

        allTab = (TextView) findViewById(R.id.allTabView);
        selectedAllTabIndicator = findViewById(R.id.selectedAllTabView);
        hotTab = (TextView) findViewById(R.id.hotTabView);
        selectedHotTabIndicator = findViewById(R.id.selectedHotTabView);
        allTab.setOnClickListener(v -> onAllTabClicked(v));
        hotTab.setOnClickListener(v -> onHotTabClicked(v));
        selectedTab = allTab;

        progressBar = findViewById(R.id.progressBar);

        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.horizontal_divider);
        if (dividerDrawable != null) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        }
        listView.addItemDecoration(dividerItemDecoration);
        // The adapter must exist before restoreAlarms, a load callback or a tab click touches it.
        refreshAdapter();

        sharedPreferences = getSharedPreferences("channelPref", Context.MODE_PRIVATE);
        // This is read before the load decision because restoreAlarms, called just below, uses it.
        mAlarmSoccer = sharedPreferences.getStringSet("alarmSoccer", new HashSet<String>());

        // With no matches at hand, a load is started from soccerUrl. Otherwise the rows already
        // exist and only their alarm ids are restored from preferences.
        if (displayedChannels.isEmpty()) {
            SoccerLoadTask loadChannelTask = new SoccerLoadTask(this);
            loadChannelTask.setUrl(soccerUrl);
            loadChannelTask.executeOnExecutor(SoccerLoadTask.THREAD_POOL_EXECUTOR);
        } else {
            restoreAlarms();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.soccer, menu);

        progressMenuItem = menu.findItem(R.id.action_show_progress);

        // The menu can be created after a load has finished, so visibility follows the loaded flag
        // rather than the menu's default.
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(!loaded);
        }

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Rebuilds the saved set as "id_alarmId" entries from all loaded matches, shown or not. An
        // alarmId of 0 means no alarm is set. With no matches loaded the set is kept as read.
        if (!allChannels.isEmpty()) mAlarmSoccer.clear();
        for (SoccerChannel channel : allChannels) {
            if (channel.alarmId != 0) {
                String key = channel.id + "_" + channel.alarmId;
                mAlarmSoccer.add(key);
            }
        }

        sharedPreferences.edit().remove("alarmSoccer").apply();
        if (mAlarmSoccer.size() > 0) {
            sharedPreferences.edit().putStringSet("alarmSoccer", mAlarmSoccer).apply();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Results come back through onSoccerLoadStarted and onChannelsLoaded, which rebuild
            // all lists and the spinner.
            SoccerLoadTask loadChannelTask = new SoccerLoadTask(this);
            loadChannelTask.executeOnExecutor(SoccerLoadTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(!loaded);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The match list goes to the App singleton rather than into the bundle. onCreate reads it
        // back when savedInstanceState is non-null.
        App.getInstance().setSoccerChannels(allChannels);
        outState.putString("mUserAgent", userAgent);
        outState.putBoolean("mDisableWatchingFootball", watchingDisabled);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_soccer;
    }

    @Override
    public void onChannelWatch(SoccerChannel channel) {
        // Both conditions are checked on each tap, so a first load that is still pending blocks
        // viewing even if the saved flag is false.
        if (watchingDisabled || ChannelLoader.needsFirstLoad()) {
            return;
        }

        if (channel != null) {
            // If Y is the current year, a time ending in Y-1, Y or Y+1 is kept as is, and any
            // other time gets "/Y" appended before parsing.
            String time = channel.time;
            int year = Calendar.getInstance().get(Calendar.YEAR);
            if (time != null && !time.endsWith("" + year) && !time.endsWith("" + (year + 1)) && !time.endsWith("" + (year - 1))) {
                time = time + "/" + year;
            }
            Date timeDate = DateParser.parse(time);
            // Only a parsed time still in the future blocks viewing. A time that is missing or
            // cannot be parsed lets the match open.
            boolean canWatch = timeDate == null || timeDate.getTime() <= System.currentTimeMillis();
            if (!canWatch) {
                Toast.makeText(getApplicationContext(), R.string.soccer_match_not_starting_msg,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Intent destIntent = new Intent(this, VideoScheduleActivity.class);
            destIntent.putExtra("channel", channel);
            destIntent.putExtra("userAgent", userAgent);

            startActivity(destIntent);
        }
    }

    private void scheduleAlarm(SoccerChannel channel) {
        // A null or empty time schedules nothing and shows no message. A time that cannot be
        // parsed is skipped silently as well.
        if (channel.time != null && channel.time.length() > 0) {
            String matchTime = channel.time;
            int year = Calendar.getInstance().get(Calendar.YEAR);
            if (matchTime != null && !matchTime.endsWith("" + year) && !matchTime.endsWith("" + (year + 1)) && !matchTime.endsWith("" + (year - 1))) {
                matchTime = matchTime + "/" + year;
            }
            Date timeDate = DateParser.parse(matchTime);
            if (timeDate != null) {
                Intent intent = new Intent(this, SoccerReceiver.class);
                intent.setData(Uri.parse("soccer:" + channel.id));
                // If a matching PendingIntent already exists, FLAG_UPDATE_CURRENT overwrites this
                // extra with the current name.
                intent.putExtra("matchName", channel.name);

                // The request code is the kickoff in whole minutes since the epoch. For example,
                // 90 000 000 ms gives 1500. Two matches in the same minute share a code, and the
                // match id in the data keeps their PendingIntents apart.
                int alarmId = (int) (timeDate.getTime() / (60 * 1000));
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // From API 23 the alarm is exact and may fire during Doze. Before that, set()
                    // is used. Both fire 30 000 ms before the parsed kickoff.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeDate.getTime() - 30000L, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, timeDate.getTime() - 30000L, pendingIntent);
                    }
                    // alarmId is stored only once AlarmManager was obtained. A non-zero value
                    // marks the row as alarmed, and onAlarmSet uses it to choose cancelling next
                    // time.
                    channel.alarmId = alarmId;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getApplicationContext(), getString(R.string.set_alarm_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Each saved entry is split on "_": the first part is compared with the match id and the
     * second is parsed as the alarm id. For example, "m7_28000" sets alarmId 28000 on match "m7".
     * An entry whose number fails to parse is logged and leaves alarmId unchanged. The adapter is
     * not notified here: onChannelsLoaded notifies right after, and in onCreate this runs before
     * the list is first drawn.
     */
    private void restoreAlarms() {
        for (SoccerChannel channel : allChannels) {
            for (String alarm : mAlarmSoccer) {
                String[] items = alarm.split("_");
                if (items != null && items.length >= 2 && items[0].equals(channel.id)) {
                    try {
                        channel.alarmId = Integer.parseInt(items[1]);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Both tabs are reset to the normal colour with hidden indicators, then only the chosen one is
     * highlighted. Any view other than allTab highlights the Hot tab.
     */
    private void selectTab(View tabView) {
        selectedTab = tabView;
        int titleColor = getResources().getColor(R.color.home_tab_normal_text);
        int selectedTitleColor = getResources().getColor(R.color.home_tab_selected_text);
        allTab.setTextColor(titleColor);
        selectedAllTabIndicator.setVisibility(View.INVISIBLE);
        hotTab.setTextColor(titleColor);
        selectedHotTabIndicator.setVisibility(View.INVISIBLE);
        if (tabView == allTab) {
            allTab.setTextColor(selectedTitleColor);
            selectedAllTabIndicator.setVisibility(View.VISIBLE);
        } else {
            hotTab.setTextColor(selectedTitleColor);
            selectedHotTabIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void onAllTabClicked(View view) {
        selectTab(allTab);

        // A tab switch shows the tab's whole list and drops any search text or spinner choice.
        displayedChannels.clear();
        displayedChannels.addAll(allChannels);

        adapter.getNativeAds().clear();
        adapter.notifyDataSetChanged();
    }

    private void onHotTabClicked(View view) {
        selectTab(hotTab);

        displayedChannels.clear();
        displayedChannels.addAll(hotChannels);

        adapter.getNativeAds().clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * The PendingIntent must match the scheduled one, meaning the same receiver, data and request
     * code, for cancel to find it. Extras are not part of that match. The row is then marked as
     * having no alarm.
     */
    private void cancelAlarm(SoccerChannel channel) {
        Intent intent = new Intent(this, SoccerReceiver.class);
        intent.setData(Uri.parse("soccer:" + channel.id));
        intent.putExtra("matchName", channel.name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), channel.alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            channel.alarmId = 0;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The query is lowercased and normalized. The match name and league get the same treatment,
     * while the id is only lowercased. Rows with a null name or id never match. Only the current
     * tab's list is searched, and the return is always true so the SearchView treats the change as
     * handled.
     */
    private boolean filterChannels(String filter) {
        filter = TextNormalizer.normalize(filter.toLowerCase());
        displayedChannels.clear();

        if (selectedTab == allTab) {
            for (SoccerChannel channel : allChannels) {
                boolean match;
                if (channel.name == null || channel.id == null) {
                    match = false;
                } else {
                    match = TextNormalizer.normalize(channel.name.toLowerCase()).contains(filter)
                            || channel.id.toLowerCase().contains(filter)
                            || (channel.league != null && TextNormalizer.normalize(channel.league.toLowerCase()).contains(filter));
                }
                if (match) {
                    displayedChannels.add(channel);
                }
            }
        } else {
            for (SoccerChannel channel : hotChannels) {
                boolean match;
                if (channel.name == null || channel.id == null) {
                    match = false;
                } else {
                    match = TextNormalizer.normalize(channel.name.toLowerCase()).contains(filter)
                            || channel.id.toLowerCase().contains(filter)
                            || (channel.league != null && TextNormalizer.normalize(channel.league.toLowerCase()).contains(filter));
                }
                if (match) {
                    displayedChannels.add(channel);
                }
            }
        }

        refreshAdapter();

        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false leaves the SearchView's own close behaviour in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, because filtering already happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Text that is null or only whitespace restores the full list, whatever tab is selected.
        if (newText != null && newText.trim().length() >= 1) {
            return filterChannels(newText);
        } else {
            displayedChannels.clear();
            displayedChannels.addAll(allChannels);
            refreshAdapter();
            return true;
        }
    }

    @Override
    public void onAlarmSet(SoccerChannel channel) {
        // This acts as a toggle: a non-zero alarmId means an alarm is set, so the tap cancels it,
        // and otherwise the tap schedules one.
        if (channel.alarmId != 0) {
            cancelAlarm(channel);
        } else {
            scheduleAlarm(channel);
        }
    }

    @Override
    public void onSoccerLoadStarted() {
        // The menu item may not exist yet. In that case onCreateOptionsMenu reads loaded when it
        // builds the menu.
        progressBar.setVisibility(View.VISIBLE);
        loaded = false;
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(!loaded);
        }
    }

    @Override
    public void onChannelsLoaded(final List<SoccerChannel> channels) {
        loaded = true;
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(!loaded);
        }

        final ArrayList<SoccerChannel> vietnamChannels = new ArrayList<>();
        // A null or empty result leaves every list and the spinner as they were. Only the progress
        // bar is hidden.
        if (channels != null && channels.size() > 0) {
            displayedChannels.clear();

            allChannels.clear();
            allChannels.addAll(channels);

            hotChannels.clear();
            channelsByLeague.clear();
            // One pass builds the hot list, the league map and the Vietnam list.
            for (SoccerChannel channel : channels) {
                if (channel.hot) {
                    hotChannels.add(channel);
                }

                ArrayList<SoccerChannel> leagueChannels = channelsByLeague.get(channel.league);
                if (leagueChannels == null) {
                    leagueChannels = new ArrayList<>();
                    channelsByLeague.put(channel.league, leagueChannels);
                }
                leagueChannels.add(channel);

                // Country, region and league are checked in that order, each lowercased with
                // Locale.US, and the first hit skips the rest. For example, a null country and a
                // region of "Vietnam" is caught at the region step. The league step also accepts
                // V-League spellings.
                boolean vietnamChannel = false;
                if (channel.country != null) {
                    String country = channel.country.toLowerCase(Locale.US);
                    vietnamChannel = country.contains("viet nam")
                            || country.contains("việt nam")
                            || country.contains("vietnam");
                }

                if (!vietnamChannel && channel.region != null) {
                    String region = channel.region.toLowerCase(Locale.US);
                    vietnamChannel = region.contains("viet nam")
                            || region.contains("việt nam")
                            || region.contains("vietnam");
                }

                if (!vietnamChannel && channel.league != null) {
                    String league = channel.league.toLowerCase(Locale.US);
                    vietnamChannel = league.contains("v-league")
                            || league.contains("v.league")
                            || league.contains("v league")
                            || league.contains("viet nam")
                            || league.contains("việt nam")
                            || league.contains("vietnam");
                }

                if (vietnamChannel) {
                    vietnamChannels.add(channel);
                }
            }

            // Alarm ids are restored before the redraw so that fresh rows show their saved alarm
            // state.
            restoreAlarms();
            // The current tab is kept, but any search filter is dropped.
            if (selectedTab == allTab) {
                displayedChannels.addAll(channels);
            } else {
                displayedChannels.addAll(hotChannels);
            }
            adapter.notifyDataSetChanged();

            // The first three spinner positions are fixed, and the leagues follow in
            // String.compareTo order. For example, leagues "B" and "A" give [All, Việt Nam, Hot,
            // A, B], so position 3 looks up "A" through this same list.
            final ArrayList<String> leagues = new ArrayList<>(channelsByLeague.keySet());
            Collections.sort(leagues, String::compareTo);
            leagues.add(0, getString(R.string.all));
            leagues.add(1, "Việt Nam");
            leagues.add(2, getString(R.string.show_hot_match));

            ArrayAdapter<String> leagueAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, leagues);
            leagueSpinner.setAdapter(leagueAdapter);
            // The listener captures this load's vietnamChannels and leagues lists. The next load
            // replaces both the adapter and the listener.
            leagueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    displayedChannels.clear();
                    if (position == 0) {
                        displayedChannels.addAll(allChannels);
                    } else if (position == 1) {
                        displayedChannels.addAll(vietnamChannels);
                    } else if (position == 2) {
                        displayedChannels.addAll(hotChannels);
                    } else {
                        ArrayList<SoccerChannel> leagueChannels = channelsByLeague.get(leagues.get(position));
                        if (leagueChannels != null) {
                            displayedChannels.addAll(leagueChannels);
                        }
                    }

                    refreshAdapter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // The progress bar is hidden whether or not the load returned matches.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * This screen does nothing with news, odds or video results. These empty methods only satisfy
     * SoccerLoadTask.SoccerListener.
     */
    @Override
    public void onNewsLoaded(FootballNews footballNews) {

    }

    @Override
    public void onOddsLoaded(FootballOdds footballOdds) {

    }

    @Override
    public void onVideoLoaded(FootballVideo footballVideo) {

    }

}
