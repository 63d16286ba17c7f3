/*
 * Shows each drug time of a box as its drug name, its dosage, and an icon for its logged status on
 * a given day.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugLog;
import br.com.renlalix.model.PatientDrugTime;

import java.util.Date;
import java.util.List;

public class BoxTimeDrugAdapter extends ArrayAdapter<PatientDrugTime> {
    Date day;

    public BoxTimeDrugAdapter(Context context, List<PatientDrugTime> objects, Date day) {
        // The base adapter inflates and recycles the row layout and first fills drug_name with the
        // item's text, which getView then replaces with the HTML drug name.
        super(context, R.layout.box_time_drug_item, R.id.drug_name, objects);
        this.day = day;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        v = super.getView(position, v, parent);
        PatientDrug patientDrug = getItem(position).patientDrug;
        ((TextView)v.findViewById(R.id.drug_name)).setText(Html.fromHtml(patientDrug.drug.name));
        ((TextView)v.findViewById(R.id.drug_amount)).setText(Html.fromHtml(patientDrug.getDosageDescription()));

        ImageView imageStatus = (ImageView)v.findViewById(R.id.drug_use_indicator);
        // The status is looked up for the day given at construction. Any value outside the four
        // known statuses shows the empty icon.
        switch (getItem(position).getStatus(day)) {
            case PatientDrugLog.STATUS_USED:
                imageStatus.setImageResource(R.drawable.ic_diary_ok);
                break;

            case PatientDrugLog.STATUS_POSTPONE:
                imageStatus.setImageResource(R.drawable.ic_diary_postpone);
                break;

            case PatientDrugLog.STATUS_IGNORED:
                imageStatus.setImageResource(R.drawable.ic_diary_ignore);
                break;

            case PatientDrugLog.STATUS_FORGETFUL:
                imageStatus.setImageResource(R.drawable.ic_diary_doubt);
                break;

            default:
                imageStatus.setImageResource(R.drawable.ic_diary_empty);
                break;
        }

        return v;
    }
}
