/*
 * Shows the guide as an expandable list of groups taken from the host MainActivity's banners, with
 * each group's schedule kept in a map keyed by group id. If the activity has no banners yet, a
 * ScheduleLoader fetches them, and onScheduleLoaded writes them back into the activity before
 * building the list. Tapping a group whose schedule is not in the map starts a GroupDetailLoader,
 * which decodes or downloads the schedule off the main thread, stores it and expands the group.
 * Search text arrives through the activity's search listener and narrows the groups by normalized
 * name.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import football.FootballListener;
import app.channel.ui.ProgramListAdapter;
import app.channels.ScheduleLoader;
import app.model.BannerItem;
import app.network.LinkDecoder;
import app.network.NetworkUtils;
import app.network.TextNormalizer;
import app.schedule.ProgramSchedule;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.activity.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScheduleFragment extends BaseFragment implements ScheduleLoader.ScheduleListener, FootballListener {
    private ExpandableListView listView;
    private ProgramListAdapter adapter;
    /**
     * Groups the adapter displays; this may be a filtered subset of the activity's banners.
     */
    private List<BannerItem> groups = new ArrayList<>();
    /**
     * Maps a group id to its loaded schedule; populateList replaces it with the map returned by
     * the activity.
     */
    private HashMap<String, ProgramSchedule> details = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_schedule, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        MainActivity mainActivity = (MainActivity) getActivity();
        this.groups = new ArrayList<>();
        // The host must be a MainActivity; any other host makes this cast throw.
        this.groups.addAll(mainActivity.getBanners());
        if (!this.groups.isEmpty()) {
            populateList();
        } else {
            // Download the guide summary in asynctask
            new ScheduleLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        setupPlaceholder();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for search text here and unregisters in onDestroy, so the registration spans
        // the fragment's whole life rather than each view.
        super.onCreate(savedInstanceState);
        ((MainActivity) activity).addSearchListener(this);
    }

    @Override
    public void onDestroy() {
        ((MainActivity) activity).removeSearchListener(this);
        super.onDestroy();
    }

    private void populateList() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        // A new list is built on each call and the adapter below is created with it, so the filter
        // in onQueryTextChange edits the list this adapter was given.
        this.groups = new ArrayList<>();
        this.groups.addAll(mainActivity.getBanners());
        // details now refers to whatever map the activity returns, and GroupDetailLoader puts its
        // results into that same reference.
        details = mainActivity.getChannelInfoMap();
        adapter = new ProgramListAdapter(mainActivity, groups, details);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // groupPosition indexes the possibly filtered groups list, not the activity's banners.
                BannerItem item = groups.get(groupPosition);
                ProgramSchedule scheduleInfo = details.get(item.id);
                // Load the group's schedule when it is not cached yet
                if (scheduleInfo == null) {
                    new GroupDetailLoader(ScheduleFragment.this, item).execute();
                }
                // Returning false lets the list expand or collapse the group itself; a missing
                // schedule is loaded and the group is expanded again once loading ends.
                return false;
            }
        });
    }

    private void setupPlaceholder() {

    }

    @Override
    public void onScheduleLoaded(List<BannerItem> items) {
        // Results that arrive after the fragment has lost its activity are dropped.
        if (!this.hasActivity()) return;
        MainActivity mainActivity = (MainActivity) getActivity();
        // A null or empty result keeps the activity's old banners; the progress indicator is
        // hidden either way.
        if (mainActivity != null && items != null && items.size() > 0) {
            mainActivity.getBanners().clear();
            mainActivity.getBanners().addAll(items);
            populateList();
        }
        if (mainActivity != null) {
            mainActivity.setShowProgressVisible(false);
        }
    }

    @Override
    public void onRefreshRequested() {
        if (this.hasActivity()) {
            ((MainActivity) getActivity()).setShowProgressVisible(true);
        }
    }

    /**
     * Filters the guide summary by group name
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter != null) {
            // The unfiltered source is always the activity's banners, so each new query starts
            // from the full set rather than from the previous result.
            List<BannerItem> list = ((MainActivity) this.activity).getBanners();

            // groups is cleared and refilled in place instead of being replaced, because it is the
            // list object that was handed to the adapter.
            groups.clear();

            if (TextUtils.isEmpty(query)) {
                groups.addAll(list);
                adapter.notifyDataSetChanged();
            } else {
                query = TextNormalizer.normalize(query.toLowerCase());
                for (BannerItem c : list) {
                    String title = TextNormalizer.normalize(c.name.toLowerCase());
                    if (title.contains(query)) {
                        groups.add(c);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }

        // Always reports the change as handled, even before the adapter exists.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Static and holding only a weak reference, so a pending task does not keep a destroyed
     * fragment alive; each step checks that the owner still exists and has an activity.
     */
    private static class GroupDetailLoader extends AsyncTask<Void, Void, ProgramSchedule> {
        WeakReference<ScheduleFragment> ownerRef;
        BannerItem group;

        GroupDetailLoader(ScheduleFragment owner, BannerItem item) {
            ownerRef = new WeakReference<>(owner);
            group = item;
        }

        @Override
        protected ProgramSchedule doInBackground(Void... voids) {
            ProgramSchedule info = null;
            try {
                // The schedule is first decoded from the group's hpId; any Throwable counts as no
                // result.
                info = LinkDecoder.decodeSchedule(group.hpId);
            } catch (Throwable th) {
                th.printStackTrace();
                info = null;
            }
            // Fall back to downloading the schedule when decoding gave nothing
            if (info == null || info.programs == null || info.programs.isEmpty()) {
                try {
                    Fragment fragment = ownerRef.get();
                    Context context = fragment != null && fragment.getActivity() != null ?
                            fragment.getActivity() : App.getContext();
                    // The download by vtId runs only when decoding gave null or an empty program
                    // list; a failure here also yields null.
                    info = NetworkUtils.loadSchedule(group.vtId);
                } catch (Throwable th) {
                    th.printStackTrace();
                    info = null;
                }
            }
            return info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ScheduleFragment owner = ownerRef.get();
            if (owner != null && owner.hasActivity()) {
                ((MainActivity) owner.getActivity()).setShowProgressVisible(true);
            }
        }

        @Override
        protected void onPostExecute(ProgramSchedule programSchedule) {
            super.onPostExecute(programSchedule);
            ScheduleFragment owner = ownerRef.get();
            if (owner != null && owner.hasActivity()) {
                if (programSchedule != null) {
                    // Stored under group.id, the same key onGroupClick looks up, so the next tap
                    // finds the schedule cached and starts no loader.
                    owner.details.put(group.id, programSchedule);
                    if (owner.adapter != null) {
                        owner.adapter.notifyDataSetChanged();
                        // Expand group
                        owner.listView.expandGroup(owner.groups.indexOf(group));
                    }
                }
                ((MainActivity) owner.getActivity()).setShowProgressVisible(false);
            }
        }
    }
}
