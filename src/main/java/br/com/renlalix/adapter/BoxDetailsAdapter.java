/*
 * Lists the drug times held by one box, each with photo, name, dosage, observations and three
 * logging buttons for that box's day. A tap on a button saves a status for box.day through the
 * drug time and redraws the list. getView then re-reads the saved log and highlights the matching
 * button with its update time. Other taps open the drug editor or a view-only drug details screen.
 * The context is taken from the parent on each bind and reused by the click listeners.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.activity.DrugDetailsActivity;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugLog;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.picker.ImageZoomDialog;
import br.com.renlalix.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BoxDetailsAdapter extends BaseAdapter {
    /**
     * Set in getView from the parent, so it stays null until the first row is bound.
     */
    Context context;
    Box box;
    /**
     * Appended to a logged status text: a quoted literal starting with a line break, followed by
     * the 24-hour hours and minutes of the log's update time.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("'\n\u00e0s' HH:mm", Locale.getDefault());

    public BoxDetailsAdapter(Box box) {
        this.box = box;
    }

    @Override
    public int getCount() {
        return box.drugs.size();
    }

    @Override
    public PatientDrugTime getItem(int position) {
        return box.drugs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the drug time's model id rather than the position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // The constructor gets no context, so it is captured here, and the listeners below read
        // this field when they fire.
        context = parent.getContext();

        final ViewHolder viewHolder;
        final PatientDrugTime patientDrugTime = getItem(position);
        final PatientDrug patientDrug = patientDrugTime.patientDrug;

        if (v == null) {
            v = View.inflate(context, R.layout.box_details_item, null);
            viewHolder = new ViewHolder();

            viewHolder.photoView = (ImageView)v.findViewById(R.id.drug_photo);
            viewHolder.photoZoomView = v.findViewById(R.id.drug_photo_zoom);
            viewHolder.drugNameTextView = (TextView)v.findViewById(R.id.drug_name);
            viewHolder.amountTextView = (TextView)v.findViewById(R.id.drug_amount);
            viewHolder.observationsTextView = (TextView)v.findViewById(R.id.observations);
            viewHolder.editView = v.findViewById(R.id.edit);

            viewHolder.logUseButton = (TextView)v.findViewById(R.id.log_use);
            viewHolder.logWaitButton = (TextView)v.findViewById(R.id.log_wait);
            viewHolder.logIgnoreButton = (TextView)v.findViewById(R.id.log_ignore);
            // Each holder owns one zoom dialog, which gets a new image whenever the row is
            // rebound.
            viewHolder.zoomDialog = new ImageZoomDialog(context);

            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)v.getTag();
        }

        Drawable drawable = Helper.getPhoto(context, patientDrug.photo);
        // Without a photo the zoom control is hidden. With one, the image goes to both the row and
        // the dialog, and the zoom listener is set again.
        if (drawable == null) {
            viewHolder.photoZoomView.setVisibility(View.GONE);

        } else {
            final ImageZoomDialog imageZoomDialog = viewHolder.zoomDialog;
            viewHolder.photoZoomView.setVisibility(View.VISIBLE);
            viewHolder.photoView.setImageDrawable(drawable);
            viewHolder.zoomDialog.setImage(drawable);

            viewHolder.photoZoomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageZoomDialog.show();
                }
            });
        }

        viewHolder.drugNameTextView.setText(Html.fromHtml(patientDrug.drug.name));
        viewHolder.amountTextView.setText(Html.fromHtml(patientDrug.getDosageDescription()));

        // Rows without observations hide the field; otherwise a bold localized label and a colon
        // go in front of the text.
        if (TextUtils.isEmpty(patientDrug.observations)) {
            viewHolder.observationsTextView.setVisibility(View.GONE);

        } else {
            Spanned content = Html.fromHtml("<b>" + context.getString(R.string.observations_hint) + ":</b> " + patientDrug.observations);
            viewHolder.observationsTextView.setText(content);
            viewHolder.observationsTextView.setVisibility(View.VISIBLE);
        }

        // Listeners are set on every bind because a recycled view must act on the current row's
        // drug and time, not the ones it was first built for.
        viewHolder.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.goToEditPatientDrug(context, patientDrug, patientDrug.getTimes());
            }
        });

        // Each button is first reset to its neutral color, text and icon, because a recycled row
        // may still show another row's logged state. The status switch below then highlights at
        // most one button.
        viewHolder.logUseButton.setTextColor(context.getResources().getColor(R.color.app_light_font));
        viewHolder.logUseButton.setText(R.string.time_details_drug_use_ok_desc);
        viewHolder.logUseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_ok_normal, 0, 0, 0);
        viewHolder.logUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatus(patientDrugTime, PatientDrugLog.STATUS_USED);
            }
        });

        viewHolder.logWaitButton.setTextColor(context.getResources().getColor(R.color.app_light_font));
        viewHolder.logWaitButton.setText(R.string.time_details_drug_use_wait_desc);
        viewHolder.logWaitButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_postpone, 0, 0, 0);
        // The wait button is kept disabled here and again below, whatever the day, so only use and
        // ignore can be tapped on this screen.
        viewHolder.logWaitButton.setEnabled(false);
        viewHolder.logWaitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatus(patientDrugTime, PatientDrugLog.STATUS_POSTPONE);
            }
        });

        viewHolder.logIgnoreButton.setTextColor(context.getResources().getColor(R.color.app_light_font));
        viewHolder.logIgnoreButton.setText(R.string.time_details_drug_use_cancel_desc);
        viewHolder.logIgnoreButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_ignore_normal, 0, 0, 0);
        viewHolder.logIgnoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatus(patientDrugTime, PatientDrugLog.STATUS_IGNORED);
            }
        });

        // Logging is only allowed for today or past days
        boolean enabled = Helper.beginOfDay(box.day).compareTo(Helper.beginOfDay(new Date())) <= 0;
        viewHolder.logUseButton.setEnabled(enabled);
        viewHolder.logWaitButton.setEnabled(false);
        viewHolder.logIgnoreButton.setEnabled(enabled);

        // The log for this box's day picks the highlighted button. With no log, or a status
        // outside the three cases, the neutral state set above remains.
        PatientDrugLog patientDrugLog = patientDrugTime.getPatientDrugLog(box.day);
        if (patientDrugLog != null) {
            switch (patientDrugLog.status) {
                case PatientDrugLog.STATUS_USED:
                    viewHolder.logUseButton.setTextColor(context.getResources().getColor(R.color.log_used_font));
                    viewHolder.logUseButton.setText(context.getString(R.string.time_details_drug_use_ok) + timeFormat.format(patientDrugLog.updatedAt));
                    viewHolder.logUseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_ok, 0, 0, 0);
                    break;

                case PatientDrugLog.STATUS_POSTPONE:
                    viewHolder.logWaitButton.setTextColor(context.getResources().getColor(R.color.log_wait_font));
                    viewHolder.logWaitButton.setText(context.getString(R.string.time_details_drug_use_wait) + timeFormat.format(patientDrugLog.updatedAt));
                    viewHolder.logWaitButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_postpone, 0, 0, 0);
                    break;

                case PatientDrugLog.STATUS_IGNORED:
                    viewHolder.logIgnoreButton.setTextColor(context.getResources().getColor(R.color.log_ignored_font));
                    viewHolder.logIgnoreButton.setText(context.getString(R.string.time_details_drug_use_cancel) + timeFormat.format(patientDrugLog.updatedAt));
                    viewHolder.logIgnoreButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_ignore, 0, 0, 0);
                    break;
            }
        }

        // A tap elsewhere on the row opens the drug details in view-only mode, passing both the
        // remote and the local drug id.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, DrugDetailsActivity.class);
                it.putExtra("drug_remote_id", patientDrug.drug.remoteId);
                it.putExtra("drug_id", patientDrug.drug.getId());
                it.putExtra("only_view", true);
                context.startActivity(it);
            }
        });

        return v;
    }

    /**
     * Stores the status for the box's day, then redraws every row so getView reads the new log and
     * shows its time.
     */
    public void changeStatus(PatientDrugTime patientDrugTime, int status) {
        patientDrugTime.saveStatus(box.day, status);
        notifyDataSetChanged();
    }

    protected class ViewHolder {
        ImageView photoView;
        View photoZoomView;
        TextView drugNameTextView;
        TextView amountTextView;
        TextView observationsTextView;
        View editView;

        TextView logUseButton;
        TextView logWaitButton;
        TextView logIgnoreButton;

        ImageZoomDialog zoomDialog;

    }
}
