/*
 * Shows a patient's drugs on two tabs, the ones in use and the history, each a fragment held by
 * the pager adapter. Row buttons in the two fragments' adapters call back into this activity. Edit
 * and restore open the edit screen, while interrupt and delete store the row position and open a
 * yes/no dialog. A yes in onClick() changes that PatientDrug, and then update() reloads both lists
 * from the patient and pushes them into the fragments. The patient is read lazily from the intent
 * and cached.
 */
package br.com.renlalix.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import br.com.renlalix.R;
import br.com.renlalix.adapter.DrugsHistoryAdapter;
import br.com.renlalix.adapter.DrugsInUseAdapter;
import br.com.renlalix.fragments.DrugsHistoryFragment;
import br.com.renlalix.fragments.DrugsInUseFragment;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.picker.AlertDialog;
import br.com.renlalix.util.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrugsActivity extends BaseActivity
    implements DrugsInUseAdapter.OnDrugsInUseListener,
    DialogInterface.OnClickListener, DrugsHistoryAdapter.OnDrugsHistoryListener, TabLayout.OnTabSelectedListener {

  /**
   * Row positions remembered between opening a dialog and confirming it. onClick() looks the item
   * up again by this index in the fragment's adapter.
   */
  int deleteItemPosition;
  int interruptPosition;
  private TabLayout tabLayout;
  private ViewPager viewPager;
  private DrugViewPagerAdapter viewPagerAdapter;
  private AlertDialog deleteDialog;
  private AlertDialog suspendDialog;

  /**
   * Page indexes. They must match the order in which fragments are added in the adapter and in
   * which tabs are added below.
   */
  public final static int DRUGS_IN_USE_FRAGMENT = 0;
  public final static int DRUGS_HISTORY_FRAGMENT = 1;

  private Patient patient;
  /**
   * Set on the first visit to the history tab, so its send-by-email alert shows once per activity
   * instance.
   */
  private boolean isShowAlertSendEmailDrugs;

  public Patient getPatient() {
    if (patient == null) {
      patient = (Patient) getIntent().getSerializableExtra("patient");
    }

    return patient;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.activity_drugs_title);
    trackScreen(R.string.activity_drugs_title);
    setContentView(R.layout.activity_drugs);

    tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    viewPager = (ViewPager) findViewById(R.id.pager);

    FragmentManager fragmentManager = getSupportFragmentManager();

    // The adapter builds both fragments itself, or takes those restored after a rotation, so the
    // row listeners can be wired before the pager is attached.
    viewPagerAdapter = new DrugViewPagerAdapter(fragmentManager);
    ((DrugsInUseFragment) viewPagerAdapter.fragments.get(DRUGS_IN_USE_FRAGMENT)).getAdapter()
        .setListener(this);
    ((DrugsHistoryFragment) viewPagerAdapter.fragments.get(DRUGS_HISTORY_FRAGMENT)).getAdapter()
        .setListener(this);

    viewPager.setAdapter(viewPagerAdapter);

    tabLayout.addTab(tabLayout.newTab()
        .setText(R.string.drug_in_use_tab_title));
    tabLayout.addTab(tabLayout.newTab()
        .setText(R.string.drug_history_tab_title));
    tabLayout.addOnTabSelectedListener(this);

    // Tabs and pager are linked both ways: the tab listener moves the pager on taps, and this page
    // listener moves the tab on swipes.
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

    // Both dialogs share this activity as click listener and are told apart in onClick() by
    // identity.
    deleteDialog = new AlertDialog(this, R.string.drug_delete_title);
    deleteDialog.setNegativeButton(R.string.no, this);
    deleteDialog.setPositiveButton(R.string.yes, this);

    suspendDialog = new AlertDialog(this, R.string.drug_suspend_title);
    suspendDialog.setNegativeButton(R.string.no, this);
    suspendDialog.setPositiveButton(R.string.yes, this);

    update();
  }

  public void update() {
    Handler handler = new Handler();

    Thread thread = new Thread() {
      @Override public void run() {
        super.run();

        // Example: with in-use drugs A (already taken) and B (not yet taken) and history C, the
        // history tab gets C then A, while the in-use tab still lists A and B.
        final List<PatientDrug> drugsInUse = getPatient().getPatientDrugsInUse();
        List<PatientDrug> drugsHistory = getPatient().getPatientDrugsHistory();
        // Drugs in use that were already taken also appear in the history
        if (drugsInUse != null && !drugsInUse.isEmpty()) {
          List<PatientDrug> patientsDrug = new ArrayList<>();

          for (PatientDrug patientDrug : drugsInUse) {
            if (patientDrug.hasUsed()) {
              patientsDrug.add(patientDrug);
            }
          }

          // The history list is created here only when there are in-use drugs to add, so a null
          // history can still reach setupFragments() when nothing is in use.
          if (drugsHistory == null) {
            drugsHistory = new ArrayList<>();
          }

          drugsHistory.addAll(patientsDrug);
        }

        final List<PatientDrug> finalDrugsHistory = drugsHistory;

        runOnUiThread(new Runnable() {
          @Override public void run() {
            // Skips the update if the activity no longer has a base context by the time this runs.
            if (getBaseContext() != null) {
              setupFragments(drugsInUse, finalDrugsHistory);
            }
          }
        });
      }
    };

    handler.post(thread);
  }

  /**
   * Hands each list to its fragment by index. These are the adapter's fragment instances, the same
   * ones the pager shows.
   */
  public void setupFragments(List<PatientDrug> drugsInUse, List<PatientDrug> drugsHistory) {
    ((DrugsInUseFragment) viewPagerAdapter.fragments.get(DRUGS_IN_USE_FRAGMENT)).setDrugs(drugsInUse);
    ((DrugsHistoryFragment) viewPagerAdapter.fragments.get(DRUGS_HISTORY_FRAGMENT)).setDrugs(drugsHistory);
  }

  @Override public void onTabSelected(TabLayout.Tab tab) {
    viewPager.setCurrentItem(tab.getPosition());

    if (!isShowAlertSendEmailDrugs && tab.getPosition() == DRUGS_HISTORY_FRAGMENT) {
      isShowAlertSendEmailDrugs = true;
      ((DrugsHistoryFragment) viewPagerAdapter.fragments.get(DRUGS_HISTORY_FRAGMENT)).showAlertSendForEmailDrugs();
    }
  }

  @Override public void onTabUnselected(TabLayout.Tab tab) {
  }

  @Override public void onTabReselected(TabLayout.Tab tab) {
  }

  @Override public void onEditClick(DrugsInUseAdapter adapter, View view, int position, long id) {
    goToEdit(adapter.getItem(position));
  }

  @Override public void onInterruptClick(DrugsInUseAdapter adapter, View view, int position, long id) {
    interruptPosition = position;
    suspendDialog.setMessage(
        String.format("%s\n%s", getString(R.string.drug_interrupt_message), adapter.getItem(position).drug.name));
    suspendDialog.show();
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        // Interrupting sets the end date to now before suspend(). Deleting is skipped for an entry
        // that has no id.
        if (dialog.equals(suspendDialog)) {
          PatientDrug patientDrug = ((DrugsInUseFragment) viewPagerAdapter.fragments.get(DRUGS_IN_USE_FRAGMENT)).getAdapter()
              .getItem(interruptPosition);
          patientDrug.dateEnd = new Date();
          patientDrug.suspend();
        } else if (dialog.equals(deleteDialog)) {
          PatientDrug patientDrug = ((DrugsHistoryFragment) viewPagerAdapter.fragments.get(DRUGS_HISTORY_FRAGMENT)).getAdapter()
              .getItem(deleteItemPosition);
          if (patientDrug.getId() != null) {
            patientDrug.delete();
          }
        }

        // Reloads after either change so both tabs reflect it.
        update();
        dialog.dismiss();
        break;

      case DialogInterface.BUTTON_NEGATIVE:
        dialog.dismiss();
        break;
    }
  }

  @Override public void onRestoreClick(DrugsHistoryAdapter adapter, View view, int position, long id) {
    PatientDrug patientDrug = adapter.getItem(position);

    Patient patient = patientDrug.patient;
    // Restoring is refused while the patient already uses the same drug. Otherwise it opens the
    // edit screen as edit does.
    if (patient.isUsingMedicine(patientDrug.drug)) {
      Toast.makeText(this, getText(R.string.patient_is_using_drug), Toast.LENGTH_LONG)
          .show();
    } else {
      goToEdit(patientDrug);
    }
  }

  public void goToEdit(PatientDrug patientDrug) {
    // The edit screen receives the entry together with its getTimes() list.
    Helper.goToEditPatientDrug(this, patientDrug, patientDrug.getTimes());
  }

  @Override public void onDeleteClick(DrugsHistoryAdapter adapter, View view, int position, long id) {
    deleteItemPosition = position;
    deleteDialog.setMessage(
        String.format("%s\n%s", getString(R.string.drug_delete_message), adapter.getItem(position).drug.name));
    deleteDialog.show();
  }

  /**
   * Fixed two-page adapter that serves fragments from a prebuilt list instead of creating them in
   * getItem().
   */
  public class DrugViewPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments;

    public DrugViewPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);

      // After a rotation the manager has already restored the pages, under the tags
      // FragmentPagerAdapter gives them, and the pager shows those again, not new ones.
      Fragment drugsInUse = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + DRUGS_IN_USE_FRAGMENT);
      Fragment drugsHistory = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + DRUGS_HISTORY_FRAGMENT);
      if (drugsInUse == null) drugsInUse = new DrugsInUseFragment();
      if (drugsHistory == null) drugsHistory = new DrugsHistoryFragment();

      fragments = new ArrayList<>(2);
      fragments.add(drugsInUse);
      fragments.add(drugsHistory);

      // Retained fragments survive configuration changes as the same instances, so the tag lookup
      // above can find them again.
      drugsInUse.setRetainInstance(true);
      drugsHistory.setRetainInstance(true);
    }

    @Override public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override public int getCount() {
      return fragments.size();
    }
  }
}
