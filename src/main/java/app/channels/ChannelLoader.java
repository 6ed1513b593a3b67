/*
 * Loads the channel list on a background task in two stages. It first parses the encrypted
 * channels.json cache and publishes that list as progress. When the network is up, it compares the
 * remote metadata's update time with the cached one, downloads and parses a newer list if needed,
 * and then refreshes tokens, link URLs and scripts. Link data for "fpt_" links is persisted
 * encrypted under "fLinks" in "channelPref" and patched in through applyLinkUrls. The listener
 * hears onLoadStarted, then onChannelsLoaded with isFirst false for the cache and true for the
 * final result.
 */
package app.channels;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.model.ChannelLink;
import com.brinotra.tvonline.model.ChannelMetadata;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.model.TiviChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.ChannelUrlEntry;
import app.data.TokenData;
import app.network.ConfigUtils;
import app.network.DateParser;
import app.network.LinkFetcher;
import app.network.NetworkUtil;
import app.network.NetworkUtils;

/**
 * Progress and result are both channel lists; the progress value is the list parsed from the local
 * cache.
 */
public class ChannelLoader extends AsyncTask<Void, List<TiviChannel>, List<TiviChannel>> {

    /**
     * Held weakly so the task does not keep the context alive; doInBackground returns null if it
     * has been cleared.
     */
    private WeakReference<Context> contextRef;
    /**
     * Held weakly; every callback is skipped once the listener has been released.
     */
    private WeakReference<ChannelLoadListener> listenerRef;
    /**
     * Passed to the listener: set to the cached metadata when the cache parses, then to the remote
     * metadata once that is fetched, and null if neither happens.
     */
    private ChannelMetadata metadata;
    /**
     * Stays 0 when the package lookup fails, which makes parseChannelJson keep links regardless of
     * their requiredVersion.
     */
    private int versionCode = 0;

    /**
     * Holds the cached metadata and the disableReview flag; the static helpers use the same
     * "channelPref" file for tokens and fLinks.
     */
    private SharedPreferences channelPrefs;
    /**
     * Maps each link's cmd string to the code fetched for it.
     */
    private SharedPreferences scriptPrefs;

    public ChannelLoader(Context context, ChannelLoadListener listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.listenerRef = new WeakReference<ChannelLoadListener>(listener);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        channelPrefs = context.getSharedPreferences("channelPref", Context.MODE_PRIVATE);
        scriptPrefs = context.getSharedPreferences("scriptPref", Context.MODE_PRIVATE);
    }

    /**
     * Returns newList unchanged when disableReview is set, when onlyHot is false, or when the
     * device is review exempt. Otherwise it keeps only channels with a non-empty vtId or hpId, or
     * whose category contains "radio" in any case, so a category of "Radio FM" stays.
     */
    private List<TiviChannel> filterReviewed(List<TiviChannel> newList, boolean onlyHot) {
        if (channelPrefs.getBoolean("disableReview", false)) return newList;

        if (onlyHot && !NetworkUtil.isReviewExempt()) {
            List<TiviChannel> listHots = new ArrayList<TiviChannel>();
            for (TiviChannel channel : newList) {
                if (!TextUtils.isEmpty(channel.vtId) ||
                        !TextUtils.isEmpty(channel.hpId) ||
                        (channel.category != null && channel.category.toLowerCase(Locale.US).contains("radio"))) {
                    listHots.add(channel);
                }
            }

            return listHots;
        }
        return newList;
    }

