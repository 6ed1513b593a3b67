/*
 * Steps Robolectric's paused main looper in step with AsyncTask's shared pool, and reads grid and
 * drawer content straight from their adapters. settle advances virtual time only while the pool is
 * idle. grid, row and drawer build a fresh view per position, so every item is read whether or not
 * it is laid out. The private constructor leaves only the static helpers.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Lets the app's loaders run, and reads what the main screen's grid and drawer show. */
public final class Screen {
    private Screen() {}

    /**
     * Runs the main looper and lets the background tasks run until done holds with nothing left
     * to do, or about timeoutSeconds have passed. The clock moves 200 ms a round only while no task
     * runs, so a slow machine reaches no later timer of the app (such as its 10 s start fallback).
     */
    public static boolean settle(BooleanSupplier done, int timeoutSeconds) throws InterruptedException {
        // The cast exposes the active count and the queue, which tell whether a background task is
        // still pending.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Each round sleeps 100 ms of real time, so 60 seconds gives 600 rounds.
        for (int round = 0; round < timeoutSeconds * 10; round++) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // While busy, idleFor(0) runs only callbacks already due, keeping the virtual clock
            // still.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(busy ? 0 : 200));
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            // Counts consecutive rounds with an idle pool and done true; any miss resets it to 0.
            // Three in a row are needed, so a done that is followed by newly queued work is not
            // accepted.
            quiet = idle && done.getAsBoolean() ? quiet + 1 : 0;
            if (quiet == 3) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Each grid row as shown: a header's title as "# title", a channel's name or its logo address. */
    public static List<String> grid(RecyclerView grid) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = grid.getAdapter();
        // A null adapter yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            View row = row(grid, i);
            TextView name = row.findViewById(R.id.channelName);
            // A row without channelName is a header, whose title sits in textView.
            if (name == null) {
                rows.add("# " + ((TextView) row.findViewById(R.id.textView)).getText());
            } else if (name.getVisibility() == View.VISIBLE) {
                rows.add(name.getText().toString());
            } else {
                // With the name hidden, the image view's tag is printed as the logo address.
                rows.add("[logo " + row.findViewById(R.id.imageView).getTag() + "]");
            }
        }
        return rows;
    }

    /** The grid's row at position, bound by the app's adapter. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView grid, int position) {
        RecyclerView.Adapter adapter = grid.getAdapter();
        // A new holder is created for every position and never recycled, so earlier bindings
        // cannot leak into this row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The category names the drawer lists. */
    public static List<String> drawer(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time.
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textView)).getText().toString());
        }
        return names;
    }
}
