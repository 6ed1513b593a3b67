package app.channels;

import android.os.AsyncTask;

import com.brinotra.tvonline.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.BannerItem;
import app.network.NetworkUtils;

/**
 * Downloads the guide groups from the schedule endpoint. The document is a JSON array of
 * {id, name, vtId, hpId} objects, read as NetworkUtils.fetchChannels reads it.
 */
public class ScheduleLoader extends AsyncTask<Void, Void, List<BannerItem>> {

    private WeakReference<ScheduleListener> listener;

    public ScheduleLoader(ScheduleListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ScheduleListener scheduleListener = this.listener.get();
        if (scheduleListener != null) {
            scheduleListener.onRefreshRequested();
        }
    }

    @Override
    protected List<BannerItem> doInBackground(Void... params) {
        List<BannerItem> items = new ArrayList<>();

        // A failed fetch or a missing key ends the parse; the groups read before it are kept.
        try {
            String json = NetworkUtils.fetchUrl(App.getInstance().getScheduleFullUrl());
            JSONArray array = new JSONArray(json);
            int length = array.length();

            for (int i = 0; i < length; i++) {
                JSONObject itemObj = array.getJSONObject(i);
                BannerItem item = new BannerItem();
                item.id = itemObj.getString("id");
                item.name = itemObj.getString("name");
                item.vtId = itemObj.getString("vtId");
                item.hpId = itemObj.getString("hpId");
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<BannerItem> items) {
        super.onPostExecute(items);

        ScheduleListener scheduleListener = this.listener.get();
        if (scheduleListener != null) {
            scheduleListener.onScheduleLoaded(items);
        }
    }

    public interface ScheduleListener {
        void onRefreshRequested();

        void onScheduleLoaded(List<BannerItem> items);
    }
}
