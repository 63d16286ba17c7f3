/*
 * Sets up process-wide services when the application starts: crash reporting, the encrypted
 * ActiveAndroid database over SQLCipher with its eleven model classes, Dexter, the periodic sync
 * alarm, UserVoice feedback and Urban Airship push. The instance is kept in a static field so code
 * without a Context can reach one through getContext. The analytics tracker is not built at
 * startup but lazily, on its first request. The database steps run in a fixed order: native
 * libraries are loaded, the database is encrypted, and only then is ActiveAndroid initialized.
 */
package br.com.renlalix;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.alarm.PushReceiver;
import br.com.renlalix.alarm.SyncReceiver;
import br.com.renlalix.model.Alert;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.DrugSearchTerm;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugLog;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.model.PatientTime;
import br.com.renlalix.model.Prescription;
import br.com.renlalix.model.PrescriptionImage;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.karumi.dexter.Dexter;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import io.fabric.sdk.android.Fabric;

import net.sqlcipher.database.SQLiteDatabase;

public class RenlaLixApplication extends Application {
   private Tracker tracker;
   public static final String IS_EDITING = "is_editing";
   public static final String TAG = "RenlaLix";
       
   /**
    * The secondary dex files are installed before any class in them can be needed.
    */
   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      MultiDex.install(this);
   }

   public void onCreate() {
      super.onCreate();
      Fabric.with(this, new Crashlytics());
      // Stored for getContext, which returns null until this line has run.
      context = this;

      Configuration config = new Configuration.Builder(this)
         .addModelClasses(Alert.class, Drug.class, DrugSearchTerm.class,
            Frequency.class, Patient.class,
            PatientDrug.class, PatientDrugLog.class, PatientDrugTime.class,
            PatientTime.class, Prescription.class, PrescriptionImage.class)
         .create();
       
      Dexter.initialize(this);
      
      // SQLCipher's native libraries have to be loaded before the encrypt call below opens the
      // database file.
      SQLiteDatabase.loadLibs(this);
      // A failure to encrypt is only logged and startup goes on, whereas a failure in initialize
      // below stops the app with an IllegalStateException.
      try {
         ActiveAndroid.encrypt(this, config.getDatabaseName(), Cache.PASSWORD);
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         ActiveAndroid.initialize(config);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }

//      Schedules syncing
      if (!AlarmHelper.isScheduledSync(this)) {
         // Scheduled only when AlarmHelper reports no sync alarm yet, while a full sync is started
         // on every launch regardless.
         AlarmHelper.scheduleSync(this);
      }
      SyncReceiver.syncAll();

        Config conf = new Config("your-site.uservoice.example");
        UserVoice.init(conf, this);

        // takeOff must come before PushManager.shared() is used; incoming push intents are then
        // routed to PushReceiver.
        UAirship.takeOff(this);
        PushManager.shared().setIntentReceiver(PushReceiver.class);
        PushManager.enablePush();
   }

   public void onTerminate() {
      super.onTerminate();
      // Android calls onTerminate only in emulated processes, so this dispose does not run on real
      // devices.
      ActiveAndroid.dispose();
   }

   private static Context context;

   public static Context getContext() {
      return context;
   }

   /**
    * Synchronized so that concurrent first calls build a single tracker, which every later call
    * returns. Dry run is off, so hits are really sent.
    */
   synchronized public Tracker getAnalyticsTracker() {
      if (tracker == null) {
         GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
         analytics.setDryRun(false);
         tracker = analytics.newTracker(R.xml.global_tracker);
      }
      return tracker;
   }
}
