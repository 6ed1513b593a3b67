/*
 * Downloads several JSON news feeds one after another on a background thread and delivers each
 * parsed feed to a weakly held listener on the main thread. The listener sees onLoadStart first,
 * then one onNewsReceived for each feed that parsed, in URL order, and then onLoadFinish. A feed
 * that fails to download or parse is skipped without a callback.
 */
package app.channels;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.NewsItem;
import app.network.NetworkUtils;

public class NewsLoadTask extends AsyncTask<Void, ArrayList<NewsItem>, Void> {

    private WeakReference<NewsListener> listener;
    private String[] urls;

    public NewsLoadTask(NewsListener listener, String[] urls) {
        this.listener = new WeakReference<>(listener);
        // The array is stored as given and read later on the background thread. It must be
        // non-null, because the loop over it sits outside the try.
        this.urls = urls;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (String url : urls) {
            try {
                String jsonString = NetworkUtils.fetchUrl(url);
                // A null or empty body is skipped. Every item must carry all five keys, or
                // getString throws and the whole feed is dropped, because the list is published
                // only after its loop finishes.
                if (!TextUtils.isEmpty(jsonString)) {
                    ArrayList<NewsItem> result = new ArrayList<>();
                    JSONArray array = new JSONArray(jsonString);
                    int length = array.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject itemObject = array.getJSONObject(i);
                        NewsItem item = new NewsItem();

                        item.image = itemObject.getString("Hinh");
                        item.title = itemObject.getString("Title");
                        item.time = itemObject.getString("Time");
                        item.summary = itemObject.getString("Sumary");
                        item.content = itemObject.getString("Content");

                        result.add(item);
                    }

                    publishProgress(result);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        NewsListener newsListener = this.listener.get();
        if (newsListener != null) {
            newsListener.onLoadFinish();
        }
    }

    @Override
    protected void onProgressUpdate(ArrayList<NewsItem>... values) {
        super.onProgressUpdate(values);

        NewsListener newsListener = this.listener.get();
        if (newsListener != null) {
            newsListener.onNewsReceived(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        NewsListener newsListener = this.listener.get();
        if (newsListener != null) {
            newsListener.onLoadStart();
        }
    }

    public interface NewsListener {
        public void onLoadStart();
        public void onLoadFinish();
        public void onNewsReceived(ArrayList<NewsItem> newsList);
    }
}
