/*
 * Shows the about screen: the app version, the date of the last data sync, a credits link and a
 * link to the project's website. The credits tap logs an analytics event and then opens
 * CreditsActivity, and the site tap hands the URL to whatever app handles ACTION_VIEW.
 */
package br.com.renlalix.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.sync.DataSynchronizer;
import br.com.renlalix.sync.DataUpdater;
import br.com.renlalix.util.AnalyticsEvents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AboutActivity class
 * <p/>
 * Activity used to show the details and credits of the application
 */
public class AboutActivity extends BaseActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setTitle(R.string.side_menu_about);
      setContentView(R.layout.about);

      trackScreen(R.string.side_menu_about);

      findViewById(R.id.about_jera).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            AnalyticsEvents.JeraCredits.sendEvent(getApplication());

            startActivity(new Intent(AboutActivity.this, CreditsActivity.class));
         }
      });

      findViewById(R.id.site_link).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
               Uri.parse("http://www.medicine-site.example/"));
            startActivity(browserIntent);
         }
      });


      // If the package lookup or the date parse throws, the rest of this block is skipped and the
      // version and date views keep their layout text.
      try {
         ((TextView) findViewById(R.id.about_version)).setText("VERSÃO " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

         // The sync date is stored as year-month-day with dashes and shown as day/month/year with
         // slashes, so only the order and separators change.
         SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
         SimpleDateFormat sdfOrigin = new SimpleDateFormat("yyyy-MM-dd");
         // The date comes from the last sync recorded under DataUpdater's synchronizer name.
         Date dateToShow = sdfOrigin.parse(DataSynchronizer.getLastSyncDate(this, DataUpdater.SYNCHRONIZER_NAME));
         String formatedDate = sdf.format(dateToShow);
         ((TextView) findViewById(R.id.database_version)).setText(formatedDate);
      } catch (PackageManager.NameNotFoundException | ParseException ignored) {
      }
   }
}
