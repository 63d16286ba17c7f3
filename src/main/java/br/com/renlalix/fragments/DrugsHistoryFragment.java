/*
 * Shows a patient's drug history in a list and lets the user email it as plain text. setDrugs
 * fills a lazily created adapter, and that same adapter is the source for the email.
 * showAlertSendForEmailDrugs starts a background task that formats the adapter's drugs into one
 * text block. When the task finishes, it asks for confirmation through the host activity's dialog,
 * and a yes opens a send intent through a chooser. The task field holds the latest task so that
 * onDestroy can cancel it.
 */
package br.com.renlalix.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.renlalix.R;
import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.adapter.DrugsHistoryAdapter;
import br.com.renlalix.model.PatientDrug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrugsHistoryFragment extends BaseFragment {

    /**
     * Created by getAdapter on first use; it holds both the rows shown and the drugs that get
     * emailed.
     */
    private DrugsHistoryAdapter adapter;

    private SendEmailAsync sendEmailAsync;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragments_drugs_history, container, false);

        ListView drugsListView = (ListView) root.findViewById(R.id.drugs);
        drugsListView.setAdapter(getAdapter());

        // Gives onDestroy a task to cancel even when no send has run; cancelling a task that never
        // ran only marks it cancelled.
        this.sendEmailAsync = new SendEmailAsync();

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    /**
     * Replaces the adapter's contents and notifies it so the list redraws; it works before or
     * after the view exists because both paths go through getAdapter.
     */
    public void setDrugs(List<PatientDrug> drugs) {
        getAdapter().setDrugs(drugs);
        getAdapter().notifyDataSetChanged();
    }

    public DrugsHistoryAdapter getAdapter() {
        // Starts from an empty list, so the list view and setDrugs end up sharing one adapter
        // whichever of them runs first.
        if (this.adapter == null) {
            this.adapter = new DrugsHistoryAdapter(getActivity(), new ArrayList<PatientDrug>());
        }
        return adapter;
    }

    public void showAlertSendForEmailDrugs() {
        // With an empty list nothing happens: no task and no dialog.
        if (getAdapter().getCount() >= 1) {
            // An AsyncTask can only run once, so a new one is needed for each send
            this.sendEmailAsync = new SendEmailAsync();
            this.sendEmailAsync.execute(getAdapter().getDrugs());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true allows a running doInBackground to be interrupted, and a cancelled task
        // skips onPostExecute.
        this.sendEmailAsync.cancel(true);
    }

    /**
     * Takes the drug list, reports no progress, and returns the email body; the body is an empty
     * string when there are no params or the list is null or empty.
     */
    private class SendEmailAsync extends AsyncTask<List<PatientDrug>, Void, String> {

        /**
         * The application's: the list is formatted on the worker thread, by which time the
         * fragment may be detached, as a retained one is on rotation.
         */
        private final Context context = RenlaLixApplication.getContext();

        @Override
        protected String doInBackground(List<PatientDrug>... params) {

            String emailDescription = "";
            if (params.length == 0) {
                emailDescription = "";
            } else {
                List<PatientDrug> patientsDrugs = params[0];
                if (patientsDrugs != null && !patientsDrugs.isEmpty()) {
                    emailDescription = getListDrugFormatted(patientsDrugs);
                }
            }

            return emailDescription;
        }

        @Override
        protected void onPostExecute(final String result) {
            try {
                // The fragment can be detached by the time the worker finishes, and then no dialog
                // is shown. Any exception raised while showing the dialog is logged instead of
                // crashing.
                if (getBaseActivity() != null)
                    getBaseActivity().dialog(R.string.alert_drug_history_title_email, R.string.alert_drug_history_title_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog callback runs later on the UI thread and sends the text
                            // the worker already built.
                            sendEmail(result);
                        }
                    }, R.string.yes, R.string.no);
            } catch (Exception e) {
                Log.e(RenlaLixApplication.TAG, "Não mostrou o envio do histórico", e);
            }
        }

        /**
         * Each drug becomes six lines (name, dosage, amount, duration, start, end) followed by a
         * blank line, so two drugs give two blocks each ending in two newlines.
         */
        private String getListDrugFormatted(List<PatientDrug> listPatientDrugs) {

            String listDescription = "";
            for (PatientDrug patientDrug : listPatientDrugs) {
                String drugName = context.getString(R.string.alert_drug_history_name_drug, patientDrug.drug.name);
                String drugDosage = context.getString(R.string.alert_drug_history_dosage, patientDrug.getDosageDescription());
                String drugAmount = context.getString(R.string.alert_drug_history_quantity, patientDrug.getAmountFormated());
                String drugDurantion = context.getString(R.string.alert_drug_history_duration, patientDrug.getDurationFormated(context));
                String drugDateStart = context.getString(R.string.alert_drug_history_begin, formatDate(patientDrug.dateStart));

                String drugDateEnd = "";
                // A drug that has been used and has no end date gets an "in use since" start line.
                // Its end line stays empty, which leaves its sixth line blank.
                if (patientDrug.hasUsed() && patientDrug.dateEnd == null) {
                    drugDateStart = context.getString(R.string.alert_drug_history_in_use_since, formatDate(patientDrug.dateStart));
                } else {
                    drugDateEnd = context.getString(R.string.alert_drug_history_end, formatDate(patientDrug.dateEnd));
                }

                String drugDescription = String.format("%s\n%s\n%s\n%s\n%s\n%s\n\n", drugName, drugDosage, drugAmount, drugDurantion, drugDateStart, drugDateEnd);

                listDescription += drugDescription;
            }

            return listDescription;
        }

        private void sendEmail(String description) {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // Restricts the intent to the package com.google.android.gm, so only that app is
            // offered in the chooser.
            emailIntent.setPackage("com.google.android.gm");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.alert_drug_history_title_email));
            emailIntent.putExtra(Intent.EXTRA_TEXT, description);
            try {
                // When no activity can take the intent, the exception is swallowed and the user
                // sees nothing happen.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.app_name)));
            } catch (ActivityNotFoundException ex) {}
        }
    }

    /**
     * Formats as two-digit day/month/year, then the quoted literal word, then 24-hour hour:minute
     * in the default time zone. A new SimpleDateFormat is made on each call because instances are
     * not thread-safe and this one is called from the worker thread.
     */
    public String formatDate(Date date) {
        return new SimpleDateFormat("dd/MM/yy 'ás' HH:mm").format(date);
    }
}
