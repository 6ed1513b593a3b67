/*
 * Lists ProgramInfo entries in channel_list_item rows. The row that is airing now is painted with
 * the bg_playing_program color, and an alarm button is shown only on programs that start later.
 * Both airing and upcoming are decided by comparing each entry's minutes with the current minute
 * of the day, which is read from the clock on every check. Alarm taps go to the ScheduleListener,
 * and the icon shows whether the entry has a positive alarmId.
 */
package app.channel.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinotra.tivinet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.schedule.ProgramInfo;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ProgramInfo> items = new ArrayList<>();
    private LayoutInflater inflater;
    private int highlightColor = 0;
    private ScheduleListener listener;

    public interface ScheduleListener {
        void onAlarmToggle(ProgramInfo item);
    }

    public ScheduleAdapter(Context context, List<ProgramInfo> items, ScheduleListener listener) {
        this.items = items;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.highlightColor = context.getResources().getColor(R.color.bg_playing_program);
    }

    /**
     * A program is airing when it has started and the next one (if any) has not started yet.
     */
    public static boolean isAiringAt(List<ProgramInfo> programs, int index) {
        ProgramInfo p = programs.get(index);
        Calendar now = Calendar.getInstance();
        // Minutes since midnight: 20:15 gives 20 * 60 + 15 = 1215. A program at 1200 followed by
        // one at 1230 is airing then, and the last entry counts as airing from its start on. Only
        // the next entry is consulted, so the answer matches the schedule only when entries are in
        // start order.
        int time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (p.minutes <= time) {
            if (index + 1 < programs.size()) {
                return programs.get(index + 1).minutes > time;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public static boolean isUpcoming(ProgramInfo p) {
        Calendar now = Calendar.getInstance();
        int time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The test is strictly later, so a program that starts in the current minute is no longer
        // upcoming and loses its alarm button.
        return p.minutes > time;
    }

    private void onAlarmClicked(ProgramInfo program, View view) {
        if (listener != null) {
            listener.onAlarmToggle(program);
        }
    }

    @Override
    public ScheduleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.channel_list_item, parent, false);
        return new ScheduleHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final ProgramInfo program = items.get(i);
        ScheduleHolder holder = (ScheduleHolder) viewHolder;
        holder.timeText.setText(program.time);

        holder.contentText.setText(program.programName);
        holder.alarmButton.setOnClickListener(v -> onAlarmClicked(program, v));

        // Both branches set the background because holders are reused; without the transparent
        // case, a recycled row would keep the highlight.
        if (ScheduleAdapter.isAiringAt(items, i)) {
            holder.root.setBackgroundColor(highlightColor);
        } else {
            holder.root.setBackgroundColor(Color.TRANSPARENT);
        }

        if (ScheduleAdapter.isUpcoming(program)) {
            holder.alarmButton.setVisibility(View.VISIBLE);
            // A positive alarmId shows the cancel icon. The same onAlarmToggle call serves both
            // icons.
            if (program.alarmId > 0) {
                holder.alarmButton.setImageResource(R.drawable.ic_cancel_alarm);
            } else {
                holder.alarmButton.setImageResource(R.drawable.ic_alarm);
            }
        } else {
            holder.alarmButton.setVisibility(View.GONE);
        }
    }

    private static class ScheduleHolder extends RecyclerView.ViewHolder {

        View root;
        TextView timeText;
        TextView contentText;
        ImageView alarmButton;

        ScheduleHolder(final View itemView) {
            super(itemView);
            root = itemView;
            timeText = itemView.findViewById(R.id.timeView);
            contentText = itemView.findViewById(R.id.contentView);
            alarmButton = itemView.findViewById(R.id.alarmView);
            // Text colors are set once per inflated row, since binding never changes them.
            timeText.setTextColor(Color.WHITE);
            contentText.setTextColor(Color.WHITE);
        }
    }
}
