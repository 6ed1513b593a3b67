/*
 * Main screen of the TV app. It loads channel lists in the background through ChannelLoader, trims
 * each channel's links, and shows the result in a sectioned grid with a drawer of categories and a
 * search box. In football mode a tab bar switches between that grid and fragments hosted in
 * footballLayout. onCreate fills missing config URLs and reads cached metadata from "channelPref",
 * then initAds shows an ad progress dialog and, through initAdsLoader, starts loadChannels either
 * at once, when native ads report, or after 10 seconds. onChannelsLoaded(metadata, ...) is the
 * hub: it stores metadata, may show a new-app or forced-update dialog and stop, saves ad IDs in
 * prefs, and refills the lists, adapters and menu items. SoccerLoadTask results are passed to
 * registered listeners and the first non-null one is kept for fragments to read; isLoading stops
 * loads from overlapping.
 */
package com.brinotra.tvonline.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.model.ChannelLink;
import com.brinotra.tvonline.model.ChannelMetadata;
import com.brinotra.tvonline.model.FootballNews;
import com.brinotra.tvonline.model.FootballOdds;
import com.brinotra.tvonline.model.FootballVideo;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.model.TiviChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.channel.ui.CategoryAdapter;
import app.channel.ui.ChannelAdapter;
import app.channel.ui.SpacingDecoration;
import app.model.BannerItem;
import football.FootballListener;
import app.channels.ChannelLoader;
import app.channels.SoccerLoadTask;
import app.network.AdManager;
import app.network.ConfigUtils;
import app.network.DialogHelper;
import app.network.EmailHelper;
import app.network.NetworkUtil;
import app.network.NetworkUtils;
import app.network.TextNormalizer;
import app.schedule.ProgramSchedule;
import app.ui.FootballFragment;
import app.ui.HelpFragment;
import app.ui.ScheduleFragment;
import util.Constants;
import app.util.Logger;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ChannelLoader.ChannelLoadListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        ChannelAdapter.ChannelSelectListener, SoccerLoadTask.SoccerListener
{
    private static final String TAG = "MainActivity";
    
    private ListView categoryList;
    private ViewGroup adsLayout;
    
    /**
     * Backing list of categoryAdapter. It is refilled in place from channelAdapter.getSections()
     * on each applied load, so the adapter keeps the same list object.
     */
    private ArrayList<TiviChannel> categoryItems = new ArrayList<>();
    
    private CategoryAdapter categoryAdapter;
    
    private View slideMenu;
    private View tvLayout;
    private View footballLayout;
    private View tabLayout;
    private View progressView;
    
    private TextView footballTab;
    private TextView tvTab;
    private TextView helpTab;
    private TextView scheduleTab;
    private TextView messageView;
    
    private HelpFragment helpFragment;
    private ScheduleFragment scheduleFragment;
    private FootballFragment footballFragment;
    
    private RecyclerView recyclerView;
    private ChannelAdapter channelAdapter;
    
    private SharedPreferences prefs;
    private MenuItem showProgressItem;
    private MenuItem soccerItem;
    private Menu optionsMenu;
    private String userAgent;
    /**
     * All channels from the last applied load. showAllChannels, showCategory and the search only
     * read this list to rebuild filteredChannels; refreshChannels empties it so the next
     * loadChannels fetches again.
     */
    private ArrayList<TiviChannel> channels = new ArrayList<>();
    /**
     * The list the grid shows. showAllChannels, showCategory, the search and each applied load
     * clear and refill it.
     */
    private ArrayList<TiviChannel> filteredChannels = new ArrayList<>();
    /**
     * The isFinal flag of the last onChannelsLoaded call. While it is false the progress menu item
     * stays visible, both when the menu is built and when it is prepared again.
     */
    private boolean isFinalUpdate = false;
    /**
     * Set by loadChannels and cleared only by a final onChannelsLoaded or by refreshChannels.
     * While it is set, loadChannels, loadDataDelayed and the native ad listener all do nothing.
     */
    private boolean isLoading = false;
    private SearchView searchView;
    
    private DrawerLayout drawerLayout;
    
    /**
     * -1 means all channels. A value above 0 is applied again by showCategory after each applied
     * load and is saved under "cateId". The soccer category 9 is never stored here, because
     * onCategoryItemClick only launches SoccerActivity for it.
     */
    private int cateId = -1;
    private AdManager adManager;
    
    /**
     * Taken from metadata on each applied load and saved across recreation. Outside football mode
     * it decides whether the soccer menu item and the live football drawer entry show.
     */
    private boolean showSoccerMatches = true;
    
    private View liveFootballView;
    /**
     * Filled by the soccer onChannelsLoaded only while empty, so later SoccerLoadTask results
     * don't replace it. onFootballTabClick starts a new soccer load only when this list is empty.
     */
    private ArrayList<SoccerChannel> soccerChannels = new ArrayList<>();
    
    /**
     * The ad loading dialog from initAds. onAdLoaded, onAdFailed, the timeout task and onDestroy
     * each dismiss it only while it is showing.
     */
    private Dialog progressDialog;
    
    /**
     * Counts logo taps for this activity instance. It is not saved, and only the fifth tap acts
     * because the check is an exact match with 5.
     */
    private int reviewTapCount = 0;
    
    /**
     * Receive query changes when the query is blank or the grid is hidden. addSearchListener
     * removes before adding, so each listener is held at most once.
     */
    private List<FootballListener> searchListeners = new ArrayList<>();
    /**
     * Receive every SoccerLoadTask callback before this activity keeps its own copy.
     * addFootballListener removes before adding, so each listener is held at most once.
     */
    private List<SoccerLoadTask.SoccerListener> footballListeners = new ArrayList<>();
    
    /**
     * Created in onCreate, before initAds posts its 10-second tasks to it. onDestroy removes every
     * pending callback on it.
     */
    private Handler uiHandler;
    
    /**
     * The grid layout manager state from the saved Bundle. Because it is never cleared, it is
     * applied again after every applied load.
     */
    private Parcelable gridState;
    
    private ChannelMetadata channelMetadata;
    
    private FootballOdds footballOdds;
    private FootballNews footballNews;
    private FootballVideo footballVideo;
    
    /**
     * While true, a back press with the drawer closed neither calls App.onExit nor finishes.
     */
    private boolean backBlocked = false;
    
    private HashMap<String, ProgramSchedule> channelInfoMap = new HashMap<>();
    private List<BannerItem> bannerItems = new ArrayList<>();
    
    /**
     * The 10-second fallback that closes the ad progress dialog. It is kept so onAdFailed can
     * cancel it.
     */
    private Runnable loadTimeoutTask = null;
    
    /**
     * Copies the full list into filteredChannels and hands it to the grid. Before the first
     * applied load there is no adapter, so only the list changes.
     */
    private void showAllChannels()
    {
        filteredChannels.clear();
        filteredChannels.addAll(channels);
        
        if (channelAdapter != null) {
            channelAdapter.setChannels(filteredChannels);
        }
    }
    
    /**
     * Filters on an exact match of channel.categoryId. Category 9 does not change the grid: it sends
     * the soccer subset to SoccerActivity, and the adapter keeps its previous content.
     */
    private void showCategory(int cate)
    {
        filteredChannels.clear();
        for (TiviChannel channel : channels) {
            if (channel.categoryId == cate) {
                filteredChannels.add(channel);
            }
        }
        
        if (cate == 9) // soccer
        {
            ArrayList<SoccerChannel> filteredSoccerChannels = new ArrayList<>();
            // Only SoccerChannel instances go into the extra; other channels in category 9 are
            // left out.
            for (TiviChannel channel : filteredChannels) {
                if (channel instanceof SoccerChannel) {
                    filteredSoccerChannels.add((SoccerChannel) channel);
                }
            }
            
            // start activity
            Intent intent = new Intent(this, SoccerActivity.class);
            // userAgent is null until metadata with a user agent has been applied or restored.
            intent.putExtra("userAgent", userAgent);
            intent.putExtra("channels", filteredSoccerChannels);
            this.startActivity(intent);
        }
        else {
            if (channelAdapter != null) {
                channelAdapter.setChannels(filteredChannels);
            }
        }
        
    }
    
    /**
     * Each App setting that is still empty gets NetworkUtils' default passed through
     * ConfigUtils.orDefault with ConfigUtils.getKey(); values that are already set are kept.
     * Because the channel URL has its own try block, a failure there does not stop the rest.
     * Inside the second block, however, the first throw skips every later setting; for example, a
     * throw on the full channel URL leaves the banner, schedule, football, video and app-ID
     * settings unfilled.
     */
    private static void loadDefaultConfig()
    {
        App app = App.getInstance();
        
        try {
            if (TextUtils.isEmpty(app.getChannelUrl())) {
                final String defaultChannelUrl = NetworkUtils.getDefaultChannelUrl();
                app.setChannelUrl(ConfigUtils.orDefault(defaultChannelUrl, ConfigUtils.getKey()));
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        
        try {
            if (TextUtils.isEmpty(app.getChannelFullUrl())) {
                final String defaultChannelFullUrl = NetworkUtils.getDefaultChannelFullUrl();
                app.setChannelFullUrl(ConfigUtils.orDefault(defaultChannelFullUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getBannerFullUrl())) {
                final String defaultBannerFullUrl = NetworkUtils.getDefaultBannerFullUrl();
                app.setBannerFullUrl(ConfigUtils.orDefault(defaultBannerFullUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getBannerUrl())) {
                final String defaultBannerUrl = NetworkUtils.getDefaultBannerUrl();
                app.setBannerUrl(ConfigUtils.orDefault(defaultBannerUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getScheduleFullUrl())) {
                final String defaultScheduleFullUrl = NetworkUtils.getDefaultScheduleFullUrl();
                app.setScheduleFullUrl(ConfigUtils.orDefault(defaultScheduleFullUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getScheduleUrl())) {
                final String defaultScheduleUrl = NetworkUtils.getDefaultScheduleUrl();
                app.setScheduleUrl(ConfigUtils.orDefault(defaultScheduleUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getFootballNewsFullUrl())) {
                final String defaultFbNewsFullUrl = NetworkUtils.getDefaultFootballNewsFullUrl();
                app.setFootballNewsFullUrl(ConfigUtils.orDefault(defaultFbNewsFullUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getFootballNewsUrl())) {
                final String defaultFbNewsUrl = NetworkUtils.getDefaultFootballNewsUrl();
                app.setFootballNewsUrl(ConfigUtils.orDefault(defaultFbNewsUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getFootballOddsFullUrl())) {
                final String defaultFbOddsFullUrl = NetworkUtils.getDefaultFootballOddsFullUrl();
                app.setFootballOddsFullUrl(ConfigUtils.orDefault(defaultFbOddsFullUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getVideoFullUrl())) {
                final String defaultVideoFullUrl = NetworkUtils.getDefaultVideoFullUrl();
                app.setVideoFullUrl(ConfigUtils.orDefault(defaultVideoFullUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getFootballBranchUrl())) {
                final String defaultFbBranchUrl = NetworkUtils.getDefaultFootballBranchUrl();
                app.setFootballBranchUrl(ConfigUtils.orDefault(defaultFbBranchUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getFootballNodeUrl())) {
                final String defaultFbNodeUrl = NetworkUtils.getDefaultFootballNodeUrl();
                app.setFootballNodeUrl(ConfigUtils.orDefault(defaultFbNodeUrl, ConfigUtils.getKey()));
            }
            
            if (TextUtils.isEmpty(app.getFacebookAppId())) {
                final String defaultFbAppId = NetworkUtils.getDefaultFacebookAppId();
                app.setFacebookAppId(ConfigUtils.orDefault(defaultFbAppId, ConfigUtils.getKey()));
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each call creates a new ChannelLoader on the shared thread pool. Results come back through
     * onLoadStarted and onChannelsLoaded. This method does not touch isLoading, so callers that
     * bypass loadChannels can start a load while another runs.
     */
    private void startChannelLoad()
    {
        ChannelLoader loader = new ChannelLoader(this, this);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * With isAllowed false, every channel is copied unchanged. Otherwise each channel's links are
     * rebuilt in place: "stream" and "api" links, and "page" links whose parsedMethod is 10, 7, 9
     * or 2, come first in their original order, then "page" links with parsedMethod 1 or 11. All
     * other links are dropped, and so is a channel left with none. Example: [page/1, stream,
     * page/5] becomes [stream, page/1].
     */
    private static List<TiviChannel> filterChannels(List<TiviChannel> channelLoaded, boolean isAllowed)
    {
        List<TiviChannel> filteredChannels = new ArrayList<>();
        
        if (!isAllowed) {
            filteredChannels.addAll(channelLoaded);
        }
        else {
            for (TiviChannel channel : channelLoaded) {
                List<ChannelLink> allowedLinks = new ArrayList<>();
                List<ChannelLink> allowedPages = new ArrayList<>();
                
                for (ChannelLink link : channel.links) {
                    // Type names are compared without regard to case, so "Stream" and "STREAM"
                    // both pass.
                    if ("stream".equalsIgnoreCase(link.type) ||
                            "api".equalsIgnoreCase(link.type)) {
                        allowedLinks.add(link);
                    }
                    else if ("page".equalsIgnoreCase(link.type) &&
                            (link.parsedMethod == 10 ||
                                    link.parsedMethod == 7 ||
                                    link.parsedMethod == 9 ||
                                    link.parsedMethod == 2)) {
                        allowedLinks.add(link);
                    }
                    else if ("page".equalsIgnoreCase(link.type) &&
                            (link.parsedMethod == 1 ||
                                    link.parsedMethod == 11)) {
                        allowedPages.add(link);
                    }
                }
                
                // This edits the channel objects themselves, so every list that holds these
                // channels sees the trimmed links.
                channel.links.clear();
                channel.links.addAll(allowedLinks);
                channel.links.addAll(allowedPages);
                
                if (channel.links.size() > 0) {
                    filteredChannels.add(channel);
                }
            }
        }
        return filteredChannels;
    }
    
    /**
     * Unlike showCategory(9), this passes no channel list. It sends the user agent always, and
     * disableWatchingFootball and soccerUrl only once metadata is known.
     */
    private void openSoccer()
    {
        // start activity
        Intent intent = new Intent(this, SoccerActivity.class);
        intent.putExtra("userAgent", userAgent);
        if (channelMetadata != null) {
            intent.putExtra("disableWatchingFootball", channelMetadata.disableWatchingFootball);
            intent.putExtra("soccerUrl", channelMetadata.soccerUrl);
        }
        
        this.startActivity(intent);
    }
    
    /**
     * True only when the metadata sets forceUpdate and its appVersionCode is above the
     * installed versionCode. Any lookup failure counts as no update.
     */
    private boolean isUpdateRequired()
    {
        if (channelMetadata != null && channelMetadata.forceUpdate) {
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                int versionCode = info.versionCode;
                if (channelMetadata.appVersionCode > versionCode) {
                    return true;
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Runs as the home guide's callback, so the guide keeps appearing on each loadChannels call
     * until this flag is saved.
     */
    private void markHomeGuideShown()
    {
        prefs.edit().putBoolean("shownHomeGuide", true).apply();
    }
    
    /**
     * The native ads manager is cleared only when the dialog was still showing. A call after
     * onAdLoaded has closed the dialog therefore does nothing.
     */
    private void dismissAdDialog()
    {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            
            adManager.clearNativeAdsManager();
        }
    }
    
    private void dismissAdDialogOnUi()
    {
        // Used as the 10-second timeout posted by initAds. Dismissal is routed through the UI
        // thread.
        runOnUiThread(() -> dismissAdDialog());
    }
    
    /**
     * Runs 10 seconds after initAdsLoader when the ad channel is 0. It is skipped if the native ad
     * listener has already started a load.
     */
    private void loadDataDelayed()
    {
        if (!isLoading) {
            Logger.d(TAG, "Call loadData after 10 seconds");
            loadChannels();
        }
    }
    
    /**
     * The tab bar is visible only in football mode, which is also the only place footballFragment
     * is created. The tab swaps the fragment into footballLayout and hides the grid.
     */
    private void onFootballTabClick(View v)
    {
        highlightTab(footballTab);
        
        footballLayout.setVisibility(View.VISIBLE);
        tvLayout.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.footballLayout, footballFragment).commit();
        
        // load the soccer channels when none are held
        if (soccerChannels.isEmpty()) {
            // The task reports back through this activity's SoccerListener methods, which pass
            // results to footballListeners and keep the first non-empty list. Without metadata the
            // task gets no URL.
            SoccerLoadTask loadTask = new SoccerLoadTask(this);
            if (channelMetadata != null) {
                loadTask.setUrl(channelMetadata.soccerUrl);
            }
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * Only visibility changes; whichever fragment was placed in footballLayout stays attached
     * while hidden.
     */
    private void onTvTabClick(View v)
    {
        highlightTab(tvTab);
        footballLayout.setVisibility(View.GONE);
        tvLayout.setVisibility(View.VISIBLE);
    }
    
    private void onHelpTabClick(View v)
    {
        highlightTab(helpTab);
        
        footballLayout.setVisibility(View.VISIBLE);
        tvLayout.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.footballLayout, helpFragment).commit();
    }
    
    private void onScheduleTabClick(View v)
    {
        highlightTab(scheduleTab);
        
        footballLayout.setVisibility(View.VISIBLE);
        tvLayout.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.footballLayout, scheduleFragment).commit();
    }
    
    /**
     * Resetting cateId to -1 keeps later applied loads from going back to a category.
     */
    private void onAllChannelsClick(View view)
    {
        drawerLayout.closeDrawer(GravityCompat.START);
        cateId = -1;
        showAllChannels();
    }
    
    private void onLiveFootballClick(View view)
    {
        drawerLayout.closeDrawer(GravityCompat.START);
        openSoccer();
    }
    
    /**
     * The sign of categoryId is dropped, so a section with -4 filters channels whose categoryId is
     * 4. A section of 9 or -9 opens SoccerActivity and leaves cateId unchanged.
     */
    private void onCategoryItemClick        (AdapterView<?> parent, View view, int position, long id)
    {
        drawerLayout.closeDrawer(GravityCompat.START);
        TiviChannel channel = categoryAdapter
                .getItem(position);
        if (channel != null) {
            int cateInt = Math.abs(channel.categoryId);
            if (cateInt == 9) {
                showCategory(9);
            }
            else {
                cateId = cateInt;
                showCategory(cateId);
            }
        }
    }
    
    private void onShareClick(View view)
    {
        drawerLayout.closeDrawer(GravityCompat.START);
        shareApp();
    }
    
    /**
     * The fifth tap saves disableReview, starts a new ChannelLoader directly (not through
     * loadChannels, so isLoading is ignored), closes the drawer and shows an OK toast.
     */
    private void onLogoClick(View view)
    {
        reviewTapCount++;
        if (reviewTapCount == 5) {
            prefs.edit().putBoolean("disableReview", true).apply();
            startChannelLoad();
            drawerLayout.closeDrawer(GravityCompat.START);
            Toast.makeText(getApplicationContext(),
                    getString(android.R.string.ok),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * The positive button opens an email to the contact address with the feedback subject and an
     * empty body. The negative button only lets the dialog close.
     */
    private void onHelpClick(View view)
    {
        drawerLayout.closeDrawer(GravityCompat.START);
        DialogHelper.showHelpDialog(this,
                R.string.app_name,
                R.string.help_msg,
                R.string.contact,
                android.R.string.cancel,
                new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive(DialogInterface dialog)
                    {
                        EmailHelper.sendEmail(MainActivity.this,
                                new String[] {
                                        getString(R.string.contact_email)
                                },
                                getString(R.string.feedback),
                                "");
                    }
                    
                    @Override
                    public void onNegative(DialogInterface dialog)
                    {}
                });
    }
    
    /**
     * With no channels held, a new ChannelLoader starts and isLoading stays set until its final
     * result. Otherwise the held list is replayed at once as a final result, which clears
     * isLoading again before this method returns. The clone is needed because onChannelsLoaded
     * empties this.channels before refilling it from the list it is given; passing the same object
     * would leave it empty.
     */
    private void loadChannels()
    {
        if (isLoading) {
            return;
        }
        
        isLoading = true;
        if (channels == null || channels.size() < 1) {
            startChannelLoad();
        }
        else {
            onChannelsLoaded(channelMetadata, (List<TiviChannel>)channels.clone(), true);
        }
        
        // show home guide (one time)
        boolean isHomeGuideShown = prefs.getBoolean("shownHomeGuide",
                false);
        // The guide shows on every call until its callback saves shownHomeGuide. A failure to show
        // it is logged and does not stop the load.
        if (!isHomeGuideShown) {
            try {
                DialogHelper.showHomeGuide(MainActivity.this,
                        R.string.app_name,
                        R.string.home_guide,
                        () -> markHomeGuideShown());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Shows a blocking progress dialog while the popup ad loads. The dialog is closed by whichever
     * comes first: onAdLoaded, onAdFailed plus 1 second, or the 10-second timeout.
     */
    private void initAds()
    {
        // show progress dialog
        try {
            // The task is kept in a field so that onAdFailed can remove exactly the task that was
            // posted.
            loadTimeoutTask = () -> dismissAdDialogOnUi();
            
            progressDialog = ProgressDialog.show(this,
                    null,
                    getString(R.string.update_channel_ad_msg), false);
            
            // Fallback after 10000 ms, so the dialog cannot outlast the ad load for long.
            uiHandler.postDelayed(loadTimeoutTask, 10000);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        
        // A manager from an earlier call (a resume after twelve hours) releases its ads first.
        if (adManager != null) {
            adManager.destroyBanners();
            adManager.destroyMaxInterstitial();
        }
        adManager = new AdManager(this);
        // The ad manager is recreated on each initAds call, and the callbacks below are bound to
        // this new instance.
        adManager.preloadNativeAds();
        adManager.setSkipReward(true);
        adManager.setAdCallback(new AdManager.AdCallback()
        {
            @Override
            public void onAdLoaded()
            {
                // This closes the dialog without clearing the native ads manager and leaves the
                // 10-second task posted. When that task runs, the dialog is no longer showing, so
                // it does nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            
            @Override
            public void onAdFailed()
            {
                // remove timeout task
                if (loadTimeoutTask != null) {
                    uiHandler.removeCallbacks(loadTimeoutTask);
                }
                
                uiHandler.postDelayed(() -> dismissAdDialogLater(), 1000);
            }
            
            private void dismissAdDialogLater()
            {
                runOnUiThread(() -> dismissAdDialogNow());
            }
            
            private void dismissAdDialogNow()
            {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    
                    // reset again
                    adManager.clearNativeAdsManager();
                }
            }
            
            @Override
            public void onAdClosed()
            {
            }
        });
        
        adManager.loadInterstitial();
        
        // app advertise
        
        if (channelMetadata != null &&
                !channelMetadata.disableOtherAds &&
                channelMetadata.homeAdType != 0) {
            adManager.loadBanner(adsLayout);
        }
        
        // init ads loader
        initAdsLoader();
    }
    
    /**
     * Creates a manager only if initAds has not. Each call sets a new native listener that starts
     * loadChannels once native ads load or fail. When App's ad channel is not 0, channels load at
     * once; when it is 0, the load waits up to 10 seconds through loadDataDelayed unless a native
     * ad event comes first.
     */
    private void initAdsLoader()
    {
        if (adManager == null) {
            adManager = new AdManager(this);
            adManager.preloadNativeAds();
        }
        
        adManager.setNativeListener(new AdManager.NativeListener()
        {
            @Override
            public void onLoaded()
            {
                if (!isLoading) {
                    loadChannels();
                }
            }
            
            @Override
            public void onError()
            {
                if (!isLoading) {
                    loadChannels();
                }
            }
        });
        
        boolean enabledFbAds =
                App.getInstance().getAdChannel() == 0;
        if (!enabledFbAds) {
            loadChannels();
        }
        else {
            uiHandler.postDelayed(() -> loadDataDelayed(), 10000); // after 10s
        }
    }
    
    /**
     * Shows progress and clears isLoading so a new load may begin. If a native ad is already
     * loaded and the grid is visible, a fresh ChannelLoader starts and the held channels stay in
     * place. Otherwise the list for the visible side is emptied: channels when the grid is shown,
     * soccerChannels when it is not. Then loadChannels runs when NetworkUtil.isAllowed(), or
     * initAdsLoader does. With the grid shown, the emptied list makes loadChannels fetch again;
     * with it hidden, the held TV channels are replayed.
     */
    private void refreshChannels()
    {
        // show progress
        if (showProgressItem != null) {
            showProgressItem.setVisible(true);
        }
        
        isLoading = false;
        
        if (adManager != null && adManager.isNativeAdLoaded()) {
            if (tvLayout.getVisibility() == View.VISIBLE) {
                startChannelLoad();
            }
        }
        else {
            
            // clear all channels
            if (tvLayout.getVisibility() == View.VISIBLE) {
                if (channels != null) {
                    channels.clear();
                }
            }
            else {
                if (soccerChannels != null) {
                    soccerChannels.clear();
                }
            }
            
            if (NetworkUtil.isAllowed()) {
                if (!isLoading) {
                    loadChannels();
                }
            }
            else {
                initAdsLoader();
            }
        }
    }
    
    /**
     * The query is lowercased before TextNormalizer, so matching does not depend on case. A
     * channel matches when its normalized name contains the query, or its lowercased alias (not
     * normalized) does. The result replaces filteredChannels and always reports the query as
     * handled.
     */
    private boolean filterByQuery(String query)
    {
        String fixedQuery = TextNormalizer.normalize(query.toLowerCase());
        // "fulltv" works as a command instead of a search when prefs exist. It saves disableReview
        // with commit, which writes synchronously, starts a new ChannelLoader, shows an OK toast
        // and leaves the grid as it was.
        if ("fulltv".equals(fixedQuery)) {
            if (prefs != null) {
                prefs.edit().putBoolean("disableReview", true).commit();
                startChannelLoad();
                Toast.makeText(getApplicationContext(),
                        getString(android.R.string.ok),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        
        filteredChannels.clear();
        for (TiviChannel channel : channels) {
            String nameFixed = TextNormalizer
                    .normalize(channel.name.toLowerCase());
            
            if (nameFixed.contains(fixedQuery) ||
                    channel.alias.toLowerCase().contains(fixedQuery)) {
                filteredChannels.add(channel);
            }
        }
        
        if (channelAdapter != null) {
            channelAdapter.setChannels(filteredChannels);
        }
        return true;
    }
    
    /**
     * A blank or whitespace-only query restores the full list, but only when filteredChannels and
     * channels differ in size, and then tells searchListeners. A non-blank query filters the grid
     * while it is visible; otherwise it goes only to searchListeners, so football fragments run
     * their own search.
     */
    @Override
    public boolean onQueryTextChange       (String query)
    {
        if (query == null || query.trim().length() < 1) {
            // restore search
            if (filteredChannels.size() != channels.size()) {
                filteredChannels.clear();
                filteredChannels.addAll(channels);
                
                if (channelAdapter != null) {
                    channelAdapter.setChannels(filteredChannels);
                }
            }
            for (SearchView.OnQueryTextListener listener : searchListeners) {
                listener.onQueryTextChange(query);
            }
            
            return true;
        }
        
        if (tvLayout.getVisibility() == View.VISIBLE) {
            return filterByQuery(query);
        }
        else {
            for (SearchView.OnQueryTextListener listener : searchListeners) {
                listener.onQueryTextChange(query);
            }
            return true;
        }
        
    }
    
    /**
     * Returning false lets SearchView perform its default submit action; filtering already happens
     * on each text change.
     */
    @Override
    public boolean onQueryTextSubmit       (String query)
    {
        return false;
    }
    
    /**
     * All four tabs are reset to the normal color and icon first, then only the one passed in gets
     * the yellow color and selected icon. Passing any other view leaves every tab unselected.
     */
    private void highlightTab(View tabView)
    {
        int color = getResources().getColor(R.color.common_text_color);
        int selectedColor = getResources().getColor(R.color.yellow);
        
        footballTab.setTextColor(color);
        footballTab.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.ic_action_football,
                0,
                0);
        
        tvTab.setTextColor(color);
        tvTab.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.ic_action_tv,
                0,
                0);
        
        helpTab.setTextColor(color);
        helpTab.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.ic_action_settings,
                0,
                0);
        
        scheduleTab.setTextColor(color);
        scheduleTab.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.ic_action_schedule,
                0,
                0);
        
        if (tabView == footballTab) {
            footballTab.setTextColor(selectedColor);
            footballTab.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_action_football_selected,
                    0,
                    0);
        }
        else if (tabView == tvTab) {
            tvTab.setTextColor(selectedColor);
            tvTab.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_action_tv_selected,
                    0,
                    0);
        }
        else if (tabView == helpTab) {
            helpTab.setTextColor(selectedColor);
            helpTab.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_action_settings_selected,
                    0,
                    0);
        }
        else if (tabView == scheduleTab) {
            scheduleTab.setTextColor(selectedColor);
            scheduleTab.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_action_schedule_selected,
                    0,
                    0);
        }
    }
    
    /**
     * The message is the share_app_msg text plus the app's store listing link built from the
     * package name, sent as plain text through a chooser with an empty title. A failure to start
     * it is logged.
     */
    private void shareApp()
    {
        String msg = getString(R.string.share_app_msg)
                .concat(" https://play.google.com/store/apps/details?id=")
                .concat(getPackageName())
                .concat("&hl=vi");
        try {
            Intent sharingIntent = new Intent("android.intent.action.SEND");
            sharingIntent.setType( "text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(sharingIntent, ""));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * For fragments to drive the progress item. Before onCreateOptionsMenu has run there is no
     * item, and the call does nothing.
     */
    public void setShowProgressVisible(boolean visible)
    {
        if (showProgressItem != null) {
            showProgressItem.setVisible(visible);
        }
    }
    
    public void removeFootballListener(SoccerLoadTask.SoccerListener listener)
    {
        footballListeners.remove(listener);
    }
    
    public void removeSearchListener(FootballListener listener)
    {
        searchListeners.remove(listener);
    }
    
    /**
     * Each getter returns the field itself rather than a copy, so callers see later changes to
     * that object.
     */
    public List<BannerItem> getBanners()
    {
        return bannerItems;
    }
    
    public ChannelMetadata getChannelMetadata()
    {
        return channelMetadata;
    }
    
    public FootballNews getFootballNews()
    {
        return footballNews;
    }
    
    public FootballOdds getFootballOdds()
    {
        return footballOdds;
    }
    
    public FootballVideo getFootballVideo()
    {
        return footballVideo;
    }
    
    public HashMap<String, ProgramSchedule> getChannelInfoMap()
    {
        return channelInfoMap;
    }
    
    public List<SoccerChannel> getSoccerChannels()
    {
        return soccerChannels;
    }
    
    /**
     * Shows the progress item if the menu already exists. Hiding it is left to onChannelsLoaded.
     */
    @Override
    public void onLoadStarted()
    {
        if (showProgressItem != null) {
            showProgressItem.setVisible(true);
        }
    }
    
    /**
     * Listeners get the result first, then the list is kept only if none is held yet. The progress
     * item is hidden here only when the grid is hidden and TV channels are already present.
     */
    @Override
    public void onChannelsLoaded(List<SoccerChannel> channels)
    {
        for (SoccerLoadTask.SoccerListener listener : footballListeners) {
            listener.onChannelsLoaded(channels);
        }
        
        if (channels != null) {
            if (soccerChannels.isEmpty()) {
                soccerChannels.addAll(channels);
            }
        }
        
        if (tvLayout.getVisibility() != View.VISIBLE) {
            if (this.channels != null && this.channels.size() > 0) {
                if (showProgressItem != null) {
                    showProgressItem.setVisible(false);
                }
            }
        }
    }
    
    /**
     * Passed on to listeners. Only the first non-null video is kept; setFootballVideo can still
     * replace it.
     */
    @Override
    public void onVideoLoaded(FootballVideo video)
    {
        for (SoccerLoadTask.SoccerListener listener : footballListeners) {
            listener.onVideoLoaded(video);
        }
        
        if (video != null && footballVideo == null) {
            footballVideo = video;
        }
    }
    
    /**
     * Only passed on; this activity keeps no state for it.
     */
    @Override
    public void onSoccerLoadStarted()
    {
        for (SoccerLoadTask.SoccerListener listener : footballListeners) {
            listener.onSoccerLoadStarted();
        }
    }
    
    /**
     * Passed on to listeners. Only the first non-null odds are kept; setFootballOdds can still
     * replace them.
     */
    @Override
    public void onOddsLoaded(FootballOdds odds)
    {
        for (SoccerLoadTask.SoccerListener listener : footballListeners) {
            listener.onOddsLoaded(odds);
        }
        
        if (odds != null && footballOdds == null) {
            footballOdds = odds;
        }
    }
    
    /**
     * Passed on to listeners. Only the first non-null news is kept; setFootballNews can still
     * replace it.
     */
    @Override
    public void onNewsLoaded(FootballNews news)
    {
        for (SoccerLoadTask.SoccerListener listener : footballListeners) {
            listener.onNewsLoaded(news);
        }
        
        if (news != null && footballNews == null) {
            footballNews = news;
        }
    }
    
    /**
     * Handles only request code 99 with RESULT_OK and non-null data. The returned channel and its
     * isFavoriteChannel flag (false when absent) update the favorite mark in the grid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    TiviChannel channel = data.getParcelableExtra("channel");
                    boolean isFavoriteChannel = data.getBooleanExtra("isFavoriteChannel",
                            false);
                    
                    if (channelAdapter != null) {
                        channelAdapter.setFavorite(channel, isFavoriteChannel);
                    }
                }
            }
        }
    }
    
    /**
     * With the drawer open, back only closes it. Otherwise, unless backBlocked is set, the app
     * runs its exit hook and calls the overridden finish, which may show a rate dialog before the
     * activity really ends.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer =
                (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            if (!backBlocked) {
                // App.onExit runs before finish() ends the activity.
                App.getInstance().onExit();
                finish();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        Logger.d(TAG, "onCreate, savedInstanceState=" + savedInstanceState);
        
        // Must exist before initAds below, which posts its timeout to it.
        uiHandler = new Handler();
        
        // On recreation, simple fields, metadata and football data come from the Bundle under the
        // same keys onSaveInstanceState writes. Both channel lists come from the copies App
        // received in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            this.userAgent = savedInstanceState.getString("a");
            this.cateId = savedInstanceState.getInt("cateId");
            this.gridState = savedInstanceState.getParcelable(
                    "gridState");
            
            this.showSoccerMatches = savedInstanceState.getBoolean(
                    "mShowSoccerMatches");
            channelMetadata =
                    savedInstanceState.getParcelable(
                            "mChannelMetadata");
            footballOdds =
                    savedInstanceState.getParcelable(
                            "mFootballOdds");
            footballNews =
                    savedInstanceState.getParcelable(
                            "mFootballNews");
            footballVideo =
                    savedInstanceState.getParcelable(
                            "mFootballVideo");
            
            if (channels == null) {
                channels = new ArrayList<>();
            }
            
            channels.clear();
            channels.addAll(App.getInstance().getSavedChannels());
            
            if (soccerChannels == null) {
                soccerChannels = new ArrayList<>();
            }
            soccerChannels.clear();
            soccerChannels.addAll(App.getInstance().getSavedSoccerChannels());
        }
        else {
            // A fresh start clears App's channel, soccer and football caches and its metadata, so
            // nothing is kept from an earlier run.
            App.getInstance().clearChannelCache();
            App.getInstance().clearSoccerCache();
            App.getInstance().clearFootballCache();
            App.getInstance().setCachedData(null);
            App.getInstance().setChannelMetadata(null);
        }
        
        // Needed before the cached metadata is read and before initAds, whose loadChannels reads
        // the home guide flag.
        prefs = getSharedPreferences("channelPref", Context.MODE_PRIVATE);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        this.drawerLayout = drawer;
        Constants.isFootballMode();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawer,
                toolbar,
                R.string.app_name,
                R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
        
        WebView webView = (WebView)findViewById(R.id.webview);
        
        slideMenu = findViewById(R.id.slideMenu);
        tvLayout = findViewById(R.id.tvLayout);
        footballLayout = findViewById(R.id.footballLayout);
        tabLayout = findViewById(R.id.tabLayout);
        
        footballTab = (TextView) findViewById(R.id.footballTab);
        tvTab = (TextView) findViewById(R.id.tvTab);
        helpTab = (TextView) findViewById(R.id.helpTab);
        scheduleTab = (TextView) findViewById(R.id.scheduleTab);
        
        footballTab.setOnClickListener(v -> onFootballTabClick(v));
        
        tvTab.setOnClickListener(v -> onTvTabClick(v));
        
        helpTab.setOnClickListener(v -> onHelpTabClick(v));
        
        scheduleTab.setOnClickListener(v -> onScheduleTabClick(v));
        
        // Defaults until the cached metadata below decides whether the football and TV tabs show.
        footballTab.setVisibility(View.VISIBLE);
        scheduleTab.setVisibility(View.GONE);
        helpTab.setVisibility(View.GONE);
        
        findViewById(R.id.allChannels).setOnClickListener(
                view -> onAllChannelsClick(view));
        
        // live football menu
        liveFootballView = findViewById(R.id.liveFootball);
        liveFootballView.setOnClickListener(view -> onLiveFootballClick(view));
        
        progressView = findViewById(R.id.progressView);
        
        messageView = (TextView) findViewById(R.id.messageView);
        
        categoryList = (ListView)findViewById(R.id.categoryList);
        categoryList.setOnItemClickListener(
                (parent, view, position, id) -> onCategoryItemClick(parent,
                        view, position, id));
        
        // add share view
        findViewById(R.id.shareView).setOnClickListener(view -> onShareClick(view));
        
        // Shows the version name after the version label; a failed package lookup leaves the view
        // as laid out.
        TextView versionView = (TextView) findViewById(R.id.versionView);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText(getString(R.string.version).concat(" ").concat(info.versionName));
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        
        // five taps on the logo disable the review
        findViewById(R.id.imageView).setOnClickListener(view -> onLogoClick(view));
        
        findViewById(R.id.helpView).setOnClickListener(view -> onHelpClick(view));
        
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        this.recyclerView.addItemDecoration(new SpacingDecoration(this));
        this.recyclerView.setHasFixedSize(true);
        
        // Fills App's URLs before initAds below can start any loader.
        loadDefaultConfig();
        
        // A missing or empty string, or one that fails to parse, leaves both metadata and
        // channelMetadata null.
        String cachedMeta = prefs.getString("channelMetadata",
                null);
        
        ChannelMetadata metadata = null;
        if (cachedMeta != null) {
            try {
                if (cachedMeta.length() > 0) {
                    metadata = channelMetadata = NetworkUtils.parseChannelMetadata(cachedMeta);
                    App.getInstance().setChannelMetadata(channelMetadata);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        // hide football and tv tabs when soccer matches are disabled
        if (metadata == null || metadata.showSoccerMatches) {
            tvTab.setVisibility(View.VISIBLE);
            footballTab.setVisibility(View.VISIBLE);
        }
        else {
            footballTab.setVisibility(View.GONE);
            tvTab.setVisibility(View.GONE);
        }
        
        // Starts the ad dialog and the chain that ends in loadChannels. channelAdapter is created
        // only once the first load with channels is applied.
        initAds();
        
        // In football mode the fragments are created and the tab bar is shown. The end state is
        // the TV tab highlighted with the grid visible, and footballLayout receives a fragment
        // only when another tab is tapped.
        if (Constants.isFootballMode()) {
            footballFragment = new FootballFragment();
            helpFragment = new HelpFragment();
            scheduleFragment = new ScheduleFragment();
            
            tabLayout.setVisibility(View.VISIBLE);
            footballLayout.setVisibility(View.VISIBLE);
            tvLayout.setVisibility(View.GONE);
            slideMenu.setVisibility(View.GONE);
            
            highlightTab(tvTab);
            footballLayout.setVisibility(View.GONE);
            tvLayout.setVisibility(View.VISIBLE);
        }
        else {
            tabLayout.setVisibility(View.GONE);
            footballLayout.setVisibility(View.GONE);
            tvLayout.setVisibility(View.VISIBLE);
            slideMenu.setVisibility(View.VISIBLE);
        }
        
        // The slide menu ends up visible in both modes.
        slideMenu.setVisibility(View.VISIBLE);
        
        // Storing the creation time means onResume's 12-hour check counts from here, so the first
        // onResume does not run initAds a second time.
        prefs.edit().putLong("channelUpdatedTime", System.currentTimeMillis()).apply();
    }

    /**
     * The progress item shows until a final update arrives. The soccer item is hidden in football
     * mode and otherwise follows showSoccerMatches. The search view sends text changes and close
     * events to this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        
        optionsMenu = menu;
        
        showProgressItem = menu.findItem(R.id.action_show_progress);
        if (showProgressItem != null) {
            showProgressItem.setVisible(!isFinalUpdate);
        }
        
        soccerItem = menu.findItem(R.id.action_soccer);
        if (soccerItem != null) {
            if (Constants.isFootballMode()) {
                soccerItem.setVisible(false);
            }
            else {
                soccerItem.setVisible(showSoccerMatches);
            }
        }
        
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
            }
        }
    
        return true;
    }
    
    @Override
    protected void onDestroy()
    {
        // The ad dialog, its pending tasks and the ad manager are released before the activity
        // is torn down.
        uiHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (adManager != null) {
            adManager.destroyBanners();
            adManager.destroyMaxInterstitial();
        }
        super.onDestroy();
    }
    
    /**
     * Closes the drawer for any item and reports the event as handled.
     */
    @Override
    public boolean onNavigationItemSelected       (MenuItem item)
    {
        int id = item.getItemId();
        DrawerLayout drawer =
                (DrawerLayout)findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    
    /**
     * Refresh and soccer are handled here; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_refresh) {
            refreshChannels();
            return true;
        }
        else if (item.getItemId() == R.id.action_soccer) {
            openSoccer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (showProgressItem != null) {
            showProgressItem.setVisible(!isFinalUpdate);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * When more than 12 hours (43,200,000 ms) have passed since channelUpdatedTime, the time is
     * saved and initAds runs again, which shows the ad dialog and may trigger another load. For
     * example, a stored time of 0 always qualifies. Only the tab colors are reset to the TV tab;
     * the layouts keep their visibility.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // reload ad if needed
        long lastTime = prefs.getLong("channelUpdatedTime",
                0);
        long now = System.currentTimeMillis();
        if (now > lastTime + (AlarmManager.INTERVAL_HOUR * 12)) {
            prefs.edit().putLong("channelUpdatedTime", now).apply();
            
            initAds();
        }
        
        highlightTab(tvTab);
    }
    
    /**
     * The channel lists are handed to App instead of the Bundle, and onCreate reads them back from
     * there. The other keys must match the ones onCreate reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Logger.d(TAG, "onSaveInstanceState");
        
        App.getInstance().setSavedChannels(channels);
        App.getInstance().setSavedSoccerChannels(soccerChannels);
        
        outState.putString("a", userAgent);
        outState.putInt("cateId", cateId);
        outState.putParcelable("gridState",
                recyclerView.getLayoutManager()
                        .onSaveInstanceState());
        
        outState.putBoolean("mShowSoccerMatches", showSoccerMatches);
        outState.putParcelable("mChannelMetadata", channelMetadata);
        outState.putParcelable("mFootballOdds", footballOdds);
        outState.putParcelable("mFootballNews", footballNews);
        outState.putParcelable("mFootballVideo", footballVideo);
    }
    
    /**
     * Removing first keeps each listener in the list once and moves a re-added one to the end.
     */
    public void addFootballListener(
            SoccerLoadTask.SoccerListener listener)
    {
        footballListeners.remove(listener);
        footballListeners.add(listener);
    }
    
    public void addSearchListener(FootballListener listener)
    {
        searchListeners.remove(listener);
        searchListeners.add(listener);
    }
    
    public void setFootballNews(FootballNews footballNews)
    {
        this.footballNews = footballNews;
    }
    
    public void setFootballOdds(FootballOdds footballOdds)
    {
        this.footballOdds = footballOdds;
    }
    
    public void setFootballVideo(FootballVideo footballVideo)
    {
        this.footballVideo = footballVideo;
    }
    
    /**
     * Replaces the list object. After this, the soccer onChannelsLoaded adds to the new list only
     * while it is empty.
     */
    public void setSoccerChannels(ArrayList<SoccerChannel> channels)
    {
        this.soccerChannels = channels;
    }
    
    /**
     * Applies a ChannelLoader result. Metadata is stored here and in App even when null, replacing
     * the previous value. A final result clears isLoading. The new-app or forced-update dialog may
     * end the call before any channel is shown. Otherwise the message bar and ad IDs are updated,
     * and a non-empty list replaces the held channels and refreshes both adapters and the soccer
     * menu entries. Partial results with channels also update the grid.
     */
    @Override
    public void onChannelsLoaded(ChannelMetadata metadata, List<TiviChannel> channels, boolean isFinal)
    {
        // The loader's list is edited in place: links are trimmed and channels left without
        // supported links are removed.
        if (channels != null && channels.size() > 0) {
            // keep only channels with supported links
            List<TiviChannel> filteredChannels = filterChannels(
                    channels, true);
            channels.clear();
            channels.addAll(filteredChannels);
        }
        
        this.isFinalUpdate = isFinal;
        this.channelMetadata = metadata;
        App.getInstance().setChannelMetadata(channelMetadata);
        // Only a final result ends loading; after a partial one, loadChannels stays blocked.
        if (isFinal) {
            isLoading = false;
        }
        
        if (channelMetadata != null && !channelMetadata.showSoccerMatches) {
            footballTab.setVisibility(View.GONE);
            tvTab.setVisibility(View.GONE);
        }
        else {
            tvTab.setVisibility(View.VISIBLE);
            footballTab.setVisibility(View.VISIBLE);
        }
        
        if (showProgressItem != null) {
            showProgressItem.setVisible(!isFinalUpdate);
        }
        
        // The spinner is hidden once the result is final or any channel has arrived. A partial
        // empty result keeps it visible.
        if (isFinal || (channels != null && channels.size() > 0)) {
            progressView.setVisibility(View.GONE);
        }
        else {
            progressView.setVisibility(View.VISIBLE);
        }
        
        // ask to move to the new app
        if (isFinal &&
                channelMetadata != null &&
                channelMetadata.useNewApp &&
                !TextUtils.isEmpty(channelMetadata.newPackageName) &&
                !getPackageName().equalsIgnoreCase(channelMetadata.newPackageName)) {
            // The dialog shows only when NetworkUtil.isAllowed() is false. When it is true, the
            // channels are applied in this app as usual. Both buttons finish the activity; the
            // positive one first opens the store page of newPackageName.
            if (!NetworkUtil.isAllowed()) {
                DialogHelper.showUpdateDialog(this,
                        getString(R.string.app_name),
                        getString(R.string.update_new_app),
                        new DialogHelper.DialogCallback() {
                            @Override
                            public void onPositive(DialogInterface dialog)
                            {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                // go to link
                                NetworkUtils.openStoreLink(
                                        MainActivity.this,
                                        channelMetadata.newPackageName,
                                        true);
                                finish();
                            }
                            
                            @Override
                            public void onNegative(DialogInterface dialog)
                            {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                finish();
                            }
                        });
                
                return;
            }
        }
        
        // app update
        if (isFinal && isUpdateRequired()) {
            DialogHelper.showUpdateDialog(
                    this,
                    getString(R.string.app_name),
                    getString(
                            R.string.force_update,
                            channelMetadata.appVersionName),
                    new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive(DialogInterface dialog)
                        {
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                            // go to link
                            NetworkUtils.openStoreLink(
                                    MainActivity.this,
                                    getPackageName(),
                                    true);
                            finish();
                        }
                        
                        @Override
                        public void onNegative(DialogInterface dialog)
                        {
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                            finish();
                        }
                    });
            
            return;
        }
        
        // The message bar follows metadata.showMsg; without metadata it is hidden.
        if (channelMetadata != null && channelMetadata.showMsg) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setSelected(true);
            messageView.setText(channelMetadata.message);
        }
        else {
            messageView.setVisibility(View.GONE);
        }
        
        // prepare ad networks
        if (channelMetadata != null && isFinal) {
            String[] facebookIds = channelMetadata.facebookAdIds;
            if (facebookIds != null &&
                    facebookIds.length > 0) {
                // check facebook banner ad id
                String facebookBannerAdId = prefs.getString(
                        "facebookBannerAdId", null);
                if (facebookBannerAdId == null ||
                        facebookBannerAdId.length() < 1 ||
                        !facebookBannerAdId.equalsIgnoreCase(facebookIds[0])) {
                    prefs.edit().putString("facebookBannerAdId",
                            facebookIds[0]).apply();
                }
                
                if (facebookIds.length > 1) {
                    // check facebook popup id
                    String facebookPopupAdId = prefs.getString(
                            "facebookPopupAdId", null);
                    if (facebookPopupAdId == null ||
                            facebookPopupAdId.length() < 1 ||
                            !facebookPopupAdId.equalsIgnoreCase(
                                    facebookIds[1])) {
                        prefs.edit().putString("facebookPopupAdId",
                                facebookIds[1]).apply();
                    }
                }
                else {
                    prefs.edit().remove("facebookPopupAdId")
                            .apply();
                }
                
                if (facebookIds.length > 2) {
                    // check facebook native id
                    String facebookNativeAdId = prefs.getString(
                            "facebookNativeAdId", null);
                    if (facebookNativeAdId == null ||
                            facebookNativeAdId.length() < 1 ||
                            !facebookNativeAdId.equalsIgnoreCase(
                                    facebookIds[2])) {
                        prefs.edit().putString("facebookNativeAdId",
                                facebookIds[2]).apply();
                    }
                }
                else {
                    prefs.edit().remove("facebookNativeAdId")
                            .apply();
                }
            }
            else {
                prefs.edit().remove("facebookBannerAdId")
                        .apply();
                prefs.edit().remove("facebookPopupAdId").apply();
            }
        }
        
        if (channels != null && channels.size() > 0) {
            // Channels are applied only when there is no metadata, useNewApp is off, or
            // NetworkUtil.isAllowed() is true. The useNewApp case without permission is handled
            // by the dialog above.
            if (metadata == null ||
                    !metadata.useNewApp ||
                    NetworkUtil.isAllowed()) {
                if (this.channels == null) {
                    // all channels
                    this.channels = (ArrayList)channels;
                    // filtered channels
                    this.filteredChannels = this.channels;
                }
                else {
                    // Both held lists are refilled in place from the loader's list, so the grid
                    // shows every channel until cateId is applied again below.
                    this.channels.clear();
                    this.filteredChannels.clear();
                    
                    this.channels.addAll(channels);
                    this.filteredChannels.addAll(channels);
                }
                
                // The first applied load builds the grid adapter over filteredChannels and the
                // drawer's category list from its sections.
                if (this.channelAdapter == null) {
                    this.channelAdapter = new ChannelAdapter(this, this.filteredChannels);
                    this.channelAdapter.setListener(this);
                    
                    // grid layout manager
                    GridLayoutManager gridManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    // Section headers take the whole row and channels take one cell; with a span
                    // count of 3, a header uses 3 and each channel uses 1.
                    gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                    {
                        @Override
                        public int getSpanSize         (int position)
                        {
                            return channelAdapter.isHeader(position) ?
                                    gridManager.getSpanCount() :
                                    1;
                        }
                    });
                    
                    recyclerView.setAdapter(this.channelAdapter);
                    categoryItems.addAll(channelAdapter.getSections());
                    this.categoryAdapter = new CategoryAdapter(this, categoryItems);
                    categoryList.setAdapter(categoryAdapter);
                }
                else {
                    // Later loads pass the loader's list to the existing adapter and refill
                    // categoryItems in place, so the category adapter only needs notifying.
                    this.channelAdapter.setChannels(channels);
                    categoryItems.clear();
                    categoryItems.addAll(channelAdapter.getSections());
                    categoryAdapter.notifyDataSetChanged();
                }
                
                // Metadata provides the user agent and the soccer flag. Without metadata, the user
                // agent already held, for example one restored under "a", is passed to the adapter
                // if it is not empty.
                if (metadata != null) {
                    this.userAgent = metadata.userAgent;
                    channelAdapter.setUserAgent(this.userAgent);
                    showSoccerMatches = metadata.showSoccerMatches;
                }
                else {
                    if (userAgent != null && userAgent.length() > 0) {
                        channelAdapter.setUserAgent(userAgent);
                    }
                }
                
                // show category
                if (cateId > 0) {
                    showCategory(cateId);
                }
                
                // restore grid states
                if (gridState != null) {
                    recyclerView.getLayoutManager()
                            .onRestoreInstanceState(gridState);
                }
                
                // show soccer item
                if (soccerItem != null &&
                        !Constants.isFootballMode()) {
                    soccerItem.setVisible(showSoccerMatches);
                }
                else {
                    if (soccerItem != null)
                        soccerItem.setVisible(false);
                }
                
                // live football menu
                if (showSoccerMatches && !Constants.isFootballMode()) {
                    liveFootballView.setVisibility(View.VISIBLE);
                }
                else {
                    liveFootballView.setVisibility(View.GONE);
                }
            }
        }
        
        // The football fragment receives the metadata on every call, including partial results and
        // null metadata.
        if (footballFragment != null) {
            footballFragment.onMetadataLoaded(channelMetadata);
        }
        
        // update ad for helpFragment
        if (helpFragment != null && isFinal) {
            helpFragment.updateAdVisibility(channelMetadata);
        }
        
    }
    
    /**
     * Every finish call in this class, including those from the update dialogs, comes through here
     * and increments openAppCount. Until the app has been rated, a count where count % 4 == 3 (3,
     * 7, 11, ...) shows the rate dialog and leaves the real finish to its buttons. Otherwise, or
     * if showing the dialog throws, the activity finishes at once.
     */
    @Override
    public void finish()
    {
        int count =
                prefs.getInt("openAppCount", 0);
        boolean ratedApp =
                prefs.getBoolean("ratedApp",
                        false);
        count++;
        
        prefs.edit().putInt("openAppCount", count).apply();
        
        // show rate dialog
        boolean exit = false;
        if (!ratedApp) {
            if (count % 4 == 3)
                try {
                    DialogHelper
                            .showRateDialog(MainActivity.this,
                                    R.string.rate,
                                    R.string.rate_msg,
                                    new DialogHelper.DialogCallback() {
                                        @Override
                                        public void onPositive(DialogInterface dialog)
                                        {
                                            // go to link
                                            NetworkUtils.openStoreLink(
                                                    MainActivity.this,
                                                    getPackageName(),
                                                    true);
                                            
                                            // ratedApp is saved only on the positive button, so
                                            // declining brings the dialog back at the next count
                                            // that fits the rule.
                                            prefs.edit().putBoolean("ratedApp", true)
                                                    .apply();
                                            
                                            MainActivity.super.finish();
                                        }
                                        
                                        @Override
                                        public void onNegative(DialogInterface dialog)
                                        {
                                            MainActivity.super.finish();
                                        }
                                    });
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                    exit = true;
                }
            else
                exit = true;
        }
        else {
            exit = true;
        }
        
        if (exit)
            super.finish();
    }
    
    /**
     * Returning false keeps SearchView's default close behavior of clearing and collapsing the
     * field; that empty query then reaches onQueryTextChange, which restores the list.
     */
    @Override
    public boolean onClose()
    {
        return false;
    }
    
    @Override
    public void onChannelSelected(TiviChannel channel)
    {
    }
    
}
