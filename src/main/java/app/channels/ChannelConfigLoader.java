/*
 * Runs one background load of the per-host configs, then calls the listener back on the main
 * thread with the page and extra it was built with. The configs go into a static array shared by
 * every instance, which getConfig searches by host. A failed load leaves the previous array in
 * place. The listener is held weakly, so a screen that is gone is neither called nor kept alive.
 */
package app.channels;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import app.network.NetworkUtils;
import links.ChannelConfig;

/**
 * Loads the host configs (the headers each host wants) and keeps them for getConfig, then hands
 * the link's page and its extra back to the listener (parsedMethod 10).
 */
public class ChannelConfigLoader extends AsyncTask<Void, Void, Void> {
    /**
     * Shared by all loaders and read by getConfig; it is only ever replaced whole, so a reader
     * sees either the old array or the new one.
     */
    private static ChannelConfig[] configs;

    private final String data;
    private final String extra;
    private final WeakReference<ConfigListener> listener;

    /** The context is the screen's; the configs it loads are kept for the whole app. */
    public ChannelConfigLoader(Context context, String data, String extra, ConfigListener listener) {
        this.data = data;
        this.extra = extra;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected Void doInBackground(Void... params) {
        ChannelConfig[] loaded = NetworkUtils.parseHostConfigs(NetworkUtils.fetchRawConfig());
        // A null result keeps the configs of an earlier load, so getConfig still answers after a
        // failed fetch.
        if (loaded != null) {
            configs = loaded;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ConfigListener configListener = listener.get();
        if (configListener != null) {
            // Called whether or not the load succeeded; data and extra pass through unchanged.
            configListener.onUrlPairResolved(data, extra);
        }
    }

    /** The config of the URL's host, or null when none was loaded for it. */
    public static ChannelConfig getConfig(String url) {
        // Copied to a local so the loop works on one array even if a load replaces it meanwhile;
        // surrounding spaces are trimmed before parsing.
        ChannelConfig[] loaded = configs;
        String host = url == null ? null : Uri.parse(url.trim()).getHost();
        if (loaded == null || host == null) {
            return null;
        }
        for (ChannelConfig config : loaded) {
            // Hosts match ignoring case, and a config whose host is null never matches.
            if (host.equalsIgnoreCase(config.host)) {
                return config;
            }
        }
        return null;
    }

    public interface ConfigListener {
        /** The page to play once the configs are kept, and the script (the link's extra) for it. */
        void onUrlPairResolved(String webUrl, String javascript);
    }
}
