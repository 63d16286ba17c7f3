/*
 * Lists the boxes of one day. Each row shows the box time, its optional label in the box's text
 * color, and a nested list of that box's drugs with their logged status. Tapping the row or any
 * drug in it opens the box details screen with this adapter's day and the box.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.activity.BoxDetailsActivity;
import br.com.renlalix.model.Box;

import java.util.Date;
import java.util.List;

public class BoxTimeAdapter extends BaseAdapter {
    Context context;
    List<Box> boxes;
    Date day;

    public BoxTimeAdapter(Context context, List<Box> boxes, Date day) {
        this.context = context;
        this.boxes = boxes;
        this.day = day;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final Box box = getItem(position);
        final ViewHolder viewHolder;

        if (v == null) {
            v = View.inflate(context, R.layout.box_time_item, null);
            viewHolder = new ViewHolder();

            viewHolder.timeTextView = (TextView)v.findViewById(R.id.box_time);
            viewHolder.drugsList = (ListView)v.findViewById(R.id.box_time_drugs);
            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)v.getTag();
        }

        // With an empty label only the time text shows; otherwise " - " and the label follow it.
        String label = box.toString() + (TextUtils.isEmpty(box.label) ? "": " - " + box.label);
        viewHolder.timeTextView.setText(label);
        viewHolder.timeTextView.setTextColor(Color.parseColor(box.colorText));
        // A new drug adapter is set on every bind so a recycled row shows this box's drugs, with
        // status read for box.day.
        viewHolder.drugsList.setAdapter(new BoxTimeDrugAdapter(context, box.drugs, box.day));

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToDetails(box);
            }
        });
        // The nested list handles taps on its own items, so it gets the same action as the row.
        viewHolder.drugsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                goToDetails(box);
            }
        });
        return v;
    }

    public void goToDetails(Box box) {
        Intent it = new Intent(context, BoxDetailsActivity.class);
        // The day sent is the one given to this adapter, not box.day; the box is sent alongside
        // it.
        it.putExtra("box_day", day);
        it.putExtra("box", box);
        context.startActivity(it);
    }

    @Override
    public int getCount() {
        return boxes.size();
    }

    @Override
    public Box getItem(int position) {
        return boxes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected class ViewHolder {
        TextView timeTextView;
        ListView drugsList;
    }

}
