/*
 * Shows and edits two alarm settings, the postpone time and the alarm text, with the values
 * AlarmHelper stores as the only source. Each dialog is preloaded with the stored value. Its
 * listener writes the new value back through AlarmHelper and then calls showValues, so the labels
 * always reread storage rather than the dialogs.
 */
package br.com.renlalix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.picker.AlarmTextDialog;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.picker.PickerSettingsDialog;

/**
 * The alarm settings: postpone time and alarm text, both kept by AlarmHelper.
 */
public class SettingsActivity extends BaseActivity implements PickerDialog.OnItemSelectedListener,
        AlarmTextDialog.OnAlarmTextChanged {

    TextView postponeTime;
    TextView alarmText;
    PickerSettingsDialog postponeTimeDialog;
    AlarmTextDialog alarmTextDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.side_menu_configs);
        trackScreen(R.string.side_menu_configs);
        setContentView(R.layout.activity_settings);
        postponeTime = (TextView)findViewById(R.id.settings_postpone_time);
        alarmText = (TextView)findViewById(R.id.settings_alarm_text);

        // Picked in minutes, 5 to 60; AlarmHelper keeps seconds.
        postponeTimeDialog = new PickerSettingsDialog(this, 60, 5, 5, R.string.settings_postpone_time);
        // The value is set before the listener, so opening the screen saves nothing.
        postponeTimeDialog.setValue(AlarmHelper.getPostponeTime(this) / 60);
        postponeTimeDialog.setOnItemSelectedListener(this);

        // Preloaded with the stored text, or with AlarmHelper's default if none is stored.
        alarmTextDialog = new AlarmTextDialog(this);
        alarmTextDialog.setAlarmText(AlarmHelper.getAlarmMessage(this));
        alarmTextDialog.setListener(this);

        // Fills the labels once, before any change.
        showValues();
    }

    protected void showValues() {
        // Stored seconds are shown as whole minutes: the default of 300 shows 5. Integer division
        // drops any remainder, though values saved here are always multiples of 60.
        postponeTime.setText(getString(R.string.settings_postpone_time_value, AlarmHelper.getPostponeTime(this) / 60));
        alarmText.setText(AlarmHelper.getAlarmMessage(this));
    }

    public void showPostponeTimeDialog(View view) {postponeTimeDialog.show();}

    public void showAlarmTextDialog(View view) {alarmTextDialog.show();}

    @Override
    public void onItemSelected(PickerDialog<?> pickerDialog) {
        // Back to seconds: picking 15 stores 900, which postponeAlarm turns into 900000
        // milliseconds.
        AlarmHelper.setPostponeTime(this, postponeTimeDialog.getValue() * 60);
        showValues();
    }

    @Override
    public void onAlarmTextChanged(AlarmTextDialog dialog, String text) {
        // Stored with apply, so showValues right after already reads the new text from the
        // preferences.
        AlarmHelper.setAlarmMessage(this, text);
        showValues();
    }
}
