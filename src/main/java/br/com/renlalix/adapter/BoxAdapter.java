/*
 * Feeds a grid with a patient's boxes laid out in lines of four, padding the last line with empty
 * slots. A real box shows its label, time, colors, a drug count badge and a pill picture chosen by
 * that count. Padding slots (view type 2) map to a null item and are inflated but left blank. The
 * last slot of each line gets an end-of-section background.
 */
package br.com.renlalix.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.Box;

import java.util.List;

public class BoxAdapter extends BaseAdapter {
    /**
     * Its size, not getCount, decides which positions hold real boxes.
     */
    List<Box> items;

    public BoxAdapter(List<Box> objects) {
        super();
        this.items = objects;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final ViewHolder viewHolder;
        final Box box = getItem(position);
        if (v == null) {
            v = View.inflate(parent.getContext(), R.layout.box_item, null);
            viewHolder = new ViewHolder();

            viewHolder.label = (TextView)v.findViewById(R.id.box_label);
            viewHolder.time = (TextView)v.findViewById(R.id.box_time);
            viewHolder.container = v.findViewById(R.id.box_container);
            viewHolder.drugsIndicator = (TextView)v.findViewById(R.id.box_drugs_indicator);
            viewHolder.pills = (ImageView)v.findViewById(R.id.box_pills);
            
            // This background is set only when the view is inflated. For real boxes it stays
            // correct because last-in-line positions have their own view type (1), so a recycled
            // type-1 view already has it and a type-0 view never does.
            if (isLastInLine(position)) {
                v.findViewById(R.id.box_bg).setBackgroundResource(R.drawable.box_section_end);
            }

            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // Type-2 positions have a null box, so filling is skipped for them.
        if (getItemViewType(position) != 2) {
            viewHolder.label.setText(box.label);
            viewHolder.label.setTextColor(Color.parseColor(box.colorText));
            viewHolder.time.setText(box.toString());
            viewHolder.time.setTextColor(Color.parseColor(box.colorText));
            viewHolder.container.setBackgroundColor(Color.parseColor(getTranslucentColor(box.colorBg)));

            // The badge shows how many drugs the box holds and is hidden when it holds none.
            if (box.drugs.isEmpty()) {
                viewHolder.drugsIndicator.setVisibility(View.GONE);

            } else {
                viewHolder.drugsIndicator.setVisibility(View.VISIBLE);
                viewHolder.drugsIndicator.setText("" + box.drugs.size());
            }

            // A box with no drugs gets resource 0 here.
            viewHolder.pills.setImageResource(getPillsImageResource(box.drugs.size()));
        }

        return v;
    }

    // Replaces the leading "#" of a "#RRGGBB" color with an alpha of 0xB3
    public static String getTranslucentColor(String color) {
        // Example: "#1A2B3C" becomes "#B31A2B3C". The input must begin with exactly one character
        // to drop, such as "#".
        return "#B3" + color.substring(1);
    }

    /**
     * Maps a drug count to a pill picture: 1 to 3 get their own pictures, and 4 or more share the
     * four-pill one.
     */
    protected int getPillsImageResource(int size) {
        int resource;
        switch (size) {
            case 0:
                resource = 0;
                break;

            case 1:
                resource = R.drawable.pills_one;
                break;

            case 2:
                resource = R.drawable.pills_two;
                break;

            case 3:
                resource = R.drawable.pills_three;
                break;

            default:
                resource = R.drawable.pills_four;
                break;
        }
        return resource;
    }

    // Rounds the count up to complete lines of 4 boxes
    @Override
    public int getCount() {
        int size = items.size();
        // Example: 6 boxes leave 6 % 4 = 2 over and give 6 / 4 = 1 full line, so rows becomes 2
        // and the count is 8; positions 6 and 7 are padding.
        int lines = size % 4;
        int rows = size / 4;

        if (lines != 0) {
            rows++;
        }
        return rows * 4;
    }

    @Override
    public Box getItem(int position) {
        // Padding positions return null instead of throwing.
        return ((position >= 0) && (position < items.size())) ? items.get(position): null;
    }

    public boolean isLastInLine(int position) {
        // Positions 3, 7, 11 and so on close a line of four.
        return ((position+1) % 4) == 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }


    @Override
    public int getItemViewType(int position) {
        return ((position >= 0) && (position < items.size())) ? (isLastInLine(position) ? 1 : 0): 2;
    }

    protected static class ViewHolder {
        TextView label;
        TextView time;
        View container;
        TextView drugsIndicator;
        ImageView pills;
    }

}
