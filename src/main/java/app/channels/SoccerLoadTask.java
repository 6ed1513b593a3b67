/*
 * Loads the channel data file, keeps only its soccer channels and collects the optional odds, news
 * and video sections, then reports all four to a weakly held listener on the main thread.
 * doInBackground downloads into soccer.tmp in the app's files directory, either from the URL given
 * to setUrl or through NetworkUtils.downloadToCache. It reads the file back as text and parses it
 * twice: once through ChannelLoader.parseChannelJson for the channels and once here for the extra
 * sections, which are kept in fields that onPostExecute reads.
 */
package app.channels;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.brinotra.tvonline.App;
import com.brinotra.tvonline.model.FootballNews;
import com.brinotra.tvonline.model.FootballOdds;
import com.brinotra.tvonline.model.FootballVideo;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.model.TiviChannel;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkUtils;

public class SoccerLoadTask extends AsyncTask<Void, Void, List<SoccerChannel>> {

    private WeakReference<SoccerListener> listener;
    private String url;
    /**
     * Passed to ChannelLoader.parseChannelJson, and stays 0 if the package lookup in the
     * constructor fails.
     */
    private int appVersionCode = 0;
    /**
     * Set on the background thread and read in onPostExecute. Each stays null when its section is
     * missing or parsing stopped before reaching it.
     */
    private FootballOdds odds;
    private FootballNews news;
    private FootballVideo video;

    public SoccerLoadTask(SoccerListener listener) {
        this.listener = new WeakReference<>(listener);

        try {
            appVersionCode = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected List<SoccerChannel> doInBackground(Void... params) {
        File cacheDir = App.getContext().getFilesDir();

        // Without a network the result is null, and the listener is still called, with null for
        // every value.
        if (NetworkUtils.isNetworkAvailable(App.getContext())) {
            try {
                File tmp = new File(cacheDir, "soccer.tmp");
                File dataFile;

                // url is read here on the background thread, so setUrl must be called before
                // execute.
                if (!TextUtils.isEmpty(url)) {
                    dataFile = new File(NetworkUtils.downloadFile(url, tmp.getAbsolutePath()));
                } else {
                    dataFile = new File(NetworkUtils.downloadToCache(tmp.getAbsolutePath()));
                }

                String response = readFile(dataFile);
                // A missing or empty downloaded file gives null channels and leaves the file where
                // it is.
                if (response != null && response.length() > 0) {
                    // A JSON error here throws before the delete below, so the downloaded file
                    // then stays on disk.
                    List<TiviChannel> channels = parseChannels(response);

                    // Remove temp file
                    dataFile.delete();

                    // Get only soccer channels
                    List<SoccerChannel> soccerChannels = new ArrayList<>();
                    for (TiviChannel channel : channels) {
                        if (channel instanceof SoccerChannel) soccerChannels.add((SoccerChannel) channel);
                    }

                    // Each section is optional, but once present its keys are required. A missing
                    // link, parsedGuide or links array throws, and the catch returns null
                    // channels. Sections parsed before the failure keep their values.
                    JSONObject rootObject = new JSONObject(response);
                    if (rootObject.has("odds")) {
                        JSONObject oddsObj = rootObject.getJSONObject("odds");
                        odds = new FootballOdds();
                        odds.link = oddsObj.getString("link");
                        odds.parsedGuide = oddsObj.getString("parsedGuide");
                    }
                    if (rootObject.has("news")) {
                        JSONObject newsObj = rootObject.getJSONObject("news");
                        news = new FootballNews();
                        JSONArray newsArr = newsObj.getJSONArray("links");
                        int len = newsArr.length();
                        news.links = new String[len];
                        for (int i = 0; i < len; i++) {
                            news.links[i] = newsArr.getString(i);
                        }
                    }
                    if (rootObject.has("video")) {
                        JSONObject videoObj = rootObject.getJSONObject("video");
                        video = new FootballVideo();
                        JSONArray videoArr = videoObj.getJSONArray("links");
                        int len = videoArr.length();
                        video.links = new String[len];
                        for (int i = 0; i < len; i++) {
                            video.links[i] = videoArr.getString(i);
                        }
                    }

                    return soccerChannels;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<SoccerChannel> soccerChannels) {
        super.onPostExecute(soccerChannels);

        // Every callback runs even when loading failed, so the listener must accept null for the
        // channels and for each section.
        SoccerListener soccerListener = this.listener.get();
        if (soccerListener != null) {
            soccerListener.onChannelsLoaded(soccerChannels);
            soccerListener.onOddsLoaded(odds);
            soccerListener.onNewsLoaded(news);
            soccerListener.onVideoLoaded(video);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        SoccerListener soccerListener = this.listener.get();
        if (soccerListener != null) {
            soccerListener.onSoccerLoadStarted();
        }
    }

    /**
     * Returns null for a file that is missing, empty or unreadable, and the caller treats that as
     * no data.
     */
    private String readFile(File temp) {
        try {
            if (temp.exists() && temp.length() > 0) {
                return NetworkUtils.readStream(new FileInputStream(temp));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private List<TiviChannel> parseChannels(String response) throws JSONException {
        ArrayList<TiviChannel> channels = new ArrayList<TiviChannel>();

        // The caller passes only non-empty text, so the empty list is a fallback for null or empty
        // input given directly.
        if (response != null && response.length() >= 1) {
            JSONObject root = new JSONObject(response);
            return ChannelLoader.parseChannelJson(App.getContext(), root, appVersionCode, null);
        }

        return channels;
    }

    public interface SoccerListener {
        public void onSoccerLoadStarted();
        public void onChannelsLoaded(List<SoccerChannel> channels);
        public void onOddsLoaded(FootballOdds odds);
        public void onNewsLoaded(FootballNews news);
        public void onVideoLoaded(FootballVideo video);
    }
}
