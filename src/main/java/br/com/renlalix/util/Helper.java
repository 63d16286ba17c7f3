package br.com.renlalix.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;

import br.com.renlalix.R;
import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.activity.PosologyActivity;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static helpers for dates, html texts, photos and the device location.
 */
public class Helper {

    /**
     * A null text gives an empty one (inserted drugs have no laboratory).
     */
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }

    /**
     * The given day at 00:00:00.000.
     */
    public static Date beginOfDay(Date date) {
        return getDate(date, 0, 0);
    }

    /**
     * The given day at hour:minutes, seconds and milliseconds zeroed.
     */
    public static Date getDate(Date day, int hour, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static boolean isSameDate(Date date1, Date date2) {
        return beginOfDay(date1).getTime() == beginOfDay(date2).getTime();
    }

    /**
     * Whole days from the day of from to the day of to, whatever their times; negative when to is
     * the earlier. Rounded, so a daylight saving day of 23 or 25 hours still counts as one.
     */
    public static int getDaysBetween(Date from, Date to) {
        return (int) Math.round((beginOfDay(to).getTime() - beginOfDay(from).getTime())
                / (double) DateUtils.DAY_IN_MILLIS);
    }

    /**
     * The most recent last known location of the enabled providers. Null when there is none or
     * neither location permission is granted.
     */
    public static Location getLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Null for an empty path, a missing file or one that is not an image.
     */
    public static Drawable getPhoto(Context context, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists())
            return null;

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Empty for null, the "today" text for today, else the localized date with the year (also
     * Patient.getBirhDateFormated's text).
     */
    public static String getDateFormatted(Context context, Date date) {
        if (date == null)
            return "";

        return DateUtils.isToday(date.getTime()) ? context.getString(R.string.today)
                : DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Opens PosologyActivity to edit the drug; the times go as an ArrayList, which is how
     * TimesActivity reads "patient_drug_times".
     */
    public static void goToEditPatientDrug(Context context, PatientDrug patientDrug, List<PatientDrugTime> times) {
        Intent intent = new Intent(context, PosologyActivity.class);
        intent.putExtra(RenlaLixApplication.IS_EDITING, true);
        intent.putExtra(PatientDrug.PATIENT_DRUG_PARAM, patientDrug);
        intent.putExtra(PatientDrug.PATIENT_DRUG_TIMES_PARAM, new ArrayList<>(times));
        context.startActivity(intent);
    }
}
