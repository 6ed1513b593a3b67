/*
 * Hosts four tabs (matches, news, highlights shown under the results title, odds) in a view pager
 * whose child fragments are built once in onCreate. It receives loader callbacks and search text.
 * Loaded feeds are stored on MainActivity, while news items and highlights are fetched only once
 * their tab is selected. Those items build up in this fragment's lists so the child fragments can
 * read them again when their views are recreated. Search text goes to the visible tab, or to every
 * tab when it is cleared. The host must be a MainActivity: this fragment registers itself there in
 * onCreate and unregisters in onDestroy.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brinotra.tivinet.R;
import com.brinotra.tvonline.activity.MainActivity;
import com.brinotra.tvonline.model.ChannelMetadata;
import com.brinotra.tvonline.model.FootballNews;
import com.brinotra.tvonline.model.FootballOdds;
import com.brinotra.tvonline.model.FootballVideo;
import com.brinotra.tvonline.model.Highlight;
import com.brinotra.tvonline.model.SoccerChannel;

import app.channels.HighlightLoader;
import app.channels.NewsLoadTask;
import app.channels.SoccerLoadTask;
import football.FootballListener;
import app.model.NewsItem;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FootballFragment extends BaseFragment implements SoccerLoadTask.SoccerListener, NewsLoadTask.NewsListener,
        HighlightLoader.HighlightListener, FootballListener {
    /**
     * Tag used when logging the start of a news fetch.
     */
    private static final String TAG = FootballFragment.class.getSimpleName();
    /**
     * The four child fragments are created once in onCreate; the pager adapter hands out these
     * same instances, so callbacks can push data into them directly.
     */
    private SoccerFragment matchesFragment;
    private ViewPager pager;
    private View progressView;
    private NewsFragment newsFragment;
    private HighlightFragment highlightsFragment;
    private OddsFragment oddsFragment;
    /**
     * Every news item received so far; an empty list is one of the conditions for starting a news
     * fetch in onNewsLoaded.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
    /**
     * Every highlight received so far; HighlightFragment copies this list when it builds its view,
     * and an empty list gates a new highlight fetch.
     */
    private ArrayList<Highlight> highlights = new ArrayList<Highlight>();
    /**
     * A new news task starts only when this is null or FINISHED, so this fragment never runs two
     * at once.
     */
    private NewsLoadTask newsTask;
    private HighlightLoader highlightLoader;

    /**
     * The null check covers callbacks that arrive before onCreateView has set up the spinner.
     */
    @Override
    public void onLoadStart() {
        if(progressView!=null){
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public ArrayList<Highlight> getHighlights(){
        return highlights;
    }

    public ArrayList<NewsItem> getNewsItems(){
        return newsItems;
    }

    public FootballFragment() {
        // Required empty public constructor
    }

    /**
     * Channels are stored on MainActivity only when a non-empty list arrives and the activity has
     * none yet, so later results are ignored. The matches tab gets them directly only while it is
     * the current page. The spinner is hidden even for a null or empty result.
     */
    @Override
    public void onChannelsLoaded(List<SoccerChannel> result) {
        if(!hasActivity()){
            return;
        }
        MainActivity main = ((MainActivity)activity);
        if(result!=null && result.size()>0 && main.getSoccerChannels().isEmpty()) {
            main.setSoccerChannels((ArrayList<SoccerChannel>) result);
            if(pager!=null && pager.getCurrentItem()==0 && matchesFragment!=null) {
                matchesFragment.setChannels(result);
            }
        }
        if(progressView!=null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the whole accumulated newsItems list to the news tab, not just the latest batch.
     */
    @Override
    public void onLoadFinish() {
        if(!hasActivity()){
            return;
        }
        if(newsFragment!=null) {
            newsFragment.setNews(newsItems);
        }
        progressView.setVisibility(View.GONE);
    }

    /**
     * Returning false leaves submit handling to the search view's default behaviour.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Clearing the text resets the matches, news and highlights filters together, so no tab stays
     * filtered. Non-empty text filters only the current page: typing "liga" on page 1 filters news
     * alone, and page 3 (odds) has no filter. Returns true in both cases.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if(TextUtils.isEmpty(newText)){
            if(matchesFragment!=null) {
                matchesFragment.searchChannels(newText);
            }
            if(newsFragment!=null) {
                newsFragment.filterNews(newText);
            }
            if(highlightsFragment!=null){
                highlightsFragment.filter(newText);
            }
        }
        else {
            if (pager.getCurrentItem() == 0) {
                if (matchesFragment != null) {
                    matchesFragment.searchChannels(newText);
                }
            } else if (pager.getCurrentItem() == 1) {
                if (newsFragment != null) {
                    newsFragment.filterNews(newText);
                }
            }
            else if(pager.getCurrentItem() == 2){
                //filter highlights
                if(highlightsFragment!=null){
                    highlightsFragment.filter(newText);
                }
            }
        }
        return true;
    }

    @Override
    public void onVideoLoaded(FootballVideo footballVideo) {
        if(!hasActivity()){
            return;
        }
        MainActivity main = (MainActivity)activity;
        if(footballVideo!=null) {
            main.setFootballVideo(footballVideo);
            // Highlights are fetched only while their tab is showing, nothing is cached yet and no
            // load is running, so selecting the tab again does not refetch. Only the first URL is
            // used.
            if (pager != null && pager.getCurrentItem()==2 && highlights.isEmpty()
                    && (highlightLoader == null || highlightLoader.getStatus() == AsyncTask.Status.FINISHED)) {
                if (footballVideo.links != null && footballVideo.links.length > 0) {
                    highlightLoader = new HighlightLoader(this, footballVideo.links[0]);
                    highlightLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Shows the spinner only when attached and the view exists.
     */
    @Override
    public void onSoccerLoadStarted() {
        if(hasActivity() && progressView!=null){
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first non-null odds are kept; later ones are dropped while MainActivity already
     * holds odds. They are pushed to the odds tab only if page 3 is showing.
     */
    @Override
    public void onOddsLoaded(FootballOdds footballOdds) {
        if(!hasActivity()){
            return;
        }
        MainActivity main = (MainActivity)activity;
        if(footballOdds!=null && main.getFootballOdds()==null) {
            main.setFootballOdds(footballOdds);
            if (pager != null && pager.getCurrentItem() == 3) {
                if (oddsFragment != null) {
                    oddsFragment.showOdds(footballOdds);
                }
            }
        }
    }

    /**
     * Unlike odds, a non-null feed replaces the stored one every time. This method is also
     * replayed from onPageSelected with the stored feed, and that replay is what starts the fetch
     * once the user reaches page 1.
     */
    @Override
    public void onNewsLoaded(FootballNews footballNews) {
        if(!hasActivity()){
            return;
        }
        MainActivity main = (MainActivity)activity;
        if(footballNews!=null) {
            main.setFootballNews(footballNews);
        }
        // News items are fetched once, while the news tab is selected, the list is still empty and
        // no news task is running. All URLs go to a single task.
        if (pager != null && pager.getCurrentItem()==1 && newsItems.isEmpty()
                && (newsTask == null || newsTask.getStatus() == AsyncTask.Status.FINISHED)) {
            Logger.log(TAG, "loadNews");
            if ( footballNews != null ){
                if(footballNews.links != null && footballNews.links.length > 0) {
                    newsTask = new NewsLoadTask(this, footballNews.links);
                    newsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Relies on onAttach having set activity, and on the host being a MainActivity, since the cast
     * would otherwise fail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        matchesFragment = new SoccerFragment();
        newsFragment = new NewsFragment();
        highlightsFragment = new HighlightFragment();
        oddsFragment = new OddsFragment();

        ((MainActivity)activity).addFootballListener(this);
        ((MainActivity)activity).addSearchListener(this);
    }

    /**
     * Builds the pager and tabs; the page listener replays stored feeds so that lazy fetches start
     * when a tab is reached.
     */
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_football, container, false);
        progressView = view.findViewById(R.id.progressView);
        MainActivity main = (MainActivity)activity;
        List<SoccerChannel> channels = main.getSoccerChannels();
        // If channels were already loaded earlier, the spinner is hidden at once instead of
        // waiting for a callback.
        if(channels.size()>0){
            progressView.setVisibility(View.GONE);
        }
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Pages 1 and 2 re-run onNewsLoaded or onVideoLoaded with the feed stored on
            // MainActivity. Those methods' gates decide whether a fetch really starts, so
            // selecting the page again after items have arrived fetches nothing.
            @Override
            public void onPageSelected(int position) {
                Logger.log("FootballFragment", "position=" + position);
                if (position == 1) {
                    MainActivity main = ((MainActivity) activity);
                    FootballNews footballNews = main.getFootballNews();
                    if (footballNews != null) {
                        onNewsLoaded(footballNews);
                    }
                } else if (position == 2) {
                    MainActivity main = ((MainActivity) activity);
                    FootballVideo footballVideo = main.getFootballVideo();
                    if (footballVideo != null) {
                        onVideoLoaded(footballVideo);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Uses the child fragment manager because the tab fragments are nested inside this
        // fragment.
        FootballPagerAdapter adapter = new FootballPagerAdapter(activity, getChildFragmentManager());
        pager.setAdapter(adapter);
        TabLayout mTabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        // The tab labels come from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(pager);
        return view;
    }

    /**
     * Fixed four-page adapter that returns the pre-built fragments instead of creating new ones.
     */
    private class FootballPagerAdapter extends FragmentPagerAdapter {
        private Context context;

        FootballPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These positions must match the page indexes used in onQueryTextChange,
            // onPageSelected and the load callbacks: 0 matches, 1 news, 2 highlights, 3 odds.
            switch (position) {
                case 0:
                    return context.getString(R.string.matches);
                case 1:
                    return context.getString(R.string.news);
                case 2:
                    return context.getString(R.string.result);
                case 3:
                    return context.getString(R.string.odds);
            }
            // Positions outside 0 to 3 get no title.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position above 2 falls through to the odds fragment.
            if(position==0) return matchesFragment;
            else if(position==1) return newsFragment;
            else if(position==2) return highlightsFragment;
            else return oddsFragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the four cases in getPageTitle.
            return 4;
        }
    }

    /**
     * Unregisters from MainActivity before super.onDestroy so the activity stops delivering
     * football and search callbacks.
     */
    @Override
    public void onDestroy() {

        ((MainActivity)activity).removeFootballListener(this);
        ((MainActivity)activity).removeSearchListener(this);

        super.onDestroy();
    }

    /**
     * New highlights are appended to the shared list. The child gets only the new batch because it
     * already holds the earlier ones. The spinner is hidden even when the batch is null or empty.
     */
    @Override
    public void onHighlightsLoaded(ArrayList<Highlight> newHighlights) {
        if(!hasActivity()){
            return;
        }
        if(newHighlights!=null && newHighlights.size()>0){
            highlights.addAll(newHighlights);
            if(highlightsFragment!=null){
                highlightsFragment.addHighlights(newHighlights);
            }
        }
        if(progressView!=null) {
            progressView.setVisibility(View.GONE);
        }

    }

    /**
     * Works the same way as onHighlightsLoaded: it hides the spinner, appends the batch to
     * newsItems, and forwards only the batch to the news tab.
     */
    @Override
    public void onNewsReceived(ArrayList<NewsItem> news) {
        if(!hasActivity()){
            return;
        }
        if(progressView!=null) {
            progressView.setVisibility(View.GONE);
        }
        if(news!=null && news.size()>0){
            newsItems.addAll(news);
            if(newsFragment!=null){
                newsFragment.addNews(news);
            }
        }
    }

    /**
     * Forwards channel metadata to the matches tab, and does nothing while detached.
     */
    public void onMetadataLoaded(ChannelMetadata metadata) {
        if(hasActivity() && matchesFragment!=null) {
            matchesFragment.onMetadataChanged(metadata);
        }
    }
}
