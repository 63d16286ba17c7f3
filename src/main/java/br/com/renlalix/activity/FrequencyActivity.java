package br.com.renlalix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renlalix.R;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.model.Period;
import br.com.renlalix.picker.PickerDayOfWeekView;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.picker.PickerFrequencyDailyDialog;
import br.com.renlalix.picker.PickerPeriodDialog;
import br.com.renlalix.picker.PickerPeriodicDialog;
import br.com.renlalix.util.Tutorial;

/**
 * A custom frequency of one of four kinds: times a day, days of the week, every so many hours or
 * days, or days in use followed by days of pause. It is returned under Frequency.FREQUENCY_PARAM.
 */
public class FrequencyActivity extends BaseActivity implements PickerDialog.OnItemSelectedListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    RadioGroup types;
    PickerDayOfWeekView weekDays;
    TextView daily;
    TextView periodic;
    TextView daysUsing;
    TextView daysStop;

    PickerFrequencyDailyDialog dailyDialog;
    PickerPeriodicDialog periodicDialog;
    PickerPeriodDialog daysUsingDialog;
    PickerPeriodDialog daysStopDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_frequency_title);
        trackScreen(R.string.activity_frequency_title);
        setContentView(R.layout.activity_frequency);

        types = (RadioGroup) findViewById(R.id.frequency_types);
        types.setOnCheckedChangeListener(this);
        weekDays = (PickerDayOfWeekView) findViewById(R.id.frequency_week_days);
        daily = (TextView) findViewById(R.id.frequency_daily_value);
        periodic = (TextView) findViewById(R.id.frequency_periodic_value);
        daysUsing = (TextView) findViewById(R.id.frequency_days_using);
        daysStop = (TextView) findViewById(R.id.frequency_days_stop);
        daily.setOnClickListener(this);
        periodic.setOnClickListener(this);
        daysUsing.setOnClickListener(this);
        daysStop.setOnClickListener(this);

        dailyDialog = new PickerFrequencyDailyDialog(this);
        periodicDialog = new PickerPeriodicDialog(this, R.string.frequency_type_periodic);
        daysUsingDialog = new PickerPeriodDialog(this, R.string.frequency_days_using);
        daysStopDialog = new PickerPeriodDialog(this, R.string.frequency_days_stop);
        dailyDialog.setOnItemSelectedListener(this);
        periodicDialog.setOnItemSelectedListener(this);
        daysUsingDialog.setOnItemSelectedListener(this);
        daysStopDialog.setOnItemSelectedListener(this);

        // Each kind but the weekly one starts with a value, so only the weekly one can be
        // incomplete. Unit -1 of the periodic picker is hours.
        dailyDialog.setValue(1);
        periodicDialog.setValue(new Period(8, -1));
        daysUsingDialog.setValue(new Period(21, 0));
        daysStopDialog.setValue(new Period(7, 0));

        Tutorial.CustomFrequencyMain.show(this, null);
    }

    @Override
    public void onItemSelected(PickerDialog<?> pickerDialog) {
        if (pickerDialog.equals(dailyDialog)) {
            daily.setText(getString(R.string.frequency_daily_description, dailyDialog.getValue()));
        } else if (pickerDialog.equals(periodicDialog)) {
            periodic.setText(periodicDialog.getDescription());
        } else if (pickerDialog.equals(daysUsingDialog)) {
            daysUsing.setText(String.format("%s: %s", getString(R.string.frequency_days_using), daysUsingDialog.getValue().getDescription()));
        } else if (pickerDialog.equals(daysStopDialog)) {
            daysStop.setText(String.format("%s: %s", getString(R.string.frequency_days_stop), daysStopDialog.getValue().getDescription()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frequency_daily_value:
                dailyDialog.show();
                break;
            case R.id.frequency_periodic_value:
                periodicDialog.show();
                break;
            case R.id.frequency_days_using:
                daysUsingDialog.show();
                break;
            case R.id.frequency_days_stop:
                daysStopDialog.show();
                break;
        }
    }

    /**
     * Each kind shows its tutorial when it is first chosen.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.frequency_daily:
                Tutorial.CustomFrequencyDialy.show(this, null);
                break;
            case R.id.frequency_weekly:
                Tutorial.CustomFrequencyWeekly.show(this, null);
                break;
            case R.id.frequency_periodic:
                Tutorial.CustomFrequencyPeriodic.show(this, null);
                break;
            case R.id.frequency_custom:
                Tutorial.CustomFrequencyCustom.show(this, null);
                break;
        }
    }

    public void accept() {
        Frequency frequency;
        switch (types.getCheckedRadioButtonId()) {
            case R.id.frequency_weekly:
                if (TextUtils.isEmpty(weekDays.getSelected())) {
                    Toast.makeText(this, getText(R.string.frequency_week_days_empty), Toast.LENGTH_LONG).show();
                    return;
                }
                frequency = new Frequency(Frequency.TYPE_WEEK,
                        getString(R.string.frequency_weekly_description, weekDays.getSelectedDescription()),
                        1, weekDays.getSelected(), 0, 0);
                break;
            case R.id.frequency_periodic:
                frequency = periodicDialog.getFrequency();
                break;
            case R.id.frequency_custom:
                Period using = daysUsingDialog.getValue();
                Period stop = daysStopDialog.getValue();
                frequency = new Frequency(Frequency.TYPE_PERIODIC,
                        getString(R.string.frequency_custom_description, using.getDescription(), stop.getDescription()),
                        1, null, using.getDays(), stop.getDays());
                break;
            default:
                int times = dailyDialog.getValue();
                frequency = new Frequency(Frequency.TYPE_DAILY,
                        getString(R.string.frequency_daily_description, times), times, null, 0, 0);
        }

        Intent data = new Intent();
        data.putExtra(Frequency.FREQUENCY_PARAM, frequency);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.posology, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_accept) {
            accept();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
