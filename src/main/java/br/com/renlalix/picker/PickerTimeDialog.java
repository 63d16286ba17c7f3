/*
 * Picks a time of day as an hour from 00 to 23 and a minute in five-minute steps from 00 to 55,
 * with a third one-row column showing the fixed label h.
 */
package br.com.renlalix.picker;

import android.content.Context;

import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.util.PickerView;

public class PickerTimeDialog extends PickerDialog<PatientDrugTime> implements PickerView.PickerViewDataSource {

    public int getRowsSize(int column) {
        if (column == 0) return 24;

        return column == 1 ? 12 : 1;
    }

    public String getLabel(int column, int row) {
        if (column == 2){
            return "h";
        }else{
            if (column == 0){
                return String.format("%02d", row);
            }else{
                return String.format("%02d", row * 5);
            }
        }
    }

    public int getColumnsSize() {
        return 3;
    }

    public PickerTimeDialog(Context context) {
        super(context);
    }

    public PickerTimeDialog(Context context, int resTitle) {
        super(context, resTitle);
    }

    @Override
    protected PatientDrugTime getPickerValue() {
        // The hour is the row index itself; the minutes are the row times five.
        return new PatientDrugTime(getPickerView().getRowSelected(0), getPickerView().getRowSelected(1) * 5);
    }

    @Override
    protected void setPickerValue(PatientDrugTime value) {
        getPickerView().setRowSelected(0, value.hour);
        // Minutes map to rows by truncating division, so 17 selects row 3 and reads back as 15.
        getPickerView().setRowSelected(1, value.minutes / 5);
    }
}
