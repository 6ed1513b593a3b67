/*
 * Binds a list of Highlight items into RecyclerView rows built from the item_news layout, showing
 * image, team, time and league, with the play icon made visible. A tap on a row goes through
 * onHighlightClicked to the HighlightListener given to the constructor. That listener may be null,
 * and then taps do nothing. The adapter reads the list it was given directly, so the item count
 * follows that list's current size.
 */
package app.channel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.Highlight;

import java.util.List;

import app.network.ImageLoader;

public class HighlightAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Highlight> highlights;
    private Context context;
    private LayoutInflater inflater;
    private HighlightListener listener;

    public HighlightAdapter(Context context, List<Highlight> highlights, HighlightListener listener) {
        this.highlights = highlights;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    private void onHighlightClicked(Highlight highlight, View view) {
        if (listener != null) {
            listener.onHighlightClick(highlight);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 0, so onBindViewHolder always takes its highlight branch and
        // onCreateViewHolder needs no type check.
        return 0;
    }

    @Override
    public int getItemCount() {
        return highlights.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = viewHolder.getItemViewType();
        if (viewType != 1) {
            HighlightHolder holder = (HighlightHolder) viewHolder;

            final Highlight highlight = highlights.get(i);
            ImageLoader.load(context, holder.imageView, highlight.image);
            holder.titleView.setText(highlight.team);
            holder.timeView.setText(highlight.time);
            holder.detailView.setText(highlight.league);
            holder.playButton.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, so a recycled row reports the highlight it
            // now shows and not the one it held before.
            holder.root.setOnClickListener(v -> {
                onHighlightClicked(highlight, v);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_news, parent, false);
        return new HighlightHolder(v);
    }

    /**
     * Holds the row's child views, looked up once when the row is created, so binding only has to
     * set values.
     */
    private static class HighlightHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView imageView;
        TextView titleView;
        TextView timeView;
        TextView detailView;
        ImageView playButton;

        HighlightHolder(final View itemView) {
            super(itemView);
            root = itemView;
            imageView = itemView.findViewById(R.id.imageView);
            titleView = itemView.findViewById(R.id.titleView);
            timeView = itemView.findViewById(R.id.timeView);
            detailView = itemView.findViewById(R.id.detailView);
            playButton = itemView.findViewById(R.id.playButton);
        }
    }

    public interface HighlightListener {
        void onHighlightClick(Highlight item);
    }
}
