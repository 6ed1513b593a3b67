/*
 * Collects channel entries from up to three lists named by the token, fetching each with the token
 * as the Authorization header. Lists are read in the order vtv, tonghop, diaphuong and their
 * entries are appended, so duplicates across lists are kept.
 */
package app.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.ChannelUrlEntry;
import app.data.TokenData;

/** Fetches the channel URLs the token opens: each of its lists is a JSON array of {id, url}. */
public class LinkFetcher {
    public static List<ChannelUrlEntry> fetchLinks(TokenData token) {
        List<ChannelUrlEntry> entries = new ArrayList<ChannelUrlEntry>();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", token.token);
        for (String url : new String[]{token.vtvUrl, token.tonghopUrl, token.diaphuongUrl}) {
            // Null or empty list addresses are skipped.
            if (TextUtils.isEmpty(url)) continue;
            try {
                JSONArray arr = new JSONArray(NetworkUtils.fetchText(url, headers));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    ChannelUrlEntry entry = new ChannelUrlEntry();
                    // optString returns an empty string for a missing key, so an entry never holds
                    // null.
                    entry.id = obj.optString("id");
                    entry.url = obj.optString("url");
                    entries.add(entry);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entries;
    }
}
