/*
 * Fetches text, JSON and files over HTTP and turns the responses into the app's model objects:
 * channel groups, tokens, metadata, schedules, stream links and host header configs. Text requests
 * go through fetchText, which tries OkHttp with 15-second timeouts and, on any throwable, retries
 * with HttpURLConnection at 20 seconds, so a caller sees an IOException only from that second
 * attempt. fetchUrl, fetchWithBase and the schedule and link fetchers all send their requests
 * through that path. The parsers read fields with org.json; some turn errors into null or partial
 * results and others throw to the caller. The remaining helpers classify URLs, open store pages,
 * and read values from the App singleton, string resources and the scriptPref preferences.
 */
package app.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.model.ChannelMetadata;
import com.brinotra.tvonline.model.NameValue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import util.Constants;
import app.util.Logger;
import app.schedule.ProgramInfo;
import app.schedule.ProgramSchedule;
import app.model.BannerItem;
import links.ChannelConfig;
import links.StreamLink;
import app.data.TokenData;

public class NetworkUtils {
    /**
     * Log tag used by fetchWithHeaders and the getters that read values from App.
     */
    private static final String TAG = "p";

    /**
     * Returns true as soon as any network the ConnectivityManager lists is in the CONNECTED state.
     * A missing service, a null array or any throwable from the lookup all give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
                if (networkInfos != null) {
                    for (int i = 0; i < networkInfos.length; i++) {
                        if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        return false;
    }

    /**
     * Sends no extra headers; the declared Exception only ever passes through the IOException
     * thrown by fetchText.
     */
    public static String fetchUrl(String url) throws Exception {
        return fetchText(url, null);
    }

    // Tries the HTTP client first and falls back to HttpURLConnection on any failure.
    public static String fetchText(String url, Map<String, String> requestProperties) throws IOException {
        // A new client is built on every call, so no connection pool or cache is shared between
        // requests. retryOnConnectionFailure lets OkHttp retry a failed connection itself before
        // anything reaches the catch below.
        try {
            OkHttpClient okhttpClient = (new OkHttpClient.Builder())
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            if (requestProperties != null) {
                for (String key : requestProperties.keySet()) {
                    String value = requestProperties.get(key);
                    // OkHttp's addHeader does not accept a null value, so those entries are
                    // skipped here. If it threw instead, the whole request would fall through to
                    // the HttpURLConnection path.
                    if (value != null) {
                        reqBuilder.addHeader(key, value);
                    }
                }
            }

            Request req = reqBuilder.build();
            
            // The status code is not checked on this path: a 404 or 500 that has a body returns
            // that body as text, and only an exception reaches the fallback. try-with-resources
            // closes the response after string() has read the body fully.
            try (Response resp = okhttpClient.newCall(req).execute()) {
                if (resp.body() != null) {
                    return resp.body().string();
                } else {
                    return null;
                }
            }

        } catch (Throwable error) {
            error.printStackTrace();
            // Any throwable from building or executing the request, such as a malformed URL or a
            // timeout, leads to a second attempt with the same URL and headers. The IOException
            // from that attempt is what the caller receives.
            return fetchTextWithConnection(url, requestProperties);
        }
    }

