/*
 * Feeds an ExpandableListView with one group per BannerItem; under each group come the programs of
 * the ProgramSchedule stored in the map under that item's id. getChild and getChildrenCount both
 * go from groups to the map, so a group without a schedule shows no children. Group and child
 * views are inflated once and reused through the convertView tag, which holds a TextView for
 * groups and a ProgramViewHolder for children. IDs are plain positions and not stable, and
 * children cannot be selected.
 */
package app.channel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.tivinet.R;

import java.util.List;
import java.util.Map;

import app.model.BannerItem;
import app.schedule.ProgramInfo;
import app.schedule.ProgramSchedule;

public class ProgramListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<BannerItem> groups;
    private Map<String, ProgramSchedule> schedulesByGroup;

    public ProgramListAdapter(Context context, List<BannerItem> listDataHeader,
                                 Map<String, ProgramSchedule> listChildData) {
        this.context = context;
        this.groups = listDataHeader;
        this.schedulesByGroup = listChildData;
    }

    @Override
    public ProgramInfo getChild(int groupPosition, int childPosititon) {
        BannerItem key = this.groups.get(groupPosition);
        // Keyed by the group's id; a missing schedule gives a null child instead of an exception.
        ProgramSchedule schedule = schedulesByGroup.get(key.id);
        ProgramInfo program = null;
        if (schedule != null) {
            // childPosititon must be below programs.size(), which is the count getChildrenCount
            // reports for this group.
            program = schedule.programs.get(childPosititon);
        }
        return program;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position is used as the ID, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ProgramInfo program = getChild(groupPosition, childPosition);

        ProgramViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the holder is stored in the tag so reused views skip the
            // findViewById calls.
            convertView = infalInflater.inflate(R.layout.channel_list_item, null);
            holder = new ProgramViewHolder();
            holder.timeText = convertView.findViewById(R.id.timeView);
            holder.contentText = convertView.findViewById(R.id.contentView);
            holder.alarmIcon = convertView.findViewById(R.id.alarmView);
            convertView.setTag(holder);
        } else {
            holder = (ProgramViewHolder) convertView.getTag();
        }
        // A null program clears both texts, so a reused row does not show the previous program.
        if (program != null) {
            holder.timeText.setText(program.time);
            holder.contentText.setText(program.programName);
        } else {
            holder.timeText.setText("");
            holder.contentText.setText("");
        }

        // Alarm icon is always hidden
        holder.alarmIcon.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        BannerItem key = this.groups.get(groupPosition);
        ProgramSchedule schedule = schedulesByGroup.get(key.id);
        if (schedule != null) {
            return schedule.programs.size();
        }
        return 0;
    }

    @Override
    public BannerItem getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // The header text is the name of the BannerItem at this position.
        String headerTitle = getGroup(groupPosition).name;
        TextView textView = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.channel_list_group, null);
            textView = convertView.findViewById(R.id.listTitle);
            // The tag holds the TextView itself, and reused group views read it back from there.
            convertView.setTag(textView);
        } else {
            textView = (TextView) convertView.getTag();
        }
        textView.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Positions shift when groups change, so IDs cannot be stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are display only and do not react to selection.
        return false;
    }

    /**
     * Caches the three child-row views found at inflation time.
     */
    private class ProgramViewHolder {
        TextView timeText;
        TextView contentText;
        ImageView alarmIcon;
    }
}
