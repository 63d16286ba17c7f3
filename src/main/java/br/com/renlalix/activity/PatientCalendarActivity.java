/*
 * Shows one patient's medication boxes day by day in a swipeable DayViewPager, under a header in
 * the patient's colours and above an animated banner. The patient comes from the intent extra
 * patient, and an optional box_day extra sets the starting day. The previous and next buttons,
 * swipes and a date picker all move the pager. onPageSelected keeps the day label and the picker
 * in step with the pager, and BoxDayAdapter builds each page's list from Box.generate.
 */
package br.com.renlalix.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.BoxTimeAdapter;
import br.com.renlalix.adapter.DayPagerAdapter;
import br.com.renlalix.adapter.DayViewPager;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.Patient;
import br.com.renlalix.picker.PickerDateDialog;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.util.AnalyticsEvents;
import br.com.renlalix.util.Banner;
import br.com.renlalix.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatientCalendarActivity extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener,PickerDialog.OnItemSelectedListener{

    PickerDateDialog dateDialog;
    DayViewPager pager;
    TextView dayTextView;
    /**
     * Weekday and month names follow the device locale; onPageSelected then fixes the letter case
     * of the result.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM yy",Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_calendar);


        setTitle("Remédios do Dia");
        trackScreen("Remédios do Dia");
        findViewById(R.id.main_bar).setOnClickListener(this);
        findViewById(R.id.day_prev).setOnClickListener(this);
        findViewById(R.id.day_next).setOnClickListener(this);
        dateDialog = new PickerDateDialog(this,R.string.main_date_dialog_title);
        dateDialog.setOnItemSelectedListener(this);
        dayTextView = (TextView) findViewById(R.id.day);
        pager = (DayViewPager) findViewById(R.id.box_pager);
        // BoxDayAdapter renders each day page, and this activity's onPageSelected follows every
        // page change.
        pager.config(new BoxDayAdapter());
        pager.setOnPageChangeListener(this);
        // The extras are checked step by step so a missing intent or missing bundle just leaves
        // the pager on its default day.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("box_day")){
            pager.setDay((Date)getIntent().getSerializableExtra("box_day"));
        }
        configureBanner();

        // Called by hand so the label and the picker show the first day before any swipe; the
        // position argument is ignored because the day is read from the pager.
        onPageSelected(0);

        // Color.parseColor throws on strings it cannot parse, so colorText and colorBg must be
        // colour strings such as #RRGGBB.
        int color = Color.parseColor(getPatientSelected().colorText);

        TextView patientNameTextView = (TextView)findViewById(R.id.patient_name);
        patientNameTextView.setText(getPatientSelected().name);
        patientNameTextView.setTextColor(color);

        findViewById(R.id.patient_item).setBackgroundColor(Color.parseColor(getPatientSelected().colorBg));
        ImageView patientAvatar = (ImageView)findViewById(R.id.patient_avatar);
        patientAvatar.setImageResource(R.drawable.ic_avatar_green);
        // SRC_ATOP tints only the avatar's opaque pixels, so one drawable can take on any
        // patient's text colour.
        patientAvatar.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private void configureBanner() {
        // Builds a looping animation of five frames; each frame takes a drawable and a duration
        // from getRandonBanner.
        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(ContextCompat.getDrawable(this,Banner.getRandonBanner().resView),Banner.getRandonBanner().bannerTime);
        animation.addFrame(ContextCompat.getDrawable(this,Banner.getRandonBanner().resView),Banner.getRandonBanner().bannerTime);
        animation.addFrame(ContextCompat.getDrawable(this,Banner.getRandonBanner().resView),Banner.getRandonBanner().bannerTime);
        animation.addFrame(ContextCompat.getDrawable(this,Banner.getRandonBanner().resView),Banner.getRandonBanner().bannerTime);
        animation.addFrame(ContextCompat.getDrawable(this,Banner.getRandonBanner().resView),Banner.getRandonBanner().bannerTime);
        animation.setOneShot(false);

        ImageView imageAnim = (ImageView) findViewById(R.id.banner);
        imageAnim.setBackgroundDrawable(animation);
        imageAnim.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sponsor.example/"));
                startActivity(browserIntent);
            }
        });
        // Starts the frame cycle; setOneShot(false) above makes it repeat.
        animation.start();
    }

    @Override
    protected void onStart() {
        // Pages are rebuilt on every start, so boxes are generated again and changes made in
        // screens opened from here show on return.
        super.onStart();
        pager.getPagerAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.main_bar:
                goToDay(view);
                break;
            case R.id.day_prev:
                goToPrevDay(view);
                break;
            case R.id.day_next:
                goToNextDay(view);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.patient_calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Opens the drug search in add mode with this patient attached.
        if (item.getItemId() == R.id.menu_add_medicine) {
            AnalyticsEvents.SearchDrug.sendEvent(getApplication());
            Intent intent = new Intent(this, DrugSearchActivity.class);
            intent.putExtra("is_adding_drug", true);
            intent.putExtra("patient", getPatientSelected());
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPageSelected(int position) {
        String date = dateFormat.format(pager.getDay());
        // Capitalises only the first letter and lowercases the rest, for example "segunda-feira,
        // 05 MAR 18" becomes "Segunda-feira, 05 mar 18".
        date = date.substring(0, 1).toUpperCase() + date.substring(1).toLowerCase();
        dayTextView.setText(date);
        // Keeps the picker on the shown day, so it opens there.
        dateDialog.setValue(pager.getDay());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    public void goToPrevDay(View view) {pager.goToPrev();}

    public void goToNextDay(View view) {pager.goToNext();}

    public void goToDay(View view){
        dateDialog.show();
    }

    @Override
    public void onItemSelected(PickerDialog<?> pickerDialog) {
        if(pickerDialog.equals(dateDialog)){
            // Both dates are compared at the start of their day, so picking the day already shown,
            // even at another hour, leaves the pager alone.
            if(Helper.beginOfDay(pager.getDay()).compareTo(Helper.beginOfDay(dateDialog.getValue())) != 0){
                pager.setDay(dateDialog.getValue());
            }
        }
    }

    public class BoxDayAdapter implements DayPagerAdapter.DayAdapter {
        @Override
        public View getView(Date day, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = View.inflate(parent.getContext(), R.layout.box_day_item,null);
            }
            View empty = convertView.findViewById(R.id.empty_day);
            ListView list = (ListView)convertView.findViewById(R.id.box_day_item);
            if(getPatientSelected() != null) {
                // The same day is passed as both range bounds, so only that day's boxes are
                // generated.
                List<Box> boxes = Box.generate(getPatientSelected(), day, day, false,false);
                list.setAdapter(new BoxTimeAdapter(parent.getContext(), boxes, day));
                if(boxes.isEmpty()){
                    empty.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                } else {
                    empty.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a patient only the empty view is made visible; the list's visibility is
                // left as it was.
                empty.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    public Patient getPatientSelected(){
        // Read from the intent on every call; nothing is kept in a field.
        return (Patient)getIntent().getSerializableExtra("patient");
    }

    public void goToListDrugs(View view) {
        Intent intent = new Intent(this,DrugsActivity.class);
        intent.putExtra("patient",getPatientSelected());
        startActivity(intent);
    }

    public void goToEdit(View view) {
        // The key patient matches PatientActivity.PATIENT_PARAM; no position extra is sent, so
        // PatientActivity falls back to -1.
        Intent intent = new Intent(this,PatientActivity.class);
        intent.putExtra("patient",getPatientSelected());
        intent.putExtra("is_editing", true);
        startActivity(intent);
    }
}