    /**
     * Decrypts the "fLinks" preference written by saveFLinks into id/url entries and applies them
     * through applyLinkUrls, so the cached list gets its link URLs before the network stage.
     * Entries with an empty id or url are skipped; a missing key in any object or a failed decrypt
     * aborts the whole step and leaves the list unchanged.
     */
    private static void applyFLinks(List<TiviChannel> list) {
        if (list == null || list.isEmpty()) return;
        try {
            Application app = App.getInstance();
            SharedPreferences prefs = app.getSharedPreferences("channelPref", Context.MODE_PRIVATE);
            String encData = prefs.getString("fLinks", null);
            if (!TextUtils.isEmpty(encData)) {
                String decData = ConfigUtils.decrypt(encData, ConfigUtils.getKey());
                JSONArray arr = new JSONArray(decData);
                List<ChannelUrlEntry> urlEntries = new ArrayList<ChannelUrlEntry>();
                for (int i = 0, size = arr.length(); i < size; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String id = obj.getString("id");
                    String url = obj.getString("url");
                    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(url)) continue;
                    ChannelUrlEntry entry = new ChannelUrlEntry();
                    entry.id = id;
                    entry.url = url;
                    urlEntries.add(entry);
                }

                applyLinkUrls(list, urlEntries);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Both methods run on the main thread through AsyncTask. onChannelsLoaded can come twice,
     * first with isFirst false and then with true, and either the metadata or the list may be
     * null.
     */
    public interface ChannelLoadListener {
        void onLoadStarted();

        void onChannelsLoaded(ChannelMetadata metadata, List<TiviChannel> channelList, boolean isFirst);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ChannelLoadListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoadStarted();
        }
    }

    @Override
    protected List<TiviChannel> doInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null) return null;

        // Saved only after a refresh outside review mode; its update time decides below whether
        // the remote list is newer.
        String metaData = channelPrefs.getString("channelMetadata", null);
        ChannelMetadata channelMetadata = null;
        if (metaData != null && metaData.length() > 0) {
            channelMetadata = NetworkUtils.parseChannelMetadata(metaData);
        }

        // Seeds the shared token from preferences. loadToken marks it cached, so the token step
        // later in this method still fetches a fresh one.
        if (App.getInstance().getToken() == null) {
            App.getInstance().setToken(loadToken());
        }

