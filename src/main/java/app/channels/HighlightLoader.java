/*
 * Fetches a JSON array from the given URL on a background thread, turns each object into a
 * Highlight, and hands the list, or null on failure, to the listener on the main thread.
 */
package app.channels;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.brinotra.tvonline.model.Highlight;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.NetworkUtils;

public class HighlightLoader extends AsyncTask<Void, Void, ArrayList<Highlight>> {
    public interface HighlightListener {
        void onHighlightsLoaded(ArrayList<Highlight> list);
    }

    /**
     * Held weakly so the task does not keep the listener alive; the callback is skipped once it is
     * released.
     */
    private WeakReference<HighlightListener> listenerRef;
    private String url;

    public HighlightLoader(HighlightListener listener, String url) {
        this.listenerRef = new WeakReference<HighlightListener>(listener);
        this.url = url;
    }

    @Override
    protected ArrayList<Highlight> doInBackground(Void... voids) {
        // Every object needs all six keys. One missing key or malformed JSON discards the whole
        // list and yields null, as does an empty response.
        try {
            String data = NetworkUtils.fetchUrl(this.url);
            if (!TextUtils.isEmpty(data)) {
                ArrayList<Highlight> list = new ArrayList<Highlight>();
                JSONArray arr = new JSONArray(data);
                for (int i = 0, size = arr.length(); i < size; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    Highlight entry = new Highlight();
                    entry.image = obj.getString("Hinh");
                    entry.time = obj.getString("Time");
                    entry.team = obj.getString("Team");
                    entry.league = obj.getString("Leage");
                    entry.link1 = obj.getString("Link1");
                    entry.link2 = obj.getString("Link2");

                    list.add(entry);
                }

                return list;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Highlight> highlights) {
        // The listener is called even with null, so it must handle a failed load.
        super.onPostExecute(highlights);
        HighlightListener listener = listenerRef.get();
        if (listener != null) {
            listener.onHighlightsLoaded(highlights);
        }
    }
}
