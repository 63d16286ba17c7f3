/*
 * Picks how many times a day, from 1x to 24x, in one column whose row index is the count minus
 * one; row 2, for example, is labelled 3x and yields 3.
 */
package br.com.renlalix.picker;

import android.content.Context;

import br.com.renlalix.R;
import br.com.renlalix.util.PickerView;

public class PickerFrequencyDailyDialog extends PickerDialog<Integer> implements PickerView.PickerViewDataSource{

    public PickerFrequencyDailyDialog(Context context, int resTitle) {
        super(context, resTitle);
    }

    public PickerFrequencyDailyDialog(Context context) {
        super(context);
        // Only this constructor sets a default title; the other constructor takes the title from
        // resTitle.
        setTitle(R.string.choice_frequency_title);
    }

    public String getLabel(int column, int row) {
        return "" + (row + 1 ) + "x";
    }

    public int getColumnsSize() {
        return 1;
    }

    public int getRowsSize(int column) {
        return 24;
    }

    @Override
    protected Integer getPickerValue() {
        return getPickerView().getRowSelected(0) + 1;
    }

    @Override
    protected void setPickerValue(Integer value) {
        getPickerView().setRowSelected(0, value - 1);
    }
}
