/*
 * A list adapter for a patient's daily times. Each row shows a time and a label in the entry's own
 * text and background colors, and has edit and delete buttons. Both buttons pass the adapter, the
 * clicked view, the row position and the item id to an optional OnPatientTimeListener. The adapter
 * keeps the caller's list by reference, and every notifyDataSetChanged call sorts that list in
 * place by time of day before the views refresh.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.PatientTime;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PatientTimeAdapter extends BaseAdapter {

    /**
     * Shared with whoever passed it in or reads it through getTimes. The in-place sort in
     * notifyDataSetChanged reorders it for them too.
     */
    List<PatientTime> times;
    Context context;
    OnPatientTimeListener listener;

    public PatientTimeAdapter(Context context, List<PatientTime> times) {
        this.times = times;
        this.context = context;
    }

    public void setListener(OnPatientTimeListener listener) {
        this.listener = listener;
    }

    public List<PatientTime> getTimes() {
        return times;
    }

    public void setTimes(List<PatientTime> times) {
        this.times = times;
    }

    @Override
    public PatientTime getItem(int position) {
        // A position outside 0..getCount()-1 returns null instead of throwing.
        return (position < 0 || position >= getCount()) ? null : times.get(position);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return times.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Text, colors and click listeners are rebound on every call. A recycled row therefore
        // never keeps the previous item's content or position.
        final PatientTime pt = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.patient_time_item, null);

            holder.timeTextView = (TextView) convertView.findViewById(R.id.patient_time_time);
            holder.labelTextView = (TextView) convertView.findViewById(R.id.patient_time_label);
            holder.editButton = convertView.findViewById(R.id.patient_time_edit);
            holder.deleteButton = convertView.findViewById(R.id.patient_time_remove);
            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both colors are strings handed to Color.parseColor, which throws
        // IllegalArgumentException on a value it cannot parse.
        int colorText = Color.parseColor(pt.colorText);
        int colorBg = Color.parseColor(pt.colorBg);

        holder.timeTextView.setText(pt.getTimeDescription());
        holder.timeTextView.setTextColor(colorText);

        holder.labelTextView.setText(pt.label);
        holder.labelTextView.setTextColor(colorText);

        convertView.setBackgroundColor(colorBg);

        // The listener receives the position captured when the row was bound. That position
        // indexes the list in its current sorted order.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onEditClick(PatientTimeAdapter.this, view, position, getItemId(position));
                }

            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onDeleteClick(PatientTimeAdapter.this, view, position, getItemId(position));
                }
            }
        });
        return convertView;
    }

    @Override
    public long getItemId(int i) {
        // An entry with a null id reports 0, so every unsaved entry shares id 0.
        return getItem(i).getId() == null ? 0 : getItem(i).getId();
    }


    public class ViewHolder {
         TextView timeTextView;
        TextView labelTextView;
         View editButton;
         View deleteButton;
    }


    /**
     * The order is by hour, then by minutes within the same hour. For example, 8:15 sorts before
     * 8:30, and 7:50 before 8:00. Equal times compare as 0.
     */
    @Override
    public void notifyDataSetChanged() {
        // listar items por ordem crescente de hora

        Collections.sort(times, new Comparator<PatientTime>() {
            @Override
            public int compare(PatientTime pt1, PatientTime pt2) {
                if (pt1.hour == pt2.hour) {
                    return pt1.minutes < pt2.minutes ? -1 : (pt1.minutes > pt2.minutes ? 1 : 0);
                }
                return pt1.hour < pt2.hour ? -1 : 1;
            }
        });
        // Sorting before calling super means the list views redraw from the already ordered list.
        super.notifyDataSetChanged();
    }

    public interface OnPatientTimeListener {

        public void onEditClick(PatientTimeAdapter adapter, View v, int position, long id);

        public void onDeleteClick(PatientTimeAdapter adapter, View v, int position, long id);
    }


}
