/*
 * Turns a schedule JSON, or the address that serves one, into a ProgramSchedule through
 * NetworkUtils. It also builds the API request for one item of an api link. The API base comes
 * from the app resources through App's context.
 */
package app.network;

import android.net.Uri;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;

import app.schedule.ProgramSchedule;

/** Schedules given inline or by address, and the API that answers the stream of an api link. */
public class LinkDecoder {

    /** A schedule JSON, parsed as NetworkUtils parses the served ones. */
    public static ProgramSchedule decodeSchedule(String json) throws Exception {
        return NetworkUtils.parseSchedule(json);
    }

    /** The schedule served at the programme address. */
    public static ProgramSchedule decode(String programUrl) throws Exception {
        // Fetch and parse errors both reach the caller.
        return decodeSchedule(NetworkUtils.fetchUrl(programUrl));
    }

    public static String getApiUrl() {
        return App.getContext().getString(R.string.api_url);
    }

    /** Asks the API for the stream of one item of an api link; the answer is the stream URL. */
    public static String requestLink(String item, String apiUrl, String ver, String platform,
                                     String deviceId, String deviceName) throws Exception {
        // Each value is encoded by Uri.Builder and added as a query parameter after any query the
        // API address already has.
        String url = Uri.parse(apiUrl).buildUpon()
                .appendQueryParameter("item", item)
                .appendQueryParameter("ver", ver)
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("deviceId", deviceId)
                .appendQueryParameter("deviceName", deviceName)
                .build().toString();
        return NetworkUtils.fetchWithHeaders(url, null);
    }
}
