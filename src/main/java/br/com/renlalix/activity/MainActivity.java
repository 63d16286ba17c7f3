package br.com.renlalix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.PatientBoxAdapter;
import br.com.renlalix.helper.NavigationMenuHelper;
import br.com.renlalix.model.Alert;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.Patient;
import br.com.renlalix.sync.DataDeleter;
import br.com.renlalix.sync.DataGetter;
import br.com.renlalix.sync.DataSynchronizer;
import br.com.renlalix.sync.DataUpdater;
import br.com.renlalix.util.AnalyticsEvents;
import br.com.renlalix.util.Banner;
import br.com.renlalix.util.EventBus;
import br.com.renlalix.util.Tutorial;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Date;

/**
 * Home screen: today's box of each patient, the side drawer and the main banner.
 */
public class MainActivity extends BaseActivity {

    PatientBoxAdapter adapter;
    NavigationMenuHelper navigationMenuHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        trackScreen("Principal");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationMenuHelper = new NavigationMenuHelper();
        navigationMenuHelper.create(toolbar, (FrameLayout) findViewById(R.id.side_menu),
                (DrawerLayout) findViewById(R.id.drawer_layout), this);

        adapter = new PatientBoxAdapter(Patient.getPatientsForBox());
        ((ListView) findViewById(R.id.patient_list)).setAdapter(adapter);

        ImageView banner = (ImageView) findViewById(R.id.banner);
        banner.setImageResource(Banner.getMain().resView);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BannerActivity.class)
                        .putExtra(BannerActivity.EXTRA_URL, Banner.BANNER_URL));
            }
        });

        // On the first start the bundled lists are loaded, and the sync dates set, so the drugs
        // can be searched before any sync has run.
        if (DataSynchronizer.neverSynced(this, DataGetter.SYNCHRONIZER_NAME)) {
            loadLists();
        }

        // The helper continues each chain when its dialog is closed.
        if (!Tutorial.acceptTermsUse(this)) {
            Tutorial.TermsUse.show(this, navigationMenuHelper);
        }
        Tutorial.Main.show(this, navigationMenuHelper);
    }

    protected void loadLists() {
        showLoading();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Drug.loadDrugs(getApplicationContext());
                Alert.loadAlerts(getApplicationContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                DataSynchronizer.setPreferencesFirstSyncDate(MainActivity.this, DataGetter.SYNCHRONIZER_NAME);
                DataSynchronizer.setPreferencesFirstSyncDate(MainActivity.this, DataUpdater.SYNCHRONIZER_NAME);
                DataSynchronizer.setPreferencesFirstSyncDate(MainActivity.this, DataDeleter.SYNCHRONIZER_NAME);
                hideLoading();
            }
        }.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.register(this);
    }

    @Override
    protected void onStop() {
        EventBus.unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The date is set again so the boxes follow the day when the screen comes back.
        adapter.setDate(new Date());
        adapter.changeItems(Patient.getPatientsForBox());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListsSyncComplete(EventBus.ListsSyncCompleteEvent event) {
        adapter.changeItems(Patient.getPatientsForBox());
    }

    public void searchDrug(View view) {
        AnalyticsEvents.SearchDrug.sendEvent(getApplication());
        Intent intent = new Intent(this, DrugSearchActivity.class);
        intent.putExtra("is_adding_drug", true);
        startActivity(intent);
    }
}
