/*
 * Picks an interval as an amount from 1 to 30 and a unit, and turns the stored value into a
 * Frequency. The unit column has an extra first row for hours before the Period.UnitTime entries.
 * Hours are stored as unit -1, so every other unit row is its index minus one.
 */
package br.com.renlalix.picker;

import android.content.Context;

import br.com.renlalix.R;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.model.Period;
import br.com.renlalix.util.PickerView;

public class PickerPeriodicDialog extends PickerDialog<Period> implements PickerView.PickerViewDataSource{

    public PickerPeriodicDialog(Context context, int resTitle) {
        super(context, resTitle);
    }

    public PickerPeriodicDialog(Context context) {
        super(context);
    }

    public String getLabel(int column, int row) {
        if (column == 0){
            return "" + (row + 1);
        }else{
            return row == 0 ? "hora(s)" : Period.UnitTime.getDescription(row - 1);
        }
    }

    public int getColumnsSize() {
        return 2;
    }

    public int getRowsSize(int column) {
        return column == 0 ? 30 : Period.UnitTime.values().length + 1;
    }

    @Override
    protected Period getPickerValue() {
        Period period = new Period();
        period.amount = getPickerView().getRowSelected(0) + 1;
        period.unit = getPickerView().getRowSelected(1) - 1;
        return period;
    }

    @Override
    protected void setPickerValue(Period value) {
        getPickerView().setRowSelected(0, value.amount - 1);
        getPickerView().setRowSelected(1, value.unit + 1);
    }

    public Frequency getFrequency(){
        // Reads the stored value, so the result reflects the last OK or setValue and not
        // unconfirmed picker rows.
        Period period = getValue();

        Frequency frequency;
        if (period.unit == -1) {
            // Hourly intervals become a daily count rounded up: amount 5 gives 24 / 5 = 4 with
            // remainder 4, so 5 times, while amount 6 gives exactly 4.
            int times=24 / period.amount;
            if (24 % period.amount != 0) times++;

            frequency = new Frequency(Frequency.TYPE_DAILY, getDescription(), times, null, period.amount, 0);
        }else {
            frequency = new Frequency(Frequency.TYPE_PERIODIC, getDescription(), 1, null, 1, period.getDays() - 1);
        }
        return frequency;
    }

    public String getDescription(){
        Period period = getValue();
        return getContext().getString(R.string.frequency_periodic_description, period.unit == -1 ? period.amount + " hora(s)" : period.getDescription());
    }
}