    /**
     * Fallback transport with 20-second timeouts that, unlike the OkHttp path, checks the status.
     * A non-2xx status becomes an IOException whose message is the error body, when there is one,
     * plus the code. For example, a 403 with the body "denied" gives "denied, response code=403".
     */
    private static String fetchTextWithConnection(String url, Map<String, String> requestProperties) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
        if (requestProperties != null) {
            for (String key : requestProperties.keySet()) {
                // Null values are passed to setRequestProperty as they are, unlike the OkHttp
                // path, which skips them.
                conn.setRequestProperty(key, requestProperties.get(key));
            }
        }

        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.connect();
        int statusCode = conn.getResponseCode();
        if (!isSuccessCode(statusCode)) {
            String errorMessage = "Unknown, response code=" + statusCode;
            InputStream errorInput = conn.getErrorStream();
            if (errorInput != null) {
                errorMessage = readStream(errorInput) + ", response code=" + statusCode;
                Logger.error("NetworkUtils", "errorMsg=" + errorMessage);
            }

            throw new IOException(errorMessage);
        } else {
            return readStream(new BufferedInputStream(conn.getInputStream()));
        }
    }

    /**
     * Accepts 200 through 299 inclusive, so any 3xx that HttpURLConnection did not follow on its
     * own counts as a failure.
     */
    public static boolean isSuccessCode(int code) {
        return code >= 200 && code < 300;
    }

    /**
     * Reads line by line and appends the lines with no separator, so line breaks are dropped:
     * "a\nb" becomes "ab". The reader uses the platform default charset. The stream is closed in
     * finally even when reading throws.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 2048);

        String line;
        try {
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            inputStream.close();
        }
        return builder.toString();
    }

    /**
     * Fetches from the URL that UrlBuilder builds with its key; the result is never null.
     */
    public static List<BannerItem> fetchChannels() {
        return fetchChannels(UrlBuilder.buildUrl("", UrlBuilder.getKey()));
    }

    // A failed fetch or a missing key ends the parse; the groups read before it are kept.
    public static List<BannerItem> fetchChannels(String url) {
        List<BannerItem> items = new ArrayList<>();

        try {
            String json = fetchUrl(url);
            // A null body from the OkHttp path makes parsing fail. The catch below turns that into
            // an empty list.
            JSONArray array = new JSONArray(json);
            int length = array.length();

            for(int i = 0; i < length; ++i) {
                JSONObject itemObj = array.getJSONObject(i);
                BannerItem item = new BannerItem();
                // getString also accepts numbers and booleans and returns them in string form, so
                // a numeric id in the JSON is still read.
                item.id = itemObj.getString("id");
                item.name = itemObj.getString("name");
                item.vtId = itemObj.getString("vtId");
                item.hpId = itemObj.getString("hpId");
                items.add(item);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        return items;
    }

    /**
     * Builds the same URL as downloadDefaultFile and saves the response to filePath. It returns
     * the path unchanged so the caller can use it directly.
     */
    public static String downloadToCache(String filePath) throws Exception {
        String url = UrlBuilder.buildUrl("", UrlBuilder.getKey());
        downloadFile(url, filePath);
        return filePath;
    }

    public static String downloadDefaultFile(String filePath) throws Exception {
        String url = UrlBuilder.buildUrl("", UrlBuilder.getKey());
        downloadFile(url, filePath);
        return filePath;
    }

    /**
     * Copies the response body to filePath in 2048-byte chunks and overwrites any existing file.
     * For HTTP URLs, getInputStream throws on error statuses before the file is created.
     */
    public static String downloadFile(String url, String filePath) throws Exception {
        URL urlObj = new URL(url);
        URLConnection connection = urlObj.openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.connect();
        InputStream input = connection.getInputStream();
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        // getParentFile returns null for a bare file name, so filePath must include a directory.
        if(!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // The try-with-resources header reuses the existing input variable and closes both the
        // network stream and the file, even when a read or write fails.
        try (input; FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[2048];

            int read;
            while((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            output.flush();
        }
        return filePath;
    }

    /**
     * path is appended to the base URL with no separator added, as in fetchWebAuthen's
     * "webAuthen".
     */
    public static String fetchWithBase(String path) throws Exception {
        String baseUrl = UrlBuilder.buildUrl("", UrlBuilder.getKey());
        return fetchUrl(baseUrl + path);
    }

    /**
     * A token URL stored in App takes priority; the UrlBuilder URL is used only when that one is
     * null or empty. Only the first array element is read, and an empty array returns null. A
     * failed fetch, bad JSON or a missing key throws to the caller.
     */
    public static TokenData fetchTokens() throws Exception {
        String storedUrl = App.getInstance().getTokenUrl();
        String url = TextUtils.isEmpty(storedUrl)?UrlBuilder.buildUrl("", UrlBuilder.getKey()):storedUrl;
        String json = fetchUrl(url);
        JSONArray array = new JSONArray(json);
        if(array.length() > 0) {
            JSONObject tokenObj = array.getJSONObject(0);
            TokenData tokenData = new TokenData();
            // The keys are case-sensitive, and all six must be present or getString throws.
            tokenData.token = tokenObj.getString("Token");
            tokenData.token2 = tokenObj.getString("Token2");
            tokenData.key = tokenObj.getString("Key");
            tokenData.vtvUrl = tokenObj.getString("vtvUrl");
            tokenData.tonghopUrl = tokenObj.getString("tonghopUrl");
            tokenData.diaphuongUrl = tokenObj.getString("diaphuongUrl");
            return tokenData;
        } else {
            return null;
        }
    }

    /**
     * A plain GET through HttpURLConnection only, with no OkHttp attempt. The body is expected to
     * hold a URL and is tidied by cleanUrl before it is returned. The connection is disconnected
     * in finally on both success and failure.
     */
    public static String fetchWithHeaders(String url, HashMap<String, String> headers) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
        if(headers != null) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                conn.addRequestProperty(name, value);
            }
        }

        try {
            conn.setDoInput(true);
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("GET");
            // getResponseCode connects implicitly, so no explicit connect call is needed after the
            // timeouts are set.
            int statusCode = conn.getResponseCode();
            if(!isSuccessCode(statusCode)) {
                String errorMessage = "Unknown, response code=" + statusCode;
                InputStream errorInput = conn.getErrorStream();
                if(errorInput != null) {
                    String errorBody = readStream(errorInput);
                    errorMessage = errorBody + ", response code=" + statusCode;
                    Logger.error(TAG, "uploadFile, errorMsg=" + errorMessage);
                }

                throw new IOException(errorMessage);
            } else {
                InputStream input = conn.getInputStream();
                BufferedInputStream bufferedInput = new BufferedInputStream(input);
                String body = readStream(bufferedInput);
                return cleanUrl(body);
            }
        } finally {
            conn.disconnect();
        }
    }

    // Drops anything before the first "http" and strips trailing byte order marks.
    private static String cleanUrl(String url) {
        if(url != null) {
            url = url.trim();
            // When the text contains no "http", the whole trimmed string is kept.
            int index = url.indexOf("http");
            if(index >= 0) {
                url = url.substring(index);
            }

            index = -1;

            // Walks backward while the characters are byte order marks. index ends at the earliest
            // mark in that trailing run, or stays -1 when the last character is not one.
            for(int i = url.length() - 1; i >= 0; --i) {
                char ch = url.charAt(i);
                if(ch != '\ufeff') {
                    break;
                }

                index = i;
            }

            if(index > -1) {
                url = url.substring(0, index);
            }
        }

        return url;
    }

    /**
     * The match is case-sensitive and on the very end of the string, so "a.PNG" and "a.png?x=1"
     * both give false.
     */
    public static boolean isImageUrl(String url) {
        return url != null && (url.endsWith(".ico") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif") || url.endsWith(".bmp") || url.endsWith(".tiff") || url.endsWith(".tif"));
    }

    /**
     * Tries the store app's own URI scheme first and falls back to a web URI when no activity
     * handles it. When googlePlay is false, the fallback URI is the bare package name. Only
     * ActivityNotFoundException is caught; any other failure from startActivity propagates.
     */
    public static void openStoreLink(Context context, String packageName, boolean googlePlay) {
        try {
            String storeUri = (googlePlay?"market://details?id=":"amzn://apps/android?p=") + packageName;
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(storeUri));
            context.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            try {
                String webUri = (googlePlay?"http://play.google.com/store/apps/details?id=":"") + packageName;
                Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse(webUri));
                context.startActivity(webIntent);
            } catch (ActivityNotFoundException webError) {
                webError.printStackTrace();
            }
        }
    }

    /**
     * Uses the metadata URL stored in App, or else one built from Constants.METADATA_URL. It
     * returns null when both are empty, when the fetch or anything else throws, or when parsing
     * yields null.
     */
    public static ChannelMetadata getChannelMetadata() {
        ChannelMetadata metadata = null;

        try {
            String metadataUrl = App.getInstance().getMetadataUrl();
            if(TextUtils.isEmpty(metadataUrl)) {
                metadataUrl = UrlBuilder.buildUrl(Constants.METADATA_URL, UrlBuilder.getKey());
            }

            if(!TextUtils.isEmpty(metadataUrl)) {
                String channelJson = fetchUrl(metadataUrl);
                metadata = parseChannelMetadata(channelJson);
            }
        } catch (Throwable error) {
            error.printStackTrace();
            return null;
        }

        return metadata;
    }

    /**
     * Returns null for null or empty input, for JSON without "channelUpdatedTime", and on any
     * parse error. Every other key is optional and keeps ChannelMetadata's default when absent. A
     * key that is present but of the wrong type, such as "forceUpdate":"yes", throws and discards
     * the whole result.
     */
    public static ChannelMetadata parseChannelMetadata(String json) {
        try {
            if (json != null && json.length() > 0) {
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj.has("channelUpdatedTime")) {
                    ChannelMetadata data = new ChannelMetadata();
                    data.channelUpdatedTime = jsonObj.getString("channelUpdatedTime");
                    if (jsonObj.has("appVersionCode")) {
                        data.appVersionCode = jsonObj.getInt("appVersionCode");
                    }

                    if (jsonObj.has("appVersionName")) {
                        data.appVersionName = jsonObj.getString("appVersionName");
                    }

                    if (jsonObj.has("forceUpdate")) {
                        data.forceUpdate = jsonObj.getBoolean("forceUpdate");
                    }

                    if (jsonObj.has("userAgent")) {
                        data.userAgent = jsonObj.getString("userAgent");
                    }

                    if (jsonObj.has("message")) {
                        data.message = jsonObj.getString("message");
                    }

                    if (jsonObj.has("showMsg")) {
                        data.showMsg = jsonObj.getBoolean("showMsg");
                    }

                    if (jsonObj.has("showSoccerMatches")) {
                        data.showSoccerMatches = jsonObj.getBoolean("showSoccerMatches");
                    }

                    if (jsonObj.has("disableWatchingFootball")) {
                        data.disableWatchingFootball = jsonObj.getBoolean("disableWatchingFootball");
                    }

                    if (jsonObj.has("useNewApp")) {
                        data.useNewApp = jsonObj.getBoolean("useNewApp");
                    }

                    if (jsonObj.has("newPackageName")) {
                        data.newPackageName = jsonObj.getString("newPackageName");
                    }

                    if (jsonObj.has("disableOtherAds")) {
                        data.disableOtherAds = jsonObj.getBoolean("disableOtherAds");
                    }

                    if (jsonObj.has("homeAdType")) {
                        data.homeAdType = jsonObj.getInt("homeAdType");
                    }

                    if (jsonObj.has("review")) {
                        data.review = jsonObj.getBoolean("review");
                    }

                    if (jsonObj.has("channelUrl")) {
                        data.channelUrl = jsonObj.getString("channelUrl");
                    }

                    if (jsonObj.has("soccerUrl")) {
                        data.soccerUrl = jsonObj.getString("soccerUrl");
                    }

                    JSONArray array;
                    int length;
                    if (jsonObj.has("facebookAdIds")) {
                        array = jsonObj.getJSONArray("facebookAdIds");
                        length = array.length();
                        // An empty facebookAdIds array leaves the field at its default rather than
                        // setting a zero-length array.
                        if (length > 0) {
                            data.facebookAdIds = new String[length];

                            for(int i = 0; i < length; ++i) {
                                data.facebookAdIds[i] = array.getString(i);
                            }
                        }
                    }

                    if (jsonObj.has("tokenUrls")) {
                        array = jsonObj.getJSONArray("tokenUrls");
                        length = array.length();

                        // Appends to the tokenUrls list that ChannelMetadata already holds. Each
                        // entry needs both "name" and "value", or the whole parse returns null.
                        for(int i = 0; i < length; ++i) {
                            JSONObject tokenUrlObj = array.getJSONObject(i);
                            NameValue tokenUrl = new NameValue(tokenUrlObj.getString("name"), tokenUrlObj.getString("value"));
                            data.tokenUrls.add(tokenUrl);
                        }
                    }

                    if (jsonObj.has("showBannerAd")) {
                        data.showBannerAd = jsonObj.getBoolean("showBannerAd");
                    }

                    if (jsonObj.has("showBannerAdInScheduleScreen")) {
                        data.showBannerAdInScheduleScreen = jsonObj.getBoolean("showBannerAdInScheduleScreen");
                    }

                    if (jsonObj.has("facebookAdPeriod")) {
                        data.facebookAdPeriod = jsonObj.getInt("facebookAdPeriod");
                    }

                    // The raw JSON is stored only when parsing succeeds, alongside the fields read
                    // from it.
                    data.setRawJson(json);
                    return data;
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        return null;
    }

    /**
     * Returns App's stored value unchanged. The log line records only that the call ran, not the
     * value; the cached-value getters below follow the same pattern.
     */
    public static String getStoredToken() {
        String base64Token = App.getInstance().getStoredToken();
        Logger.debug(TAG, "s=ok");
        return base64Token;
    }

    public static String getCachedPrimaryValue() {
        String value = App.getInstance().getCachedPrimaryValue();
        Logger.debug(TAG, "s=ok");
        return value;
    }

    public static String getCachedSecondaryValue() {
        String value = App.getInstance().getCachedSecondaryValue();
        Logger.debug(TAG, "s=ok");
        return value;
    }

    public static String getCachedTertiaryValue() {
        String value = App.getInstance().getCachedTertiaryValue();
        Logger.debug(TAG, "s=ok");
        return value;
    }

    public static String getCachedQuaternaryValue() {
        String value = App.getInstance().getCachedQuaternaryValue();
        Logger.debug(TAG, "s=ok");
        return value;
    }

    public static String getDeviceVersion() {
        Logger.debug(TAG, "dvs");
        return "";
    }

    public static String getDeviceFirmware() {
        Logger.debug(TAG, "dfs");
        return "";
    }

    public static String getPackageSource() {
        Logger.debug(TAG, "pas");
        return "";
    }

    public static String getPlatformVersion() {
        Logger.debug(TAG, "pvs");
        return "";
    }

    public static String getDeviceFlags() {
        Logger.debug(TAG, "dfs");
        return "";
    }

    public static String getDefaultValue() {
        Logger.debug(TAG, "dfs");
        return Constants.METADATA_URL + "";
    }

    public static String getFirstPlaceholder() {
        Logger.debug(TAG, "dfs");
        return "";
    }

    public static String getSecondPlaceholder() {
        Logger.debug(TAG, "dfs");
        return "";
    }

    public static String getThirdPlaceholder() {
        Logger.debug(TAG, "dfs");
        return "";
    }

    public static String getFourthPlaceholder() {
        Logger.debug(TAG, "dfs");
        return "";
    }

    public static String getFifthPlaceholder() {
        Logger.debug(TAG, "pas");
        return "";
    }

    public static String getSixthPlaceholder() {
        Logger.debug(TAG, "dfs");
        return "";
    }

    public static String getSeventhPlaceholder() {
        Logger.debug(TAG, "dfs");
        return "";
    }

    /**
     * "date", "vtId" and "programs" are required. vtId and each program's "datetime" are not
     * stored, but getString still throws when either is missing, so they must be present. Any
     * JSONException propagates to the caller.
     */
    static ProgramSchedule parseSchedule(String scheduleJson) throws JSONException {
        JSONObject scheduleObj = new JSONObject(scheduleJson);
        ProgramSchedule schedule = new ProgramSchedule();
        schedule.date = scheduleObj.getString("date");
        scheduleObj.getString("vtId");
        if(scheduleObj.has("channelName")) {
            scheduleObj.getString("channelName");
        }

        if(scheduleObj.has("channelId")) {
            scheduleObj.getString("channelId");
        }

        JSONArray pgArr = scheduleObj.getJSONArray("programs");
        int pgCount = pgArr.length();

        for(int i = 0; i < pgCount; ++i) {
            JSONObject pgObj = pgArr.getJSONObject(i);
            ProgramInfo pgInfo = new ProgramInfo();
            pgInfo.programName = pgObj.getString("programName");
            pgInfo.startTime = pgObj.getString("startTime");
            pgInfo.endTime = pgObj.getString("endTime");
            pgObj.getString("datetime");
            // prepare runs only after programName, startTime and endTime are assigned, and before
            // the entry is added to the schedule.
            pgInfo.prepare();
            schedule.programs.add(pgInfo);
        }

        return schedule;
    }

    /**
     * The schedule URL is the base URL followed by the channel id and "_schedule.json"; for
     * channel "12" the name part is "12_schedule.json". Any failure is logged and returns null.
     */
    public static ProgramSchedule loadSchedule(String channelId) {
        try {
            String baseUrl = UrlBuilder.buildUrl("", UrlBuilder.getKey());
            String scheduleUrl = baseUrl + channelId + "_schedule.json";
            String scheduleJson = fetchUrl(scheduleUrl);
            return parseSchedule(scheduleJson);
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    // The URL template takes the channel id, a timestamp and a signature over path, id and timestamp.
    public static ProgramSchedule fetchSchedule(String channelId) throws Exception {
        // The template is parsed as a URL before formatting, so path excludes any query string.
        // The timestamp is in milliseconds. For example, path "/x", channel "7" and ts 1000 sign
        // the string "/x71000". String.format then fills the template's placeholders with the id,
        // the ts text and the signature, in that order. Failures propagate, unlike loadSchedule.
        String urlTemplate = UrlBuilder.buildUrl("", UrlBuilder.getKey());
        URL urlObj = new URL(urlTemplate);
        String path = urlObj.getPath();
        long ts = System.currentTimeMillis();
        String signature = UrlBuilder.sign(path + channelId + ts, "");
        String fullUrl = String.format(urlTemplate, channelId, ts + "", signature);
        String scheduleJson = fetchText(fullUrl, null);
        return parseSchedule(scheduleJson);
    }

    /**
     * Signs and formats the URL exactly as fetchSchedule does. An empty JSON array returns null
     * rather than a zero-length array.
     */
    public static StreamLink[] fetchLinks(String channelId) throws Exception {
        String urlTemplate = UrlBuilder.buildUrl("", UrlBuilder.getKey());
        URL urlObj = new URL(urlTemplate);
        String path = urlObj.getPath();
        long ts = System.currentTimeMillis();
        String signature = UrlBuilder.sign(path + channelId + ts, "");
        String fullUrl = String.format(urlTemplate, channelId, ts + "", signature);
        String json = fetchText(fullUrl, null);
        JSONArray array = new JSONArray(json);
        int length = array.length();
        StreamLink[] links = null;
        if(length > 0) {
            links = new StreamLink[length];

            for(int i = 0; i < length; ++i) {
                JSONObject linkObj = array.getJSONObject(i);
                StreamLink link = new StreamLink();
                // "id" and "name" are not stored, but reading them makes both keys required; a
                // missing one throws to the caller.
                linkObj.getString("id");
                linkObj.getString("name");
                link.link = linkObj.getString("link");
                link.originalUrl = linkObj.getString("originalUrl");
                // prepare runs after link and originalUrl are set, before the link is placed in
                // the array.
                link.prepare();
                links[i] = link;
            }
        }

        return links;
    }

    /**
     * Returns the fetched text, or null when anything throws.
     */
    public static String fetchRawConfig() {
        try {
            String url = UrlBuilder.buildUrl("", UrlBuilder.getKey());
            return fetchUrl(url);
        } catch (Throwable error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Each entry needs "host". Header lists are created only for a non-empty webHeader or
     * streamHeader array, so an entry without one keeps ChannelConfig's default for that field. An
     * empty array, malformed JSON or any missing name or value returns null, and nothing already
     * parsed is kept.
     */
    public static ChannelConfig[] parseHostConfigs(String json) {
        try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            if(length > 0) {
                ChannelConfig[] configs = new ChannelConfig[length];

                for(int i = 0; i < length; ++i) {
                    JSONObject configObj = array.getJSONObject(i);
                    configs[i] = new ChannelConfig();
                    configs[i].host = configObj.getString("host");
                    if(configObj.has("webHeader")) {
                        JSONArray webHeaderArr = configObj.getJSONArray("webHeader");
                        int webHeaderCount = webHeaderArr.length();
                        if(webHeaderCount > 0) {
                            configs[i].webHeaders = new ArrayList<>();

                            for(int j = 0; j < webHeaderCount; ++j) {
                                JSONObject headerObj = webHeaderArr.getJSONObject(j);
                                NameValue header = new NameValue();
                                header.name = headerObj.getString("name");
                                header.value = headerObj.getString("value");
                                configs[i].webHeaders.add(header);
                            }
                        }
                    }

                    if(configObj.has("streamHeader")) {
                        JSONArray streamHeaderArr = configObj.getJSONArray("streamHeader");
                        int streamHeaderCount = streamHeaderArr.length();
                        if(streamHeaderCount > 0) {
                            configs[i].streamHeaders = new ArrayList<>();

                            for(int j = 0; j < streamHeaderCount; ++j) {
                                JSONObject headerObj = streamHeaderArr.getJSONObject(j);
                                NameValue header = new NameValue();
                                header.name = headerObj.getString("name");
                                header.value = headerObj.getString("value");
                                configs[i].streamHeaders.add(header);
                            }
                        }
                    }
                }

                return configs;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        return null;
    }

    public static boolean isManifestUrl(String url) {
        try {
            // Only strings that start with "http" and parse as a URL are checked further. A
            // MalformedURLException gives false.
            if(url != null && url.length() > 0 && url.startsWith("http")) {
                URL urlObj = new URL(url);
                String path = urlObj.getPath();
                if(path != null) {
                    return path.endsWith("") || path.endsWith("");
                }
            }
        } catch (MalformedURLException error) {
            error.printStackTrace();
        }

        return false;
    }

    public static boolean isPlaylistUrl(String url) {
        return url != null && (url.endsWith(".ts") || url.endsWith("") || url.endsWith(""));
    }

    /**
     * A case-sensitive suffix test, so a segment URL that ends in a query string gives false.
     */
    public static boolean isTsSegment(String url) {
        return url != null && url.endsWith(".ts");
    }

    /**
     * Returns null instead of throwing when the fetch fails.
     */
    public static String fetchWebAuthen() {
        try {
            return fetchWithBase("webAuthen");
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    // The built-in page scripts are the ones the server handed out, cached encrypted in scriptPref
    // under their names and decrypted as ViewActivity decrypts a link script; they are empty before
    // one was cached or when one does not decrypt.
    private static String getCachedScript(String name) {
        SharedPreferences scriptPrefs = App.getInstance().getSharedPreferences("scriptPref", Context.MODE_PRIVATE);
        String script = scriptPrefs.getString(name, "");
        // A missing or empty entry is returned without decrypting, so callers get an empty string
        // rather than a decrypt error.
        if (TextUtils.isEmpty(script)) {
            return script;
        }
        try {
            // The key is read from ConfigUtils on every call. Any decrypt failure is logged and
            // returns an empty string.
            return ConfigUtils.decrypt(script, ConfigUtils.getKey());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getType3Script() {
        return getCachedScript("type3");
    }

    public static String getType4Script() {
        return getCachedScript("type4");
    }

    public static String getType5Script() {
        return getCachedScript("type5");
    }

    public static String getType6Script() {
        return getCachedScript("type6");
    }

    public static String getType11Script() {
        return getCachedScript("type11");
    }

    /**
     * Reads the "k" entry through the same cache and decrypt path as the type scripts.
     */
    public static String getCachedK() {
        return getCachedScript("k");
    }

    // Ad and tracking requests that a page sends once its video plays.
    public static boolean isAdBlockTrigger(String path) {
        // This is a case-sensitive substring match anywhere in the path: "/video/ads/x" and
        // "/pre-vast.xml" both match.
        return path != null && (path.contains("/ads/") || path.contains("vast"));
    }

    // The app's own content server is never blocked.
    public static boolean isWhitelisted(String url) {
        // A URL counts only when it begins with the exact base_url resource string, so a different
        // scheme or letter case does not match.
        return url != null && url.startsWith(App.getContext().getString(R.string.base_url));
    }

    /**
     * These getters return string resources through the App context, so App must already be
     * initialised when they are called.
     */
    public static String getDefaultChannelUrl() {
        return App.getContext().getString(R.string.channel_url);
    }

    public static String getDefaultChannelFullUrl() {
        return App.getContext().getString(R.string.channel_full_url);
    }

    public static String getDefaultBannerUrl() {
        return App.getContext().getString(R.string.banner_url);
    }

    public static String getDefaultBannerFullUrl() {
        return App.getContext().getString(R.string.banner_full_url);
    }

    public static String getDefaultScheduleUrl() {
        return App.getContext().getString(R.string.schedule_url);
    }

    public static String getDefaultScheduleFullUrl() {
        return App.getContext().getString(R.string.schedule_full_url);
    }

    public static String getDefaultFootballNewsUrl() {
        return App.getContext().getString(R.string.football_news_url);
    }

    public static String getDefaultFootballNewsFullUrl() {
        return App.getContext().getString(R.string.football_news_full_url);
    }

    public static String getDefaultFootballOddsFullUrl() {
        return App.getContext().getString(R.string.football_odds_full_url);
    }

    public static String getDefaultVideoFullUrl() {
        return App.getContext().getString(R.string.video_full_url);
    }

    public static String getDefaultFootballBranchUrl() {
        return App.getContext().getString(R.string.football_branch_url);
    }

    public static String getDefaultFootballNodeUrl() {
        return App.getContext().getString(R.string.football_node_url);
    }

    public static String getDefaultFacebookAppId() {
        return App.getContext().getString(R.string.facebook_app_id);
    }
}
