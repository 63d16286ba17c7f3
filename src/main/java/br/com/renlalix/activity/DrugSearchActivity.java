/*
 * Lets the user find a drug by typed name or by scanned barcode, list the matches, and pick one or
 * register a new one. A typed term goes through search(), which queries the local drug table once
 * a sync has happened and otherwise asks the server, whose reply arrives in success() or
 * failure(). A scanned code comes back in onActivityResult() and goes through searchBarCode().
 * Both paths end in setupDrugList(), which swaps in a new adapter and toggles the empty view.
 * Tapping a result opens the drug details, and the insert dialog's buttons return here through
 * onClick(), which builds a PatientDrug for the chosen drug.
 */
package br.com.renlalix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renlalix.R;
import br.com.renlalix.adapter.DrugAdapter;
import br.com.renlalix.api.ApiClient;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.DrugSearchTerm;
import br.com.renlalix.model.ModelsApi;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.picker.InsertDrugDialog;
import br.com.renlalix.sync.DataGetter;
import br.com.renlalix.sync.DataSynchronizer;
import br.com.renlalix.util.AnalyticsEvents;
import br.com.renlalix.util.PermissionUtils;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DrugSearchActivity extends LoadingActivity
    implements Callback<ModelsApi.SearchDrugs>, DialogInterface.OnClickListener {

  /**
   * Intent extra keys read in onCreate. A term is put in the field and searched at once, and the
   * adding flag reveals the insert-drug prompts in the empty and error views. The barcode flag
   * opens the scanner straight away, but only when no term is given.
   */
  public static final String SEARCH_DRUG_TERM_PARAM = "search_drug_term";
  public static final String IS_ADDING_DRUG_PARAM = "is_adding_drug";
  public static final String GO_TO_SEARCH_DRUG_BARCODE_PARAM = "go_to_search_drug_barcode";

  ListView listView;
  View emptyView;
  AutoCompleteTextView termField;
  View insertDrugView;
  DrugAdapter adapter;
  /**
   * Last scanned barcode. Once set it stays set, so errorAction() retries the barcode search
   * rather than the typed text.
   */
  String barCode;
  PatientDrug patientDrug;
  InsertDrugDialog insertDrugDialog;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_drug_search);
    setTitle("Buscar remédios");
    trackScreen("Buscar remédios");

    findViewById(R.id.menu_barcode).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goToScanActivity();
      }
    });

    listView = (ListView) findViewById(R.id.drug_search_results);
    emptyView = findViewById(R.id.drug_search_empty_results);

    insertDrugDialog = new InsertDrugDialog(this);

    insertDrugDialog.setPositiveButton(R.string.finish, this);
    insertDrugDialog.setNegativeButton(R.string.cancel, this);

    insertDrugView = View.inflate(this, R.layout.activity_drug_search_footer, null);
    // Added as a list footer, so the insert-drug row scrolls after the last result.
    listView.addFooterView(insertDrugView);

    if (getIntent().getBooleanExtra(IS_ADDING_DRUG_PARAM, false)) {
      View insertDrugLabel = emptyView.findViewById(R.id.drug_search_empty_insert_drug_button);
      insertDrugLabel.setVisibility(View.VISIBLE);

      View insertDrugMsg = emptyView.findViewById(R.id.drug_search_empty_insert_drug_msg);
      insertDrugMsg.setVisibility(View.VISIBLE);

      // The error view gets the same insert prompts, so a failed search still offers to register
      // the drug by hand.
      View insertDrugButton = errorView.findViewById(R.id.drug_search_error_insert_drug_button);
      insertDrugButton.setVisibility(View.VISIBLE);

      View insertDrugMsgError = errorView.findViewById(R.id.drug_search_error_insert_drug_msg);
      insertDrugMsgError.setVisibility(View.VISIBLE);
    }

    termField = (AutoCompleteTextView) findViewById(R.id.drug_search_term);
    termField.setHint(R.string.search_drug_hint);

    termField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the keyboard's search action starts a search. Returning false for other actions
        // lets the default handling run.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
          termField.dismissDropDown();
          search(textView.getText().toString());
          handled = true;
        }
        return handled;
      }
    });

    // Suggestions come from previously saved search terms. The adapter is rebuilt after each
    // successful search so the new term appears.
    termField.setAdapter(new ArrayAdapter<>(this, R.layout.drug_search_item, DrugSearchTerm.getTerms()));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(DrugSearchActivity.this, DrugDetailsActivity.class);
        AnalyticsEvents.DrugDetails.sendEvent(getApplication());
        // When editing, the incoming extras are copied first and the drug ids written after, so
        // the chosen drug overrides any id already there, and this screen then closes. Otherwise
        // the extras are copied last, so same-named incoming extras win, and this screen stays on
        // the stack. FLAG_ACTIVITY_FORWARD_RESULT passes the details screen's result to whoever
        // started this activity.
        if (isEditing()) {
          intent.putExtras(getIntent().getExtras());
          intent.putExtra("drug_remote_id", adapter.getItem(position).remoteId);
          intent.putExtra("drug_id", adapter.getItem(position).getId());
          startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
          finish();
        } else {
          intent.putExtra("drug_remote_id", adapter.getItem(position).remoteId);
          intent.putExtra("drug_id", adapter.getItem(position).getId());
          intent.putExtras(getIntent().getExtras());
          startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        }
      }
    });

    // A preset term takes precedence over the barcode flag.
    if (getIntent().getExtras().containsKey(SEARCH_DRUG_TERM_PARAM)) {
      termField.setText(getIntent().getStringExtra(SEARCH_DRUG_TERM_PARAM));
      search(getIntent().getStringExtra(SEARCH_DRUG_TERM_PARAM));
    } else if (getIntent().getBooleanExtra(GO_TO_SEARCH_DRUG_BARCODE_PARAM, false)) {
      goToScanActivity();
    }
  }

  public void search(String term) {
    // Only terms of three or more characters are searched. For example "dip" runs, while "di"
    // shows a toast and leaves the list unchanged.
    if (term.length() > 2) {
      show(loadingView);
      // Local search only runs once the drug lists have been synced; until then the server searches
      if (!DataSynchronizer.neverSynced(this, DataGetter.SYNCHRONIZER_NAME)) {
        List<Drug> drugs = Drug.getDrugsByTerm(term);
        // The field's text, not the term argument, is saved to the history. The two match when the
        // call comes from the editor action, from onCreate or from errorAction().
        DrugSearchTerm.addTerm(termField.getText()
            .toString());
        termField.setAdapter(new ArrayAdapter<>(this, R.layout.drug_search_item, DrugSearchTerm.getTerms()));
        setupDrugList(drugs);
      } else {
        // The reply comes back later to success() or failure() on this activity.
        ApiClient.getInstance().searchDrugs(term, this);
      }
    } else {
      Toast.makeText(this, getString(R.string.drug_search_error), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Looks only in the local table, with no server fallback. It puts the code in the field so the
   * user sees what was searched.
   */
  public void searchBarCode(String barCode) {
    show(loadingView);
    List<Drug> drugs = Drug.getDrugsByBarcode(barCode);
    termField.setText(barCode);
    setupDrugList(drugs);
  }

  public void setupDrugList(List<Drug> items) {
    show(contentView);
    // A fresh adapter replaces the old one on every search instead of appending to it.
    adapter = new DrugAdapter(this, items);
    listView.setAdapter(adapter);
    if (adapter.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }
  }

  @Override public void failure(RetrofitError error) {
    // Authentication errors are neither shown nor logged here. Any other error shows the error
    // view and is logged.
    if (!ApiClient.isAuthenticateError(error)) {
      showError(error);
      ApiClient.log("Não buscou remédios", error);
    }
  }

  @Override public void success(ModelsApi.SearchDrugs result, Response response) {
    DrugSearchTerm.addTerm(termField.getText()
        .toString());
    termField.setAdapter(new ArrayAdapter<>(this, R.layout.drug_search_item, DrugSearchTerm.getTerms()));
    setupDrugList(result.items);
  }

  @Override public void onClick(DialogInterface dialogInterface, int which) {
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        Drug drug = insertDrugDialog.getDrug();
        if (drug != null) {
          // When editing, the PatientDrug from the caller's extras gets the new drug and goes back
          // as this activity's result, and the intent's target class is not started. Otherwise a
          // new PatientDrug is built and the patient choice screen is opened. This screen closes
          // in both cases.
          if (isEditing()) {
            Intent intent = new Intent(this, PatientChoiceActivity.class);
               patientDrug = (PatientDrug) getIntent().getSerializableExtra("patient_drug");
               patientDrug.drug = drug;
               intent.putExtra("patient_drug", patientDrug);
               setResult(RESULT_OK, intent);
               finish();
          } else {
            patientDrug = new PatientDrug();
            patientDrug.drug = drug;

            Intent intent = new Intent(this, PatientChoiceActivity.class);
            intent.putExtra("patient_drug", patientDrug);
            startActivity(intent);
            finish();
          }
        } else {
          // Reached when getDrug() returns null.
          Toast.makeText(this, getText(R.string.drug_is_not_valid), Toast.LENGTH_LONG)
              .show();
        }
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        dialogInterface.dismiss();
        break;
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the scanner's OK result is handled, so a cancelled scan leaves the screen as it was.
    if (requestCode == SCAN_BARCODE_REQUEST && resultCode == Activity.RESULT_OK) {
      barCode = data.getStringExtra("barcode_scan");
      searchBarCode(barCode);
    }
  }

  @Override public void errorAction() {
    if (!TextUtils.isEmpty(barCode)) {
      searchBarCode(barCode);
    } else {
      search(termField.getText()
          .toString());
    }
  }

  public static final int SCAN_BARCODE_REQUEST = 1700;

  private void goToScanActivity() {

    // The scanner opens only once the camera permission is granted, and a denial closes this
    // screen.
    PermissionUtils.checkPermission(DrugSearchActivity.this, Manifest.permission.CAMERA, R.string.permission_camera, new PermissionUtils.PermissionResultCallback() {
      @Override
      public void onPermissionGranted(PermissionGrantedResponse response) {
        startActivityForResult(new Intent(DrugSearchActivity.this, BarcodeScanActivity.class), SCAN_BARCODE_REQUEST);
      }

      @Override
      public void onPermissionDenied(PermissionDeniedResponse response) {
        finish();
      }
    });
  }

  /**
   * Prefills the insert dialog with the current typed text as the drug name.
   */
  public void insertDrug(View v) {
    insertDrugDialog.setDrugName(termField.getText()
        .toString());
    insertDrugDialog.show();
  }
}
