/*
 * Drives an alarm screen in which each row is one Box of the alarm. A row shows the patient name
 * and label in the patient's colours, buttons to text or phone the patient, and a nested list of
 * the drug times due in that box. Marking a drug used, postponed or ignored removes it from its
 * box through changeStatus, which then calls the outer notifyDataSetChanged. That method drops
 * emptied boxes and, once none are left, opens the main screen, puts postponed times back into the
 * alarm, reschedules it and finishes the activity. The chosen status is saved only after that
 * refresh has run.
 */
package br.com.renlalix.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.activity.DrugDetailsActivity;
import br.com.renlalix.activity.MainActivity;
import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.model.Alarm;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugLog;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.picker.ImageZoomDialog;
import br.com.renlalix.util.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientAlarmAdapter extends BaseAdapter {
    int nMsgParts;
    Alarm alarm;
    /**
     * Captured once from the alarm at construction. It is the day used when postponed times are
     * handed back to Box.addTime.
     */
    Date day;
    Activity context;
    /**
     * Collects each drug time the user postponed on this screen. It is read only when the alarm
     * has no boxes left.
     */
    List<PatientDrugTime> postponementsTimes = new ArrayList<>();

    public PatientAlarmAdapter(Activity context, Alarm alarm) {
        this.alarm = alarm;
        this.context = context;

        day = alarm.getDate();
    }

    @Override
    public Box getItem(int position) {
        return alarm.boxes.get(position);
    }

    public Activity getContext() {
        return context;
    }
    @Override
    public int getCount() {
        return alarm.boxes.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // drop boxes whose drugs have all been handled
        for (int i = 0; i < alarm.boxes.size(); i++) {
            // The i-- undoes the shift caused by removal, so the element that moved into slot i is
            // still checked. Example: with boxes [A empty, B empty], A is removed at i=0, i drops
            // to -1 and then rises to 0, and B, now at index 0, is removed too.
            if (alarm.boxes.get(i).drugs.isEmpty())
                alarm.boxes.remove(i--);
        }

        // Once every box is handled, the main screen is started with CLEAR_TOP and NEW_TASK before
        // this activity finishes.
        if (alarm.boxes.isEmpty()) {
            Intent verticalDashboard = new Intent(getContext(), MainActivity.class);
            verticalDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(verticalDashboard);

            // Postponed times are passed to Box.addTime together with the now empty alarm.boxes
            // list. The same alarm object is then handed to AlarmHelper.postponeAlarm.
            if (!postponementsTimes.isEmpty()) {
                for (PatientDrugTime time : postponementsTimes) {
                    Box.addTime(time.patientDrug.patient, day, alarm.boxes, 0, time, null);
                }
                AlarmHelper.postponeAlarm(getContext(), alarm);
            }

            // finish runs after startActivity, and super.notifyDataSetChanged below still runs
            // afterwards.
            getContext().finish();
        }

        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        final Box box = getItem(position);
        final PatientAlarmAdapter.ViewHolder holder;
        if (converView == null) {
            holder = new ViewHolder();

            converView = View.inflate(context, R.layout.alarm_details_item, null);
            holder.patientInfo = (TextView)converView.findViewById(R.id.patient_info);
            holder.patientAlarmDrugsListView = (ListView)converView.findViewById(R.id.alarm_drugs);
            holder.sendMessageButton = converView.findViewById(R.id.alarm_message_patient);
            holder.callButton = converView.findViewById(R.id.alarm_call_patient);
            holder.patientContainer = converView.findViewById(R.id.patient_info_container);

            converView.setTag(holder);
        } else {
            holder = (PatientAlarmAdapter.ViewHolder)converView.getTag();
        }

        // There is no fallback here, unlike PatientAdapter.colorize. Both colour strings of the
        // patient must be set and parseable, or binding throws.
        final int colorText = Color.parseColor(box.patient.colorText);
        final int colorBg = Color.parseColor(box.patient.colorBg);

        String text = box.patient.name;
        // The label is appended with " - " only when it is non-empty; for example, name "X" with
        // label "Morning" gives "X - Morning".
        text += TextUtils.isEmpty(box.label) ? "" : " - " + box.label;

        holder.patientInfo.setText(text);
        holder.patientInfo.setTextColor(colorText);
        holder.patientContainer.setBackgroundColor(colorBg);

        // A new nested adapter is built on every bind, so the inner list always shows this box's
        // current drugs list.
        holder.patientAlarmDrugsListView.setAdapter(new BoxDetailsAlarmAdapter(box));

        // Listeners are set again on every bind because a recycled row would otherwise act on the
        // box of its previous position.
        holder.sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(box);
            }
        });

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPatient(box.patient);
            }
        });

        return converView;
    }

    /**
     * This is an inner (non-static) class so changeStatus can reach the outer alarm,
     * postponementsTimes and notifyDataSetChanged. Its drugs list is the same object held in
     * alarm.boxes, which lets the outer pruning see removals made here.
     */
    public class BoxDetailsAlarmAdapter extends BaseAdapter {
        Box box;
        /**
         * Set from the parent on every getView. It stays null until the first row is bound.
         */
        Context context;
        BroadcastReceiver smsSentReceiver;

        public BoxDetailsAlarmAdapter(Box box) {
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
            // The row id is the stored id of the PatientDrugTime.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View converView, ViewGroup parent) {
            context = parent.getContext();

            final PatientDrugTime patientDrugTime = getItem(position);
            final PatientDrug patientDrug = patientDrugTime.patientDrug;
            BoxDetailsAlarmAdapter.ViewHolder holder;
            if (converView == null) {
                converView = View.inflate(context, R.layout.alarm_box_details_item, null);
                holder = new BoxDetailsAlarmAdapter.ViewHolder();
                holder.photoView = (ImageView)converView.findViewById(R.id.drug_photo);
                holder.photoZoomView = converView.findViewById(R.id.drug_photo_zoom);
                holder.drugNameTextView = (TextView)converView.findViewById(R.id.drug_name);
                holder.amountTextView = (TextView)converView.findViewById(R.id.drug_amount);
                holder.observationsTextView = (TextView)converView.findViewById(R.id.observations);
                holder.editView = converView.findViewById(R.id.edit);
                holder.logUseButton = (TextView) converView.findViewById(R.id.log_use);
                holder.logWaitButton = (TextView) converView.findViewById(R.id.log_wait);
                holder.logIgnoreButton = (TextView) converView.findViewById(R.id.log_ignore);

                // One zoom dialog is created per inflated row and reused; later binds only swap
                // its image.
                holder.zoomDialog = new ImageZoomDialog(context);
                converView.setTag(holder);
            } else {
                holder = (BoxDetailsAlarmAdapter.ViewHolder)converView.getTag();
            }

            Drawable photo = Helper.getPhoto(context, patientDrug.photo);
            // Without a photo the whole zoom container is hidden, so no stale image or click
            // target remains from a recycled row.
            if (photo == null) {
                holder.photoZoomView.setVisibility(View.GONE);
            }
            else {
                holder.photoZoomView.setVisibility(View.VISIBLE);

                holder.photoView.setImageDrawable(photo);
                holder.zoomDialog.setImage(photo);
                final ImageZoomDialog imageZoomDialog = holder.zoomDialog;
                holder.photoZoomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageZoomDialog.show();
                    }
                });
            }
            holder.drugNameTextView.setText(patientDrug.drug.name);
            holder.amountTextView.setText(patientDrug.getDosageDescription());

            if (TextUtils.isEmpty(patientDrug.observations)) {
                holder.observationsTextView.setVisibility(View.GONE);
            }
            else {
                // The hint is wrapped in bold tags. Because the whole string goes through
                // Html.fromHtml, the observations text is parsed as HTML as well.
                Spanned html = Html.fromHtml("<b>" + context.getString(R.string.observations_hint) + ":</b> " + patientDrug.observations);
                holder.observationsTextView.setText(html);
                holder.observationsTextView.setVisibility(View.VISIBLE);
            }

            // All three buttons are reset to their neutral text, colour and icon before the switch
            // highlights only the one matching the saved status. A recycled row could otherwise
            // keep a previous highlight.
            holder.editView.setVisibility(View.GONE);
            holder.logUseButton.setTextColor(context.getResources().getColor(R.color.app_light_font));
            holder.logUseButton.setText(R.string.time_details_drug_use_ok_desc);
            holder.logUseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_ok_normal, 0, 0, 0);
            holder.logUseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(patientDrugTime, PatientDrugLog.STATUS_USED);
                }
            });
            holder.logWaitButton.setTextColor(context.getResources().getColor(R.color.app_light_font));
            holder.logWaitButton.setText(R.string.time_details_drug_use_wait_desc);
            holder.logWaitButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_postpone, 0, 0, 0);
            holder.logWaitButton.setEnabled(true);
            holder.logWaitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(patientDrugTime, PatientDrugLog.STATUS_POSTPONE);
                }
            });
            holder.logIgnoreButton.setTextColor(context.getResources().getColor(R.color.app_light_font));
            holder.logIgnoreButton.setText(R.string.time_details_drug_use_cancel_desc);
            holder.logIgnoreButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_ignore_normal, 0, 0, 0);
            holder.logIgnoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(patientDrugTime, PatientDrugLog.STATUS_IGNORED);
                }
            });

            // The status is read for the alarm's date. Any value other than the three cases leaves
            // all buttons neutral.
            switch (patientDrugTime.getStatus(alarm.getDate())) {
                case PatientDrugLog.STATUS_IGNORED:
                    holder.logIgnoreButton.setTextColor(context.getResources().getColor(R.color.log_ignored_font));
                    holder.logIgnoreButton.setText(R.string.time_details_drug_use_cancel);
                    holder.logIgnoreButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_ignore, 0, 0, 0);
                    break;
                case PatientDrugLog.STATUS_USED:
                    holder.logUseButton.setTextColor(context.getResources().getColor(R.color.log_used_font));
                    holder.logUseButton.setText(R.string.time_details_drug_use_ok);
                    holder.logUseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_ok, 0, 0, 0);
                    break;
                case PatientDrugLog.STATUS_POSTPONE:
                    holder.logWaitButton.setTextColor(context.getResources().getColor(R.color.log_wait_font));
                    holder.logWaitButton.setText(R.string.time_details_drug_use_wait);
                    // Postpone keeps the same icon as its neutral state; only the colour and text
                    // change.
                    holder.logWaitButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diary_postpone, 0, 0, 0);
                    break;
            }

            // Tapping the row opens drug details in view-only mode, passing both the remote id and
            // the local id of the drug.
            converView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailsIntent = new Intent(context, DrugDetailsActivity.class);
                    detailsIntent.putExtra("drug_remote_id", patientDrug.drug.remoteId);
                    detailsIntent.putExtra("drug_id", patientDrug.drug.getId());
                    detailsIntent.putExtra("only_view", true);
                    context.startActivity(detailsIntent);
                }
            });

            return converView;
        }

        /**
         * The order matters. The time is removed from the box and, if postponed, recorded before
         * the outer refresh, so that the refresh already sees it when the box list becomes empty.
         * The refresh may finish the activity before saveStatus runs.
         */
        public void changeStatus(PatientDrugTime patientDrugTime, int status) {
            box.drugs.remove(patientDrugTime);
            if (status == PatientDrugLog.STATUS_POSTPONE)
                postponementsTimes.add(patientDrugTime);
            // The outer adapter is refreshed, not this one. Its getView builds a fresh inner
            // adapter for every box row, and its pruning removes emptied boxes.
            PatientAlarmAdapter.this.notifyDataSetChanged();

            patientDrugTime.saveStatus(alarm.getDate(), status);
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

    /**
     * Parentheses and hyphens are stripped, but spaces are kept; for example, "(11) 5555-1234"
     * becomes "tel:11 55551234". With no phone the intent data stays null, and ACTION_DIAL is
     * still started.
     */
    public void callPatient(Patient patient) {
        Uri uriPhone = null;
        if (!TextUtils.isEmpty(patient.phone))
            uriPhone = Uri.parse("tel:" + patient.phone.replace("(","").replace(")","").replace("-", ""));

        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, uriPhone);
        getContext().startActivity(phoneIntent);
    }

    /**
     * The message has a header line of the alarm message and the box text, then one line per drug
     * still in the box with its verb, name and dosage. Drugs already handled were removed from
     * box.drugs, so they are left out.
     */
    public String getSMSMessage(Box box) {
        String msg = String.format("%s - %s\n", AlarmHelper.getAlarmMessage(context), box.toString());
        for (PatientDrugTime time : box.drugs) {
            msg += String.format("%s %s, %s\n", time.patientDrug.drug.getVerb(getContext()), time.patientDrug.drug.name, time.patientDrug.getDosageDescription());
        }

        return msg;
    }

    /**
     * Phone cleaning matches callPatient, but an empty phone gives a bare "smsto:" URI. The intent
     * is started only if some activity resolves it; otherwise nothing happens.
     */
    public void sendMessage(Box box) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        String phone = TextUtils.isEmpty(box.patient.phone) ? "" : box.patient.phone.replace("(","").replace(")","").replace("-", "");
        sendIntent.setData(Uri.parse("smsto:" + phone));

        sendIntent.putExtra("sms_body", getSMSMessage(box));

        if (sendIntent.resolveActivity(getContext().getPackageManager()) != null)
            getContext().startActivity(sendIntent);
    }

    /**
     * Caches the row views of a box row so that rebinding skips findViewById.
     */
    public class ViewHolder {
        TextView patientInfo;
        ListView patientAlarmDrugsListView;
        View sendMessageButton;
        View callButton;
        View patientContainer;
    }

}
