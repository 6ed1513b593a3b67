/*
 * Lists football highlights in a vertical RecyclerView and opens a player activity for a tapped
 * item. It keeps allHighlights, every item received, and filteredHighlights, the list passed to
 * the adapter. The adapter list is edited in place and each change is followed by
 * notifyDataSetChanged. When the view is created, both lists are reloaded from the parent
 * FootballFragment. Later batches arrive through addHighlights, and filter narrows the shown items
 * by team or league.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.activity.HighlightPlayerActivity;
import com.brinotra.tvonline.activity.MainActivity;
import com.brinotra.tvonline.model.Highlight;

import java.util.ArrayList;

import app.channel.ui.HighlightAdapter;
import app.network.Analytics;
import app.network.TextNormalizer;

public class HighlightFragment extends BaseFragment implements HighlightAdapter.HighlightListener {
    private RecyclerView list;
    private HighlightAdapter adapter;
    /**
     * Full set of highlights, used as the source whenever the filter changes.
     */
    private ArrayList<Highlight> allHighlights = new ArrayList<Highlight>();
    /**
     * The list given to the adapter; it is mutated in place and never reassigned, so the adapter
     * keeps seeing it.
     */
    private ArrayList<Highlight> filteredHighlights = new ArrayList<Highlight>();

    /**
     * Sends the tapped highlight to the player activity as the "highlight" extra.
     */
    @Override
    public void onHighlightClick(Highlight highlight) {
        Intent intent = new Intent(activity, HighlightPlayerActivity.class);
        intent.putExtra("highlight", highlight);
        startActivity(intent);
    }

    public HighlightFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the news layout, which provides the listView RecyclerView.
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        list = (RecyclerView)view.findViewById(R.id.listView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(dividerItemDecoration);

        boolean forTV = getActivity() instanceof MainActivity;
        // Both lists are cleared first because the pager can recreate this view on the same
        // fragment instance, which would otherwise duplicate every item.
        filteredHighlights.clear();
        allHighlights.clear();

        // Seeds the lists from the parent's accumulated highlights, so batches that arrived while
        // this view did not exist still appear.
        if (getParentFragment() != null && getParentFragment() instanceof FootballFragment) {
            FootballFragment football = (FootballFragment) getParentFragment();
            ArrayList<Highlight> footballHighlights = football.getHighlights();
            if (footballHighlights != null && footballHighlights.size() > 0) {
                allHighlights.addAll(footballHighlights);
                filteredHighlights.addAll(footballHighlights);
            }
        }
        adapter = new HighlightAdapter(activity, filteredHighlights, this);
        list.setAdapter(adapter);
        Analytics.trackScreen(activity, "highlight_fragment", "Highlight Fragment");
        return view;
    }

    /**
     * Ignored until onCreateView has created the adapter. Items skipped this way are not lost,
     * because the parent stores them and onCreateView copies them later.
     */
    public void addHighlights(ArrayList<Highlight> highlights){
        if(!hasActivity()){
            return;
        }
        if(adapter!=null && highlights!=null && highlights.size()>0){
            allHighlights.addAll(highlights);
            filteredHighlights.addAll(highlights);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns early when the view has not been built.
     */
    public void filter(String subString) {
        if(adapter==null ){
            return;
        }
        if(TextUtils.isEmpty(subString)){
            // Sizes are compared to detect an active filter: with 10 items and 3 shown, clearing
            // restores all 10, but when 10 of 10 are shown nothing is redrawn.
            if(filteredHighlights.size()!=allHighlights.size()) {
                filteredHighlights.clear();
                filteredHighlights.addAll(allHighlights);
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // The query is lowercased before normalizing, while each field is normalized then
        // lowercased, so both sides are compared in lowercase.
        String searchString = TextNormalizer.normalize(subString.toLowerCase());
        filteredHighlights.clear();
        for (Highlight highlight: allHighlights) {
            String title = TextNormalizer.normalize(highlight.team).toLowerCase();
            String subtitle = TextNormalizer.normalize(highlight.league).toLowerCase();


            // A substring match on either team or league keeps the item, so "mad" keeps a team
            // "Real Madrid".
            if (title.contains(searchString) || subtitle.contains(searchString)) {
                filteredHighlights.add(highlight);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
