/*
 * Adds the same pixel margin around each RecyclerView item, so two neighboring items end up twice
 * the margin apart.
 */
package app.channel.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;

/**
 * Offsets every item on all sides by the {@link R.dimen#item_margin} dimension.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    public SpacingDecoration(Context context) {
        // getDimensionPixelSize turns the dimension into whole pixels once, and every later offset
        // reuses that value.
        margin = context.getResources().getDimensionPixelSize(R.dimen.item_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(margin, margin, margin, margin);
    }
}
