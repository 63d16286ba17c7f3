/*
 * Shows a finished patient drug with its dose times, both taken from the intent extras, and stores
 * them on accept. A new drug is saved as it is. An edit is compared with its source, and if it
 * differs its start and the source's end are moved to the next due dose before both are saved. The
 * delete menu item, present only for edits, asks for confirmation and deletes the source. Both
 * accept and delete end at goToHome.
 */
package br.com.renlalix.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.picker.AlertDialog;
import br.com.renlalix.util.Tutorial;

import java.util.ArrayList;

/**
 * Last step of a prescription: shows "patient_drug" with its "patient_drug_times" and saves them.
 * An edited drug (patientDrugSource set) is saved as a new version that follows its source.
 */
public class SummaryActivity extends BaseActivity implements DialogInterface.OnClickListener {

    PatientDrug patientDrug;
    ArrayList<PatientDrugTime> times;
    AlertDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_summary_title);
        trackScreen(R.string.activity_summary_title);
        setContentView(R.layout.activity_summary);

        // Both extras must be present: the views below dereference these objects straight away,
        // and the unchecked cast of the times relies on the sender having put an ArrayList.
        patientDrug = (PatientDrug) getIntent().getSerializableExtra("patient_drug");
        times = (ArrayList<PatientDrugTime>) getIntent().getSerializableExtra("patient_drug_times");

        ((TextView) findViewById(R.id.patient_name)).setText(patientDrug.patient.name);
        ((TextView) findViewById(R.id.drug_name)).setText(Html.fromHtml(patientDrug.drug.name));
        ((TextView) findViewById(R.id.drug_amount)).setText(patientDrug.getDosageDescription());
        ((TextView) findViewById(R.id.drug_frequency)).setText(patientDrug.frequency.description);
        ((TextView) findViewById(R.id.drug_times)).setText(TextUtils.join(", ", times));
        ((TextView) findViewById(R.id.drug_duration)).setText(patientDrug.getDurationFormated(this));
        ((TextView) findViewById(R.id.drug_date_start)).setText(patientDrug.getDateStartFormated(this));
        ((TextView) findViewById(R.id.alarm)).setText(patientDrug.alarm ? R.string.yes : R.string.no);
        ((TextView) findViewById(R.id.observations)).setText(patientDrug.observations);

        // One dialog with this activity as the listener for both buttons; onClick tells them apart
        // by which.
        deleteDialog = new AlertDialog(this, R.string.drug_delete_title);
        deleteDialog.setNegativeButton(R.string.no, this);
        deleteDialog.setPositiveButton(R.string.yes, this);

        Tutorial.Sumary.show(this, null);
    }

    /**
     * An unchanged edit saves nothing. A changed one starts when the next dose is due and ends its
     * source there, if the source is still in use then.
     */
    public void save() {
        // No source means a new drug, saved with its times.
        if (patientDrug.patientDrugSource == null) {
            patientDrug.save(times);
        } else if (!patientDrug.isEqualSource(times)) {
            patientDrug.dateStart = patientDrug.calculeDateStart(times);
            // Example: a source ending on day 20 with a new start on day 10 is cut to day 10. A
            // source already ending on day 5 keeps that end, and an open source (null end) gets
            // day 10.
            if (patientDrug.patientDrugSource.dateEnd == null || patientDrug.patientDrugSource.dateEnd.after(patientDrug.dateStart))
                patientDrug.patientDrugSource.dateEnd = patientDrug.dateStart;
            // The source's new end is stored before the new version is saved.
            patientDrug.patientDrugSource.save();
            patientDrug.save(times);
        }
        // Reached in every case, including an unchanged edit that saved nothing.
        goToHome();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                // Only an edited drug reaches this, since the menu item is removed otherwise, so
                // patientDrugSource is not null here.
                patientDrug.patientDrugSource.delete();
                goToHome();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.summary, menu);
        // Only an edited drug has a source to delete.
        if (patientDrug.patientDrugSource == null) {
            menu.removeItem(R.id.menu_delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items handled here count as consumed, and the rest go to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_accept:
                save();
                break;
            case R.id.menu_delete:
                // The fixed message, with the drug name on a second line.
                deleteDialog.setMessage(String.format("%s\n%s", getString(R.string.drug_delete_message), patientDrug.drug.name));
                deleteDialog.show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
