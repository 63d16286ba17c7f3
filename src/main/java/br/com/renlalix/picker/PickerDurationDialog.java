/*
 * Picks a duration as an amount from 1 to 30 and a time unit, or marks it continuous with a switch
 * that hides the picker. The overridden init runs inside the base constructor after super.init has
 * wired pickerView, then finds the switch and matches the picker's visibility to it.
 * getPickerValue and setPickerValue convert between rows and a Duration: the amount row is the
 * amount minus one and the unit row is the unit index.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import br.com.renlalix.R;
import br.com.renlalix.model.Period;
import br.com.renlalix.util.PickerView;

public class PickerDurationDialog extends PickerDialog<PickerDurationDialog.Duration> implements PickerView.PickerViewDataSource{

    SwitchCompat continuosSwitch;

    public PickerDurationDialog(Context context, int resTitle) {
        super(context, resTitle);
    }

    public PickerDurationDialog(Context context) {
        super(context);
    }

    @Override
    public int getResourceLayout() {
        return R.layout.picker_duration_dialog;
    }

    @Override
    protected void init() {
        super.init();
        // continuosSwitch has no initializer, so the value assigned here during the base
        // constructor is not reset afterwards.
        continuosSwitch = (SwitchCompat) findViewById(R.id.continuos_switch);
        continuosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkShowPickerView();
            }
        });

        // Applies the initial switch state, since the listener only reacts to later changes.
        checkShowPickerView();
    }

    protected void checkShowPickerView(){
        pickerView.setVisibility(isContinuos() ? View.GONE : View.VISIBLE);
    }

    public String getLabel(int column, int row) {
        return column == 0 ? "" + (row + 1) : Period.UnitTime.values()[row].description;
    }

    public int getColumnsSize() {
        return 2;
    }

    public int getRowsSize(int column) {
        return column == 0 ? 30 : Period.UnitTime.values().length;
    }

    protected boolean isContinuos(){
        return continuosSwitch.isChecked();
    }

    @Override
    protected Duration getPickerValue() {
        Duration duration = new Duration();
        duration.continuos = continuosSwitch.isChecked();
        // Row 0 shows 1, so the amount is the row plus one; row 6, for example, gives 7.
        duration.amount = getPickerView().getRowSelected(0) + 1;
        duration.unit = getPickerView().getRowSelected(1);
        return duration;
    }

    @Override
    protected void setPickerValue(Duration value) {
        // Cancel before any value was set leaves the picker as it is.
        if (value == null) return;
        continuosSwitch.setChecked(value.continuos);
        getPickerView().setRowSelected(0, value.amount - 1);
        getPickerView().setRowSelected(1, value.unit);
    }

    public static class Duration extends Period{
        public boolean continuos;
        public Duration(){
            super();
        }

        public Duration(boolean continuos, int amount, int unit) {
            this.continuos = continuos;
            this.amount = amount;
            this.unit = unit;
        }
    }
}
