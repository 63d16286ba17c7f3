package br.com.renlalix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renlalix.R;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.model.PatientTime;
import br.com.renlalix.picker.PickerColorsView;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.picker.PickerTimeDialog;

import java.util.ArrayList;

/**
 * Label, time and colour of one of a patient's dose times. The caller's list comes in
 * "patient_times"; the time goes back in "patient_time", and when editing with its
 * "patient_time_position".
 */
public class PatientTimeActivity extends BaseActivity implements PickerDialog.OnItemSelectedListener {

    PatientTime time;
    TextView timeLabel;
    TextView timeTime;
    PickerTimeDialog timeDialog;
    PickerColorsView pickerColorView;

    /**
     * Position of the edited time in "patient_times", -1 for a new one.
     */
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_time_title);
        trackScreen(R.string.activity_time_title);
        setContentView(R.layout.activity_patient_time);
        timeLabel = (TextView)findViewById(R.id.patient_time_label);
        timeTime = (TextView)findViewById(R.id.patient_time_time);
        pickerColorView = (PickerColorsView)findViewById(R.id.colors_picker);

        // The given time itself is edited, so it keeps its row.
        if(isEditing()) {
            time = (PatientTime)getIntent().getSerializableExtra("patient_time");
            position = getIntent().getIntExtra("patient_time_position", -1);
        } else {
            time = new PatientTime();
            time.colorBg = PickerColorsView.Colors.Yellow.colorBg;
            time.colorText = PickerColorsView.Colors.Yellow.colorText;
            position = -1;
        }
        timeLabel.setText(time.label);
        pickerColorView.setSelectedColor(time.colorBg);

        timeDialog = new PickerTimeDialog(this, R.string.activity_time_title);
        timeDialog.setOnItemSelectedListener(this);
        // Fires onItemSelected, which writes the time text.
        timeDialog.setValue(new PatientDrugTime(time.hour, time.minutes));
    }

    public void showTimeDialog(View view) {timeDialog.show();}

    public void save() {
        time.label = timeLabel.getText().toString();
        time.colorBg = pickerColorView.getSelectedColorBg();
        time.colorText = pickerColorView.getSelectedColorText();

        if(TextUtils.isEmpty(time.label) || time.colorText == null) {
            Toast.makeText(this,getText(R.string.model_is_not_valid),Toast.LENGTH_LONG).show();
        } else if(hasSameTime()) {
            Toast.makeText(this,getText(R.string.patient_time_exists),Toast.LENGTH_LONG).show();
        } else {
            Intent data = new Intent();
            data.putExtra("patient_time", time);
            if(isEditing()) {
                data.putExtra("patient_time_position", position);
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Whether another entry of "patient_times" has this hour and minute. The edited entry itself
     * is skipped.
     */
    private boolean hasSameTime() {
        ArrayList<PatientTime> times = (ArrayList<PatientTime>)getIntent().getSerializableExtra("patient_times");
        for(int i=0;i < times.size();i++){
            if(i != position && times.get(i).hour == time.hour && times.get(i).minutes == time.minutes) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemSelected(PickerDialog<?> pickerDialog) {
        time.hour = timeDialog.getValue().hour;
        time.minutes = timeDialog.getValue().minutes;
        timeTime.setText(time.getTimeDescription());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.summary, menu);
        menu.removeItem(R.id.menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_accept) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
