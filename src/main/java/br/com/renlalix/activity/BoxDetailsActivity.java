/*
 * Shows one box of the day: a formatted date, a coloured label and the box's drugs in a list. The
 * Box and the Date arrive as serializable intent extras and are read lazily once into fields.
 * onCreate builds the views and the adapter. Each onStart reloads the box's drugs and closes the
 * screen when none are left, otherwise refreshing the label time from the first drug. onDestroy
 * detaches background drawables across the layout tree.
 */
package br.com.renlalix.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.BoxDetailsAdapter;
import br.com.renlalix.model.Box;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BoxDetailsActivity extends BaseActivity {

    public static final String BOX_PARAM = "box";
    public static final String BOX_DAY_PARAM = "box_day";
    Box box;
    Date day;

    protected Box getBox() {
        // The extra is deserialized only on the first call, so later calls and the direct uses of
        // the box field share one instance.
        if(box == null)
            box = (Box) getIntent().getSerializableExtra(BOX_PARAM);
        return box;
    }

    public Date getDay() {
        if(day == null)
            day = (Date) getIntent().getSerializableExtra(BOX_DAY_PARAM);
        return day;
    }

    BoxDetailsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.box_details_title);
        trackScreen(R.string.box_details_title);
        setContentView(R.layout.activity_box_details);
        // The pattern uses the device locale for the weekday and month names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yy", Locale.getDefault());
        String displayDate = dateFormat.format(getDay());
        // The first character is upper-cased and the rest lower-cased, so the month name, for
        // example, ends up in lower case whatever the locale produces. An empty formatted string
        // would make substring throw.
        displayDate = displayDate.substring(0,1).toUpperCase() + displayDate.substring(1).toLowerCase();
        ((TextView) findViewById(R.id.box_day)).setText(displayDate);

        // The " - " separator and the label are added only when the label is non-empty.
        String txtLabel = getBox().toString() + (TextUtils.isEmpty(getBox().label) ? "" : " - " + getBox().label);
        TextView label = ((TextView) findViewById(R.id.box_label));
        // colorText and colorBg must be strings that Color.parseColor accepts, such as "#RRGGBB";
        // any other value makes it throw.
        label.setTextColor(Color.parseColor(box.colorText));
        label.setText(txtLabel);
        findViewById(R.id.box_info).setBackgroundColor(Color.parseColor(box.colorBg));
        // The adapter receives this same Box instance, which onStart later updates in place.
        adapter = new BoxDetailsAdapter(getBox());
        ((ListView) findViewById(R.id.box_drugs)).setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate and again each time the screen becomes visible, so the drugs
        // are reloaded after the user returns from another screen.
        getBox().updateDrugs();
        if(getBox().drugs == null || getBox().drugs.isEmpty())
            finish();
        else {
            // The box's displayed time is taken from the first drug in the reloaded list.
            getBox().hour = getBox().drugs.get(0).hour;
            getBox().minutes = getBox().drugs.get(0).minutes;
            String txtLabel = getBox().toString() + (TextUtils.isEmpty(getBox().label) ? "" : " - ") + getBox().label;
            TextView label = ((TextView) findViewById(R.id.box_label));
            label.setTextColor(Color.parseColor(box.colorText));
            label.setText(txtLabel);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.box_detail_root));
        // This only asks the VM for a collection; it does not force one.
        System.gc();
    }

    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView does not support removeAllViews, so list views are not descended into or
        // emptied.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
