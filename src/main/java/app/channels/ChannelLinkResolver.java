/*
 * Runs the resolve in the background and reports on the main thread. Order of calls:
 * onResolveStarted before the work, then onHtmlResolved and onLinkError if either was set, then
 * onUrlListResolved every time the listener is still there. doInBackground first turns parsedGuide
 * into a header map, then fetches each address in turn and sorts its answer into the list. Only
 * the last page body and the last error message are kept, in fields the worker writes and
 * onPostExecute reads.
 */
package app.channels;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.brinotra.tvonline.model.ChannelLink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.network.NetworkUtils;

/**
 * Resolves a link whose data is one or more ';'-separated addresses (a page link of parsedMethod 7,
 * or the resources a stream-source page matched). Each address is fetched with the link's
 * parsedGuide as "Name:value;..." request headers: a playlist answer means the address is the
 * stream, an answer starting with "http" is the stream's address, anything else is a page.
 */
public class ChannelLinkResolver extends AsyncTask<ChannelLink, Void, List<String>> {
    private final WeakReference<ResolveListener> listener;
    private String html;
    private String error;

    public ChannelLinkResolver(ResolveListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected void onPreExecute() {
        ResolveListener resolveListener = listener.get();
        if (resolveListener != null) {
            resolveListener.onResolveStarted();
        }
    }

    @Override
    protected List<String> doInBackground(ChannelLink... params) {
        ChannelLink link = params[0];
        HashMap<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(link.parsedGuide)) {
            // An entry "Referer: x" gives header Referer with value x; the split is at the first
            // ':', so values may hold more colons. Entries with no ':' or with it first (an empty
            // name) are skipped, and a later duplicate name overwrites an earlier one.
            for (String part : link.parsedGuide.split(";")) {
                int index = part.indexOf(':');
                if (index > 0) {
                    headers.put(part.substring(0, index).trim(), part.substring(index + 1).trim());
                }
            }
        }
        List<String> urls = new ArrayList<>();
        // With no addresses the empty list is still reported through onUrlListResolved.
        if (TextUtils.isEmpty(link.data)) {
            return urls;
        }
        for (String item : link.data.split(";")) {
            String url = item.trim();
            try {
                String text = NetworkUtils.fetchText(url, headers);
                text = text == null ? "" : text.trim();
                if (text.startsWith("#EXTM3U")) {
                    urls.add(url);
                } else if (text.startsWith("http")) {
                    // Only the first whitespace-separated token is kept, so an answer made of an
                    // address followed by more text yields just the address.
                    urls.add(text.split("\\s")[0]);
                } else if (text.length() > 0) {
                    // Each page answer replaces the previous one, so with several page answers
                    // only the last reaches onHtmlResolved.
                    html = text;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
            }
        }
        return urls;
    }

    @Override
    protected void onPostExecute(List<String> urls) {
        ResolveListener resolveListener = listener.get();
        if (resolveListener == null) {
            return;
        }
        if (html != null) {
            resolveListener.onHtmlResolved(html);
        }
        if (error != null) {
            resolveListener.onLinkError(error);
        }
        resolveListener.onUrlListResolved(urls);
    }

    public interface ResolveListener {
        void onResolveStarted();

        /** The stream addresses found, in order; empty when none. */
        void onUrlListResolved(List<String> urls);

        /** A fetched address answered a page instead of a stream. */
        void onHtmlResolved(String html);

        void onLinkError(String errorMsg);
    }
}
