/*
 * Picks a Period as an amount from 1 to 30 in column 0 and a time unit in column 1, whose row
 * index is the index used by Period.UnitTime.
 */
package br.com.renlalix.picker;

import android.content.Context;

import br.com.renlalix.model.Period;
import br.com.renlalix.util.PickerView;

public class PickerPeriodDialog extends PickerDialog<Period> implements PickerView.PickerViewDataSource{

    public PickerPeriodDialog(Context context, int resTitle) {
        super(context, resTitle);
    }

    public PickerPeriodDialog(Context context) {
        super(context);
    }

    public String getLabel(int column, int row) {
        return column == 0 ? "" + (row + 1) : Period.UnitTime.getDescription(row);
    }

    public int getColumnsSize() {
        return 2;
    }

    public int getRowsSize(int column) {
        return column == 0 ? 30 : Period.UnitTime.values().length;
    }

    @Override
    protected Period getPickerValue() {
        Period period = new Period();
        // The amount is the row plus one, so row 0 gives 1; the unit is the row index unchanged.
        period.amount = getPickerView().getRowSelected(0) + 1;
        period.unit = getPickerView().getRowSelected(1);
        return period;
    }

    @Override
    protected void setPickerValue(Period value) {
        getPickerView().setRowSelected(0, value.amount - 1);
        getPickerView().setRowSelected(1, value.unit);
    }
}
