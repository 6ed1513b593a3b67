/*
 * Runs as a JUnit test under Robolectric on a 360 by 640 dp xhdpi screen with native graphics
 * requested. The server is stopped in finally, so a failing step still frees the port. Grid and
 * drawer text are read through Screen, which binds each adapter row itself. The printout therefore
 * lists every item, not only the ones that would be on screen.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.ContentServer;
import testutil.Screen;

/**
 * The README's start command: serves the data folder given by -Ddata (default stubs/sample) on the
 * app's content server address, starts MainActivity, lets its loaders finish and prints what the
 * main screen shows. Writes target/main-screen.png where native graphics render.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenPrinter {

    @Test
    public void printMainScreen() throws Exception {
        // A relative path resolves against the working directory of the test run.
        File data = new File(System.getProperty("data", "stubs/sample"));
        ContentServer server = ContentServer.start(data, 18089);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView grid = activity.findViewById(R.id.recycler_view);
            ListView drawer = activity.findViewById(R.id.categoryList);
            // Done when the grid has its channels, or the load ended in its failure toast.
            boolean settled = Screen.settle(() -> grid.getAdapter() != null || ShadowToast.getLatestToast() != null, 60);

            System.out.println("== Main screen, data folder " + data.getAbsolutePath());
            // On a timeout the printout still goes ahead, showing whatever state the screen
            // reached.
            if (!settled) System.out.println("(the loaders did not finish within 60 s)");
            TextView message = activity.findViewById(R.id.messageView);
            if (message.getVisibility() == View.VISIBLE) System.out.println("Message bar: " + message.getText());
            if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("-- Channel grid");
            // Header rows already begin with "# " and stay flush; channel rows are indented four
            // spaces.
            for (String row : Screen.grid(grid)) System.out.println(row.startsWith("# ") ? row : "    " + row);
            System.out.println("-- Drawer categories");
            for (String name : Screen.drawer(drawer)) System.out.println("    " + name);
            // The decor view has the size the activity's setup laid it out at.
            writePng(activity.getWindow().getDecorView(), new File("target/main-screen.png"));
        } finally {
            server.stop();
        }
    }

    private static void writePng(View root, File file) {
        // Reads the mode Robolectric actually applies, so a run configured otherwise skips the PNG
        // instead of failing.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("(no PNG: Robolectric's native graphics are not active here)");
            return;
        }
        try {
            // A view of zero width or height makes createBitmap throw, which the catch below
            // reports.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // mkdirs creates target/ when missing; its result is ignored, and any failure surfaces
            // when the stream opens.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + file.getPath());
        } catch (Throwable e) {
            System.out.println("(no PNG: native graphics do not render here: " + e + ")");
        }
    }
}
