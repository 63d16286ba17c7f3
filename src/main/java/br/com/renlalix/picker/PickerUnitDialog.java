/*
 * Picks one string from the values array given to the constructor, where each row is the matching
 * array index.
 */
package br.com.renlalix.picker;

import android.content.Context;

import br.com.renlalix.util.PickerView;

public class PickerUnitDialog extends PickerDialog<String> implements PickerView.PickerViewDataSource{

    String[] values;

    public PickerUnitDialog(Context context, int resTitle, String[] values) {
        super(context, resTitle);
        this.values = values;
        // The base constructor wires the picker while values is still null, so it reports 0 rows;
        // the picker is updated only after the array is assigned.
        getPickerView().update();
    }

    public PickerUnitDialog(Context context, String[] values) {
        super(context);
        this.values = values;
        getPickerView().update();
    }

    public int getRowsSize(int column) {
        return values == null ? 0 : values.length;
    }

    public String getLabel(int column, int row) {
        return values == null ? "" : values[row];
    }

    public int getColumnsSize() {
        return 1;
    }

    @Override
    protected String getPickerValue() {
        return values[getPickerView().getRowSelected(0)];
    }

    @Override
    protected void setPickerValue(String value) {
        // A value not in the array leaves the selection unchanged; with duplicates, the first
        // match wins.
        for(int i=0; i< values.length; i++){
            if (values[i].equals(value)){
                getPickerView().setRowSelected(0, i);
                break;
            }
        }
    }
}
