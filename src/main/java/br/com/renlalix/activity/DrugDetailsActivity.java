/*
 * Shows one drug's name, laboratory, composition and info sections, either from local data or from
 * the server. If the lists synchronizer has never completed, callApi shows the loading view and
 * fetches the drug by remote id. This activity is the Retrofit callback: success fills the views,
 * while failure shows the error state, whose retry comes back through errorAction. Otherwise
 * setupDrugDetails reads the drug from the local store by remote or local id. The use button
 * passes the drug on, either returning it to an editing caller or starting the patient or posology
 * choice.
 */
package br.com.renlalix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.api.ApiClient;
import br.com.renlalix.model.Alert;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.DrugInfo;
import br.com.renlalix.model.ModelsApi;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.sync.DataGetter;
import br.com.renlalix.sync.DataSynchronizer;
import br.com.renlalix.util.Helper;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DrugDetailsActivity extends LoadingActivity implements Callback<ModelsApi.DrugDetails> {

    public static final String DRUG_REMOTE_ID = "drug_remote_id";
    public static final String DRUG_ID = "drug_id";
    /**
     * When this extra is true, the use button is hidden and the screen is read-only.
     */
    public static final String ONLY_VIEW = "only_view";
    Drug drug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_drug_deatils_title);
        setContentView(R.layout.activity_drug_details);
        trackScreen(R.string.activity_drug_deatils_title);
        findViewById(R.id.drug_use_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrug();
            }
        });
        if(getIntent().getBooleanExtra(ONLY_VIEW, false))
            findViewById(R.id.drug_use_btn).setVisibility(View.GONE);

        // Without a completed "LISTS_GETTER" sync the local lists are not available, so the drug is
        // asked of the server instead.
        if(DataSynchronizer.neverSynced(this, DataGetter.SYNCHRONIZER_NAME)) {
            callApi();
        }else{
            setupDrugDetails();
        }
    }

    protected void selectDrug() {
        // There are three routes. In editing mode, the new drug replaces the one on the
        // PatientDrug that was passed in, and the result is returned to the caller. When a patient
        // is already known, the flow goes straight to posology. Otherwise a patient still has to
        // be chosen.
        if(getIntent().getBooleanExtra("is_editing", false)) {
            PatientDrug patientDrug = (PatientDrug) getIntent().getSerializableExtra("patient_drug");
            patientDrug.drug = drug;
            Intent intent = new Intent(this, PatientChoiceActivity.class);
            intent.putExtra("patient_drug", patientDrug);
            setResult(RESULT_OK, intent);
            finish();
        }
        else if(getIntent().getExtras().containsKey("patient")) {
            PatientDrug patientDrug = new PatientDrug();
            patientDrug.drug = drug;
            patientDrug.patient = (Patient) getIntent().getSerializableExtra("patient");
            Intent intent = new Intent(this, PosologyActivity.class);
            intent.putExtra("patient_drug", patientDrug);
            startActivity(intent);
        }else {
            PatientDrug patientDrug = new PatientDrug();
            patientDrug.drug = drug;
            Intent intent = new Intent(this, PatientChoiceActivity.class);
            intent.putExtra("patient_drug", patientDrug);
            startActivity(intent);
        }
    }

    public void setupDrugDetails() {
        String remoteId = getIntent().getStringExtra(DRUG_REMOTE_ID);
        // A remote id takes precedence. Without one, the local id is used, and it defaults to 0
        // when missing.
        if(TextUtils.isEmpty(remoteId))
            drug = Drug.getDrug(getIntent().getLongExtra(DRUG_ID, 0));
        else
            drug = Drug.getDrug(getIntent().getStringExtra(DRUG_REMOTE_ID));

        // The info list is hidden in the local path; only the summary, prescription, alerts and
        // extra info come from local data.
        findViewById(R.id.drug_info).setVisibility(View.GONE);
        // When no drug is found, the views keep their layout defaults.
        if(drug != null) {
            ((TextView) findViewById(R.id.drug_name)).setText(Helper.fromHtml(drug.name));
            ((TextView) findViewById(R.id.drug_laboratory)).setText(Helper.fromHtml(drug.laboratory));
            if(DataSynchronizer.neverSynced(this, DataGetter.SYNCHRONIZER_NAME))
                ((TextView) findViewById(R.id.drug_composition)).setText(Helper.fromHtml(drug.composition));
            else
                ((TextView) findViewById(R.id.drug_composition)).setText(Helper.fromHtml(drug.getCompositionDescription()));
            if(drug.summary == null)
                findViewById(R.id.summary_content).setVisibility(View.GONE);
            else
                ((TextView) findViewById(R.id.summary)).setText(drug.summary);
            if(drug.prescription == null)
                findViewById(R.id.prescription_content).setVisibility(View.GONE);
            else
                ((TextView) findViewById(R.id.prescription_description)).setText(drug.prescription);
            // Local alerts are Alert objects, so they use DrugAlertsAdapter (alertType and
            // precaution) rather than DrugInfoAdapter.
            if(drug.getAlerts() == null || drug.getAlerts().isEmpty()) {
                findViewById(R.id.drug_alerts).setVisibility(View.GONE);
                findViewById(R.id.drug_alerts_title_divider).setVisibility(View.GONE);
            }else {
                ((ListView) findViewById(R.id.drug_alerts)).setAdapter(new DrugAlertsAdapter(this, drug.getAlerts(), R.color.alert_font));
            }
            if(TextUtils.isEmpty(drug.infoExtra)) {
                findViewById(R.id.drug_info_extra).setVisibility(View.GONE);
                findViewById(R.id.drug_info_extra_divider).setVisibility(View.GONE);
            }
            else
                ((TextView) findViewById(R.id.drug_info_extra)).setText(drug.infoExtra);
        }
    }

    public void callApi() {
        show(loadingView);
        // This path requires DRUG_REMOTE_ID, because the server is queried only by remote id.
        ApiClient.getInstance().getDrugDetails(getIntent().getStringExtra(DRUG_REMOTE_ID), this);
    }

    @Override
    public void errorAction() {
        // The retry repeats the whole request, including switching back to the loading view.
        callApi();
    }

    @Override
    public void failure(RetrofitError error) {
        showError(error);
        ApiClient.log("Erro no detalhes de remédio", error);
    }

    @Override
    public void success(ModelsApi.DrugDetails details, Response response) {
        // The content view is switched in before the fields are filled.
        show(contentView);

        drug = details.drug;
        // Server data has no summary or prescription here, so both sections are always hidden in
        // this path.
        findViewById(R.id.summary_content).setVisibility(View.GONE);
        findViewById(R.id.prescription_content).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.drug_name)).setText(Helper.fromHtml(drug.name));
        ((TextView) findViewById(R.id.drug_laboratory)).setText(Helper.fromHtml(drug.laboratory));
        ((TextView) findViewById(R.id.drug_composition)).setText(Helper.fromHtml(drug.composition));
        if(drug.infos == null || drug.infos.isEmpty()) {
            findViewById(R.id.drug_info).setVisibility(View.GONE);
            findViewById(R.id.drug_info_divider).setVisibility(View.GONE);
        }else {
            ((ListView) findViewById(R.id.drug_info)).setAdapter(new DrugInfoAdapter(this, drug.infos, R.color.actionbar_bg));
        }
        if(drug.alerts == null || drug.alerts.isEmpty()) {
            findViewById(R.id.drug_alerts).setVisibility(View.GONE);
            findViewById(R.id.drug_alerts_title_divider).setVisibility(View.GONE);
        }else {
            ((ListView) findViewById(R.id.drug_alerts)).setAdapter(new DrugInfoAdapter(this, drug.alerts, R.color.alert_font));
        }
        if(TextUtils.isEmpty(drug.infoExtra)) {
            findViewById(R.id.drug_info_extra).setVisibility(View.GONE);
            findViewById(R.id.drug_info_extra_divider).setVisibility(View.GONE);
        }
        else
            ((TextView) findViewById(R.id.drug_info_extra)).setText(drug.infoExtra);
    }

    /**
     * The (View) parameter matches the signature Android uses for click handlers. The drug's
     * remote id becomes the search term, so drug must already be loaded.
     */
    public void goToDrugstore(View view) {
        startActivity(new Intent(this, DrugstoreSearchActivity.class)
            .putExtra("search_drug_term", drug.remoteId));
    }

    public static class DrugInfoAdapter extends ArrayAdapter<DrugInfo> {

        int resColor;
        public DrugInfoAdapter(Context context, List<DrugInfo> objects, int resColor) {
            // The base ArrayAdapter inflates or reuses drug_info_item and first fills R.id.title
            // with the item's toString(). getView then overwrites both text views.
            super(context, R.layout.drug_info_item, R.id.title, objects);
            this.resColor = resColor;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            DrugInfo info = getItem(position);
            TextView title = ((TextView) view.findViewById(R.id.title));
            // The title is upper-cased before HTML parsing, which also upper-cases the tag names;
            // HTML tags are case-insensitive, so they still parse.
            title.setText(Html.fromHtml(info.title.toUpperCase()));
            // resColor is a colour resource id, not a colour value, and is resolved on every bind.
            title.setTextColor(getContext().getResources().getColor(resColor));
            ((TextView) view.findViewById(R.id.description)).setText(Html.fromHtml(info.description));
            return view;
        }
    }

    public static class DrugAlertsAdapter extends ArrayAdapter<Alert> {

        int resColor;
        public DrugAlertsAdapter(Context context, List<Alert> objects, int resColor) {
            super(context, R.layout.drug_info_item, R.id.title, objects);
            this.resColor = resColor;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Alert info = getItem(position);
            TextView title = ((TextView) view.findViewById(R.id.title));
            // The alert type is shown as the upper-cased title, with its precaution text as the
            // description below.
            title.setText(Helper.fromHtml(info.alertType.toUpperCase()));
            title.setTextColor(ContextCompat.getColor(getContext(), resColor));
            ((TextView) view.findViewById(R.id.description)).setText(Helper.fromHtml(info.precaution));
            return view;
        }
    }
}
