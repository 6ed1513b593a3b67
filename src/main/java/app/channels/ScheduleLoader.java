/*
 * Loads the guide groups off the main thread and hands them to the listener, which is told before
 * the load starts and again when it ends. The listener is held weakly and skipped if it is gone.
 * doInBackground reads the schedule address from App when it runs, so App must have that address
 * set by then.
 */
package app.channels;

import android.os.AsyncTask;

import com.brinotra.tvonline.App;

import java.lang.ref.WeakReference;
import java.util.List;

import app.model.BannerItem;
import app.network.NetworkUtils;

/**
 * Downloads the guide groups from the schedule endpoint. The document is a JSON array of
 * {id, name, vtId, hpId} objects, read by NetworkUtils.fetchChannels.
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
        return NetworkUtils.fetchChannels(App.getInstance().getScheduleFullUrl());
    }

    @Override
    protected void onPostExecute(List<BannerItem> items) {
        super.onPostExecute(items);

        ScheduleListener scheduleListener = this.listener.get();
        if (scheduleListener != null) {
            // The result of fetchChannels is passed on unchecked, exactly as it came back.
            scheduleListener.onScheduleLoaded(items);
        }
    }

    public interface ScheduleListener {
        void onRefreshRequested();

        void onScheduleLoaded(List<BannerItem> items);
    }
}