        File channelFile = new File(context.getFilesDir(), "channels.json");
        List<TiviChannel> currList = new ArrayList<TiviChannel>();
        String localData = null;
        try {
            // The cache file is stored encrypted, so fromServer is false. If parsing throws,
            // currList stays empty and nothing is published.
            localData = readChannelFile(channelFile, false);
            if (localData != null && localData.length() > 0) {
                currList = parseChannels(localData, channelMetadata);
                applyFLinks(currList);
                this.metadata = channelMetadata;
                publishProgress(currList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without network the task returns null, so onPostExecute shows the failure toast and
        // hands the listener null with isFirst true, even when the cached list was already
        // published.
        if (!NetworkUtils.isNetworkAvailable(context)) return null;

        ChannelMetadata newMetadata = NetworkUtils.getChannelMetadata();
        // If the remote metadata cannot be fetched, the cached list is returned directly, with no
        // token, link or script refresh.
        if (newMetadata == null) return currList;

        List<TiviChannel> result = null;
        // 0 means the local data was kept, 1 means a download was attempted without usable data,
        // and 2 means a new list was parsed; only 1 blocks saving the metadata below.
        int status = 0;
        try {
            Date currDate = null;
            if (channelMetadata != null) {
                currDate = DateParser.parse(channelMetadata.channelUpdatedTime);
            }

            Date newDate = DateParser.parse(newMetadata.channelUpdatedTime);
            // A download happens when either time is missing or unparsable, or when the remote
            // time is strictly later; equal times reuse the local file.
            if (currDate == null || newDate == null || newDate.getTime() > currDate.getTime()) {
                status = 1;
                File tmpChannelFile = new File(context.getFilesDir(), "channels.tmp");
                File dataFile;
                // An empty channelUrl falls back to the default download. Both calls write to
                // channels.tmp and return the path used.
                if (!TextUtils.isEmpty(newMetadata.channelUrl)) {
                    dataFile = new File(NetworkUtils.downloadFile(newMetadata.channelUrl, tmpChannelFile.getAbsolutePath()));
                } else {
                    dataFile = new File(NetworkUtils.downloadDefaultFile(tmpChannelFile.getAbsolutePath()));
                }

                // Downloaded content is plaintext, hence fromServer true.
                String newLocalData = readChannelFile(dataFile, true);

                if (newLocalData != null && newLocalData.length() > 0) {
                    List<TiviChannel> newList = parseChannels(newLocalData, newMetadata);

                    // In review mode the new list is used for this run only: channels.json is not
                    // rewritten and the temp file is kept, so the next start parses the old cache
                    // again.
                    if (!newMetadata.review) {
                        String encString = ConfigUtils.encrypt(newLocalData, ConfigUtils.getKey());
                        PrintWriter printWriter = new PrintWriter(channelFile);
                        printWriter.print(encString);
                        printWriter.flush();
                        printWriter.close();

                        dataFile.delete();
                    }

                    // With a non-empty cache the review filter is skipped (onlyHot false). Only a
                    // run with no cached channels while review is on gets the reduced set from
                    // filterReviewed.
                    status = 2;
                    if (currList != null && !currList.isEmpty()) {
                        result = filterReviewed(newList, false);
                    } else {
                        result = filterReviewed(newList, newMetadata.review);
                    }
                } else {
                    // An empty download leaves result null, and status 1 keeps the old metadata
                    // stored.
                    status = 1;
                }
            } else {
                // local data is up to date, parse it again with the new metadata
                result = parseChannels(localData, newMetadata);
                if (result == null) {
                    result = currList;
                }
                status = 0;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Saving the metadata only when not in review and without a failed download keeps its
        // update time tied to a list that was actually stored on disk.
        if (!newMetadata.review && status != 1) {
            channelPrefs.edit().putString("channelMetadata", newMetadata.toJson()).apply();
        }

        // load FPT links
        metadata = newMetadata;
        try {
            TokenData token;
            // A token loaded from preferences has cached true, so it triggers a fresh fetch; a
            // token already fetched and set on App is reused. A failed fetch leaves token null and
            // skips link fetching.
            if (App.getInstance().getToken() != null && !App.getInstance().getToken().cached) {
                token = App.getInstance().getToken();
            } else {
                token = NetworkUtils.fetchTokens();
                if (token != null) {
                    App.getInstance().setToken(token);
                    saveToken(token);
                }
            }

            if (token != null && result != null) {
                // The fetched entries fill data on "fpt_" links in result and are saved so
                // applyFLinks can use them on the next cached load.
                List<ChannelUrlEntry> links = LinkFetcher.fetchLinks(token);
                applyLinkUrls(result, links);
                saveFLinks(links);
            }


            // Links of type "page" with parsedMethod 7 whose data is still empty after patching
            // are dropped. This also runs when no token was available, so all such links without a
            // URL disappear.
            if (result != null && result.size() > 0) {
                for (TiviChannel channel : result) {
                    List<ChannelLink> validLinks = new ArrayList<ChannelLink>();
                    for (ChannelLink link : channel.links) {
                        boolean isFptPage = "page".equals(link.type) && 7 == link.parsedMethod;
                        if (isFptPage && TextUtils.isEmpty(link.data)) {
                            continue;
                        }
                        validLinks.add(link);
                    }

                    channel.links.clear();
                    channel.links.addAll(validLinks);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The fetched web authentication string replaces the stored one only when it is non-empty;
        // this runs even when result is null.
        SharedPreferences webPrefs = context.getSharedPreferences("crawledTokenPref", Context.MODE_PRIVATE);
        String webAuthen = NetworkUtils.fetchWebAuthen();
        if (!TextUtils.isEmpty(webAuthen)) {
            webPrefs.edit().putString("webAuthen", webAuthen).apply();
        }

        // load scripts for link commands
        if (result != null) {
            // Each link with a cmd is fetched and stored under that cmd string. A failure for one
            // link is logged and the loop continues; repeated cmd values are fetched again.
            for (TiviChannel channel : result) {
                for (ChannelLink link : channel.links) {
                    if (!TextUtils.isEmpty(link.cmd)) {
                        try {
                            String code = NetworkUtils.fetchWithBase(link.cmd);
                            if (!TextUtils.isEmpty(code)) {
                                scriptPrefs.edit().putString(link.cmd, code).apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(List<TiviChannel> channels) {
        super.onPostExecute(channels);
        Context context = contextRef.get();
        if (context == null) context = App.getInstance();
        if ((channels == null || channels.size() < 1) && context != null) {
            Toast.makeText(context.getApplicationContext(), R.string.update_channels_failed, Toast.LENGTH_LONG).show();
        }

        ChannelLoadListener listener = listenerRef.get();
        if (listener != null) {
            listener.onChannelsLoaded(metadata, channels, true);
        }
    }

    /**
     * Null or empty text yields an empty list without touching JSON; otherwise malformed JSON
     * throws JSONException to the caller. The App instance stands in for a released context so
     * preferences can still be read.
     */
    private List<TiviChannel> parseChannels(String localData, ChannelMetadata channelMetadata) throws JSONException {
        List<TiviChannel> channelList = new ArrayList<TiviChannel>();

        if (localData == null || localData.length() < 1) return channelList;
        JSONObject masterObj = new JSONObject(localData);
        Context context = contextRef.get();
        if (context == null) {
            context = App.getInstance();
        }

        return parseChannelJson(context, masterObj, versionCode, channelMetadata);
    }

    @Override
    protected void onProgressUpdate(List<TiviChannel>... values) {
        super.onProgressUpdate(values);
        ChannelLoadListener listener = listenerRef.get();
        if (listener != null && values != null && values.length > 0) {
            listener.onChannelsLoaded(metadata, values[0], false);
        }
    }

    /** Removing ads is a purchase; it answers what NetworkUtil.isAdFree() knows of it. */
    public static boolean isAdRemoved() {
        return NetworkUtil.isAdFree();
    }

    /**
     * Returns true only when the device is not exempt, a config exists with review set, and
     * channels.json is missing, empty or undecryptable; every other case returns false.
     */
    public static boolean needsFirstLoad() {
        if (NetworkUtil.isReviewExempt() || App.getInstance().getConfig() == null || !App.getInstance().getConfig().review) return false;

        try {
            String localData;
            File channelFile = new File(App.getInstance().getFilesDir(), "channels.json");
            localData = readChannelFile(channelFile, false);
            if (localData != null && localData.length() > 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Each channel needs id, name, icon, category, categoryId and links, and each kept link needs
     * data, type and parsedMethod. A missing key throws JSONException and aborts the whole parse.
     * Channels with no surviving links are left out of the result.
     */
    static List<TiviChannel> parseChannelJson(Context context, JSONObject masterObj, int appVersion, ChannelMetadata channelMetadata) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("channelPref", Context.MODE_PRIVATE);
        boolean disableReview = preferences.getBoolean("disableReview", false);

        List<TiviChannel> channelList = new ArrayList<TiviChannel>();
        JSONArray arr = masterObj.getJSONArray("channels");
        int cnt = arr.length();

        for (int i = 0; i < cnt; i++) {
            JSONObject obj = arr.getJSONObject(i);

            TiviChannel channel = new TiviChannel();
            // A non-empty team1 makes the entry a SoccerChannel; otherwise it stays a TiviChannel.
            if (obj.has("team1")) {
                String team1 = obj.getString("team1");
                if (team1 != null && team1.length() > 0) {
                    channel = new SoccerChannel();
                }
            }

            if (obj.has("debug")) {
                channel.debug = obj.getBoolean("debug");
            }

            if (obj.has("androidReview")) {
                channel.androidReview = obj.getBoolean("androidReview");
            }

            channel.id = obj.getString("id");

            // Debug channels are dropped after reading only id, so they need no other required
            // key.
            if (channel.debug) continue;

            channel.name = obj.getString("name");
            channel.icon = obj.getString("icon");

            if (obj.has("icon2")) {
                channel.icon2 = obj.getString("icon2");
            }

            channel.category = obj.getString("category");
            channel.categoryId = obj.getInt("categoryId");

            if (obj.has("showName")) {
                channel.showName = obj.getBoolean("showName");
            }

            if (obj.has("hot")) {
                channel.hot = obj.getBoolean("hot");
            }

            if (obj.has("copyright")) {
                channel.copyright = obj.getBoolean("copyright");
            }

            if (obj.has("vtId")) {
                channel.vtId = obj.getString("vtId");
            }

            if (obj.has("hpId")) {
                channel.hpId = obj.getString("hpId");
            }

            if (obj.has("alias")) {
                channel.alias = obj.getString("alias");
            }

            if (obj.has("scheduleId")) {
                channel.scheduleId = obj.getString("scheduleId");
            }

            if (obj.has("programUrl")) {
                channel.programUrl = obj.getString("programUrl");
            }

            if (obj.has("channelKey")) {
                channel.channelKey = obj.getString("channelKey");
            }

            if (disableReview) {
                channel.copyright = false;
            }

            if (channel instanceof SoccerChannel) {
                SoccerChannel soccerChannel = (SoccerChannel) channel;
                if (obj.has("time")) {
                    soccerChannel.time = obj.getString("time");
                }
                // Past matches are dropped from the list. For a start in the current calendar
                // year, the last five characters of the time text are removed.
                if (soccerChannel.time != null && soccerChannel.time.length() > 0) {
                    Date startTime = DateParser.parse(soccerChannel.time);
                    if (startTime != null) {
                        // skip matches that started more than 2.5 hours ago
                        if (startTime.getTime() + 9 * 1000 * 1000 < System.currentTimeMillis()) {
                            continue;
                        }

                        Calendar calendar = Calendar.getInstance();
                        int thisYear = calendar.get(Calendar.YEAR);
                        calendar.setTime(startTime);
                        if (calendar.get(Calendar.YEAR) == thisYear) {
                            soccerChannel.time = soccerChannel.time.substring(0, soccerChannel.time.length() - 5);

                        }
                    }
                }

                if (obj.has("league")) {
                    soccerChannel.league = obj.getString("league");
                }

                if (obj.has("team1")) {
                    soccerChannel.team1 = obj.getString("team1");
                }

                if (obj.has("flag1")) {
                    soccerChannel.flag1 = obj.getString("flag1");
                }

                if (obj.has("team2")) {
                    soccerChannel.team2 = obj.getString("team2");
                }

                if (obj.has("flag2")) {
                    soccerChannel.flag2 = obj.getString("flag2");
                }

                if (obj.has("country")) {
                    soccerChannel.country = obj.getString("country");
                }

                if (obj.has("region")) {
                    soccerChannel.region = obj.getString("region");
                }
            }

            JSONArray linkArr = obj.getJSONArray("links");
            int linkCnt = linkArr.length();
            for (int j = 0; j < linkCnt; j++) {
                JSONObject linkObj = linkArr.getJSONObject(j);
                ChannelLink channelLink = new ChannelLink();
                if (linkObj.has("requiredVersion")) {
                    channelLink.requiredVersion = linkObj.getInt("requiredVersion");
                }

                // An appVersion of 0 keeps every link. Otherwise a link whose requiredVersion
                // exceeds the installed version code is skipped, e.g. requiredVersion 40 against
                // versionCode 38.
                if (appVersion > 0 && channelLink.requiredVersion > appVersion) continue;

                channelLink.data = linkObj.getString("data");
                if (channelLink.data != null) {
                    channelLink.data = channelLink.data.trim();
                    boolean plainData = TextUtils.isEmpty(channelLink.data) ||
                            channelLink.data.startsWith("http://") ||
                            channelLink.data.startsWith("https://");
                    if (!plainData) {
                        try {
                            channelLink.data = ConfigUtils.decrypt(channelLink.data, ConfigUtils.getKey());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (linkObj.has("data2")) {
                    channelLink.data2 = linkObj.getString("data2");
                    if (channelLink.data2 != null) {
                        channelLink.data2 = channelLink.data2.trim();
                    }
                }
                channelLink.type = linkObj.getString("type");
                channelLink.parsedMethod = linkObj.getInt("parsedMethod");

                if (linkObj.has("viewMode")) {
                    channelLink.viewMode = linkObj.getInt("viewMode");
                }

                if (linkObj.has("parsedGuide")) {
                    channelLink.parsedGuide = linkObj.getString("parsedGuide");
                }

                if (linkObj.has("debug")) {
                    channelLink.debug = linkObj.getBoolean("debug");
                }

                if (linkObj.has("keepLoading")) {
                    channelLink.keepLoading = linkObj.getBoolean("keepLoading");
                }

                if (linkObj.has("triedCount")) {
                    channelLink.triedCount = linkObj.getInt("triedCount");
                }

                if (linkObj.has("loadImg")) {
                    channelLink.loadImg = linkObj.getBoolean("loadImg");
                }

                if (linkObj.has("referer")) {
                    channelLink.referer = linkObj.getBoolean("referer");
                }

                if (linkObj.has("ignoredResources")) {
                    channelLink.ignoredResources = linkObj.getString("ignoredResources");
                }

                if (linkObj.has("waitingTime")) {
                    channelLink.waitingTime = linkObj.getInt("waitingTime");
                }

                if (linkObj.has("cmd")) {
                    channelLink.cmd = linkObj.getString("cmd");
                }

                // Debug links are dropped only after all their fields are read, so they still need
                // the required keys.
                if (channelLink.debug) continue;

                channel.links.add(channelLink);
            }

            if (channel.links.size() > 0) {
                // Before Lollipop, links are grouped: stream, api and page/7 first, then page/10
                // and page/1, then the rest, including links with a null type. shuffleLinks then
                // regroups them again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<ChannelLink> streamLinks = new ArrayList<ChannelLink>();
                    List<ChannelLink> chromeLinks = new ArrayList<ChannelLink>();
                    List<ChannelLink> webViewLinks = new ArrayList<ChannelLink>();
                    for (ChannelLink channelLink : channel.links) {
                        if (channelLink.type == null) {
                            webViewLinks.add(channelLink);
                            continue;
                        }
                        if ("stream".equals(channelLink.type) || "api".equals(channelLink.type) ||
                                ("page".equals(channelLink.type) && 7 == channelLink.parsedMethod)) {
                            streamLinks.add(channelLink);
                        } else if ("page".equals(channelLink.type) && 10 == channelLink.parsedMethod) {
                            chromeLinks.add(channelLink);
                        } else if ("page".equals(channelLink.type) && 1 == channelLink.parsedMethod) {
                            chromeLinks.add(channelLink);
                        } else {
                            webViewLinks.add(channelLink);
                        }
                    }

                    channel.links.clear();
                    channel.links.addAll(streamLinks);
                    channel.links.addAll(chromeLinks);
                    channel.links.addAll(webViewLinks);

                    if (channel.links.size() > 0)
                        channelList.add(channel);
                } else {
                    channelList.add(channel);
                }

                // Runs after the channel is added to the list and reorders that same links list in
                // place.
                shuffleLinks(channel);
            }
        }

        return channelList;
    }

    /**
     * Reads the encrypted "tvToken" preference written by saveToken. All six keys must be present,
     * or null is returned. Setting cached marks the token as not fetched in this run.
     */
    private static TokenData loadToken() {
        try {
            Application app = App.getInstance();
            SharedPreferences prefs = app.getSharedPreferences("channelPref", Context.MODE_PRIVATE);
            String encData = prefs.getString("tvToken", null);
            if (!TextUtils.isEmpty(encData)) {
                String decData = ConfigUtils.decrypt(encData, ConfigUtils.getKey());
                JSONObject obj = new JSONObject(decData);
                TokenData entry = new TokenData();
                entry.token = obj.getString("c");
                entry.token2 = obj.getString("f");
                entry.key = obj.getString("k");
                entry.vtvUrl = obj.getString("v");
                entry.tonghopUrl = obj.getString("t");
                entry.diaphuongUrl = obj.getString("d");
                entry.cached = true;
                return entry;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * With fromServer true the file text is returned as is; with false it is decrypted with the
     * shared key. A missing file, zero length, empty text or any exception gives null.
     */
    private static String readChannelFile(File channelFile, boolean fromServer) {
        try {
            String localData = null;
            boolean encData;
            if (channelFile.exists() && channelFile.length() > 0) {
                InputStream inputStream = new FileInputStream(channelFile);
                localData = NetworkUtils.readStream(inputStream);
                if (localData != null && localData.length() > 0) {
                    encData = !fromServer;
                    if (encData) {
                        localData = ConfigUtils.decrypt(localData, ConfigUtils.getKey());
                    }
                } else {
                    localData = null;
                }
            }

            return localData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the same six short keys that loadToken reads. The cached flag is not stored because
     * loadToken sets it. Returns false for null input or any failure.
     */
    private static boolean saveToken(TokenData entry) {
        if (entry == null) return false;
        try {
            JSONObject obj = new JSONObject();
            obj.put("c", entry.token);
            obj.put("f", entry.token2);
            obj.put("k", entry.key);
            obj.put("v", entry.vtvUrl);
            obj.put("t", entry.tonghopUrl);
            obj.put("d", entry.diaphuongUrl);

            String encString = ConfigUtils.encrypt(obj.toString(), ConfigUtils.getKey());
            SharedPreferences preferences = App.getInstance().getSharedPreferences("channelPref", Context.MODE_PRIVATE);
            preferences.edit().putString("tvToken", encString).apply();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only entries with both id and url are written. An empty or all-invalid list returns false
     * and leaves the previously saved value in place.
     */
    private static boolean saveFLinks(List<ChannelUrlEntry> urlEntries) {
        if (urlEntries == null || urlEntries.isEmpty()) return false;
        try {
            JSONArray arr = new JSONArray();
            for (ChannelUrlEntry entry : urlEntries) {
                String url = entry.url;
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(entry.id)) continue;
                JSONObject obj = new JSONObject();
                obj.put("id", entry.id);
                obj.put("url", url);
                arr.put(obj);
            }

            if (arr.length() > 0) {
                String encString = ConfigUtils.encrypt(arr.toString(), ConfigUtils.getKey());
                SharedPreferences preferences = App.getInstance().getSharedPreferences("channelPref", Context.MODE_PRIVATE);
                preferences.edit().putString("fLinks", encString).apply();
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The type is compared ignoring case, and data2 must begin with the four-character "fpt_"
     * prefix that applyLinkUrls strips.
     */
    public static boolean isFptPageLink(ChannelLink link) {
        return link != null && "page".equalsIgnoreCase(link.type) &&
                7 == link.parsedMethod && link.data2 != null && link.data2.startsWith("fpt_");
    }

    /**
     * For each matching link, the text after "fpt_" is compared ignoring case with the entry ids,
     * and the first match's url replaces data; data2 "fpt_abc" matches id "ABC". Links without a
     * match keep their data.
     */
    private static void applyLinkUrls(List<TiviChannel> list, List<ChannelUrlEntry> urlEntries) {
        try {
            if (urlEntries == null || urlEntries.size() <= 0 || list == null || list.size() <= 0) {
                return;
            }

            for (TiviChannel channel : list) {
                for (ChannelLink channelLink : channel.links) {
                    if (isFptPageLink(channelLink)) {
                        String channelId = channelLink.data2.substring(4); //strip "fpt_"
                        for (ChannelUrlEntry entry : urlEntries) {
                            if (channelId.equalsIgnoreCase(entry.id)) {
                                channelLink.data = entry.url;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits links into three groups. Stream or api links and page links with parsedMethod 10, 7
     * or 9 come first in random order, then page links with parsedMethod 1, shuffled. All others
     * follow in their parsed order. Type checks here ignore case, unlike the pre-Lollipop
     * grouping.
     */
    private static void shuffleLinks(TiviChannel channel) {
        List<ChannelLink> streamLinks = new ArrayList<ChannelLink>();
        List<ChannelLink> tivinetLinks = new ArrayList<ChannelLink>();
        List<ChannelLink> otherLinks = new ArrayList<ChannelLink>();
        for (ChannelLink channelLink : channel.links) {
            if ("stream".equalsIgnoreCase(channelLink.type) || "api".equalsIgnoreCase(channelLink.type)) {
                streamLinks.add(channelLink);
            } else if ("page".equalsIgnoreCase(channelLink.type)
                    && (10 == channelLink.parsedMethod || 7 == channelLink.parsedMethod || 9 == channelLink.parsedMethod)) {
                streamLinks.add(channelLink);
            } else if ("page".equalsIgnoreCase(channelLink.type) && 1 == channelLink.parsedMethod) {
                tivinetLinks.add(channelLink);
            } else {
                otherLinks.add(channelLink);
            }
        }

        Collections.shuffle(streamLinks);
        Collections.shuffle(tivinetLinks);

        channel.links.clear();
        channel.links.addAll(streamLinks);
        channel.links.addAll(tivinetLinks);
        channel.links.addAll(otherLinks);
    }

}
