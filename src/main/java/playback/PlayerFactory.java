/*
 * Gives the player a renderers factory, built new on every call, and one shared data source
 * factory that reaches HTTP through one shared HTTP factory. Both shared factories are made lazily
 * under the class lock and hold only the application context, so later calls return the same
 * objects whatever context they pass.
 */
package playback;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * The player's renderers and data sources. There is one HTTP factory: the headers the player sets
 * on it apply to every stream the data source factory opens.
 */
public class PlayerFactory {
    private static HttpDataSource.Factory httpDataSourceFactory;
    private static DataSource.Factory dataSourceFactory;

    /** Extension decoders are used when present, and preferred when asked. */
    public static RenderersFactory buildRenderersFactory(Context context, boolean preferExtensionRenderer) {
        // PREFER tries extension decoders before the platform ones; ON keeps them as a fallback
        // after the platform decoders.
        int extensionRendererMode = preferExtensionRenderer
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(extensionRendererMode);
    }

    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            // DefaultDataSource reads files, assets and content URIs itself and opens http and
            // https through the shared HTTP factory.
            dataSourceFactory = new DefaultDataSource.Factory(context.getApplicationContext(),
                    getHttpDataSourceFactory(context));
        }
        return dataSourceFactory;
    }

    public static synchronized HttpDataSource.Factory getHttpDataSourceFactory(Context context) {
        if (httpDataSourceFactory == null) {
            httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        }
        return httpDataSourceFactory;
    }
}
