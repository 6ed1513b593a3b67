/*
 * Fills item_news rows with NewsItem entries, showing image, title, time and summary, and forwards
 * a tap on a row to the ProgramListener passed in. With a null listener, taps are ignored.
 * getItemViewType returns 0 for every position, so each bind casts to ProgramHolder and
 * onCreateViewHolder always inflates the same layout. The list is read directly, so its size at
 * each call gives the item count.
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

import java.util.List;

import app.model.NewsItem;
import app.network.ImageLoader;

public class ProgramAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<NewsItem> programs;
    private Context context;
    private LayoutInflater inflater;
    private ProgramListener listener;

    public ProgramAdapter(Context context, List<NewsItem> programs, ProgramListener listener) {
        this.programs = programs;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = viewHolder.getItemViewType();
        if (viewType != 1) {
            ProgramHolder holder = (ProgramHolder) viewHolder;
            final NewsItem item = programs.get(i);
            ImageLoader.load(context, holder.imageView, item.image);
            holder.titleView.setText(item.title);
            holder.timeView.setText(item.time);
            holder.detailView.setText(item.summary);
            // A new click listener is attached on every bind and captures this position's item, so
            // a recycled row never reports the item it showed earlier.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onProgramClick(item);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_news, parent, false);
        return new ProgramHolder(v);
    }

    /**
     * Caches the child views found once when the row is inflated; unlike HighlightHolder, it has
     * no play icon.
     */
    private static class ProgramHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView imageView;
        TextView titleView;
        TextView timeView;
        TextView detailView;

        ProgramHolder(final View itemView) {
            super(itemView);
            this.root = itemView;
            imageView = itemView.findViewById(R.id.imageView);
            titleView = itemView.findViewById(R.id.titleView);
            timeView = itemView.findViewById(R.id.timeView);
            detailView = itemView.findViewById(R.id.detailView);
        }
    }

    /**
     * Receives the NewsItem of the row that was tapped.
     */
    public interface ProgramListener {
        void onProgramClick(NewsItem item);
    }
}
