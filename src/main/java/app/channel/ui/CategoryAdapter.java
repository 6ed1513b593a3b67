/*
 * Shows the name of each TiviChannel in an AdapterView row built from the item_category layout. A
 * view holder is kept in each row's tag, so a recycled row skips the findViewById lookup.
 */
package app.channel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.TiviChannel;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<TiviChannel> {

    private LayoutInflater inflater;

    public CategoryAdapter(Context ctx, List<TiviChannel> data) {
        super(ctx, R.layout.item_category, data);
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated and its holder stored as the tag only when no recycled view is
        // offered. Otherwise the holder saved earlier is read back, so the text is always set on
        // the holder that belongs to this view.
        CategoryHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_category, parent, false);
            holder = new CategoryHolder();
            holder.nameView = convertView.findViewById(R.id.textView);
            convertView.setTag(holder);

        } else {
            holder = (CategoryHolder) convertView.getTag();
        }

        TiviChannel cat = getItem(position);
        holder.nameView.setText(cat.name);
        return convertView;
    }

    private class CategoryHolder {
        public TextView nameView;
    }
}
