/*
 * Shows a searchable list of news items and opens one in a detail screen when it is tapped. Two
 * lists are kept: allNews holds every item received, and shownNews holds the subset handed to the
 * adapter, so filtering only ever rebuilds shownNews from allNews. Items come first from a parent
 * FootballFragment when the view is created, and later through setNews or addNews, which both need
 * the adapter to exist. filterNews narrows shownNews to items whose title or summary contains the
 * normalized, case-insensitive key.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.ui.ProgramAdapter;
import app.model.NewsItem;
import app.network.Analytics;
import app.network.TextNormalizer;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.activity.MainActivity;
import com.brinotra.tvonline.activity.ViewNewsActivity;

import java.util.ArrayList;

public class NewsFragment extends BaseFragment implements ProgramAdapter.ProgramListener {
    private RecyclerView recycler;
    private ProgramAdapter adapter;
    private ArrayList<NewsItem> shownNews = new ArrayList<>();
    /**
     * Master copy that filtering reads from; only onCreateView, setNews and addNews change it.
     */
    private ArrayList<NewsItem> allNews = new ArrayList<>();

    @Override
    public void onProgramClick(NewsItem item) {
        // Only these four fields travel as extras, so the detail screen receives nothing else
        // about the item.
        final Intent intent = new Intent(activity, ViewNewsActivity.class);
        intent.putExtra("newsTitle", item.title);
        intent.putExtra("newsTime", item.time);
        intent.putExtra("newsSummary", item.summary);
        intent.putExtra("newsContent", item.content);
        startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.listView);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);

        recycler.addItemDecoration(dividerItemDecoration);

        boolean isMainActivity = getActivity() instanceof MainActivity;

        // Both lists are emptied first so that a recreated view does not append the parent's items
        // a second time.
        this.shownNews.clear();
        this.allNews.clear();
        // Items are seeded only when this fragment is nested inside a FootballFragment; hosted
        // anywhere else, it starts empty until setNews or addNews runs.
        if (getParentFragment() != null && getParentFragment() instanceof FootballFragment) {
            ArrayList<NewsItem> parentNews = ((FootballFragment) getParentFragment()).getNewsItems();
            if (parentNews != null && parentNews.size() > 0) {
                this.allNews.addAll(parentNews);
                this.shownNews.addAll(parentNews);
            }
        }

        // The adapter is given shownNews itself, so later changes to that list appear after
        // notifyDataSetChanged.
        adapter = new ProgramAdapter(activity, shownNews, this);
        recycler.setAdapter(adapter);

        Analytics.logScreen(activity, "news_fragment", "News Fragment");

        return view;
    }

    public void addNews(ArrayList<NewsItem> news) {
        // Calls are dropped before a host activity exists, before onCreateView has built the
        // adapter, or with a null or empty batch; otherwise the batch is appended to both lists.
        if (!this.hasActivity()) return;
        if (this.adapter != null && news != null && news.size() > 0) {
            this.allNews.addAll(news);
            this.shownNews.addAll(news);
            this.adapter.notifyDataSetChanged();
        }
    }

    public void setNews(ArrayList<NewsItem> news) {
        if (!this.hasActivity()) return;
        // Null or empty input is ignored rather than clearing the list, so the previous items stay
        // on screen.
        if (this.adapter != null && news != null && news.size() > 0) {
            this.allNews.clear();
            this.shownNews.clear();
            this.allNews.addAll(news);
            this.shownNews.addAll(news);
            this.adapter.notifyDataSetChanged();
        }
    }

    public void filterNews(String key) {
        if (this.adapter != null) {
            if (TextUtils.isEmpty(key)) {
                // Differing sizes mean a filter is still applied; when the sizes match, the full
                // list is already shown and no refresh is needed.
                if (shownNews.size() != allNews.size()) {
                    this.shownNews.clear();
                    this.shownNews.addAll(allNews);
                    this.adapter.notifyDataSetChanged();
                }
            } else {
                //Filter news
                key = TextNormalizer.normalize(key.toLowerCase());

                this.shownNews.clear();

                for (NewsItem item : this.allNews) {
                    // The key and each field are both lowercased and passed through
                    // TextNormalizer, so a key "cup" matches a title containing "Cup".
                    String title = TextNormalizer.normalize(item.title).toLowerCase();
                    String summary = TextNormalizer.normalize(item.summary).toLowerCase();

                    if (title.contains(key) || summary.contains(key)) {
                        shownNews.add(item);
                    }
                }

                this.adapter.notifyDataSetChanged();
            }
        }
    }
}
