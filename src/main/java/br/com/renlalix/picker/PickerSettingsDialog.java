/*
 * Picks an integer from min to max in steps of interval, and wires its own data source after the
 * constructor stores those bounds.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.support.annotation.StringRes;

import br.com.renlalix.R;
import br.com.renlalix.util.PickerView;

public class PickerSettingsDialog extends PickerDialog<Integer> {

    public PickerSettingsDialog(Context context, int max, int min, int interval, @StringRes int title) {
        super(context, title);
        this.max = max;
        this.min = min;
        this.interval = interval;
        // configure must follow the field assignments, because the data source reads max, min and
        // interval; the base init does not wire this picker, since the class is not a data source
        // itself.
        configure();
    }

    int max;

    int min;

    int interval;

    protected void configure(){
        pickerView = (PickerView) findViewById(R.id.picker);
        pickerView.setDataSource(new PickerView.PickerViewDataSource() {

            public int getRowsSize(int i) {
                return (max - min) / interval + 1;
            }

            public String getLabel(int column, int row) {
                return "" + getValue(column, row);
            }

            public int getColumnsSize() {
                return 1;
            }
        });
    }

    protected int getValue(int column, int row){
        return interval * row + min;
    }

    @Override
    protected Integer getPickerValue() {
        return getValue(0, getPickerView().getRowSelected(0));
    }

    @Override
    protected void setPickerValue(Integer value) {
        // Division truncates, so a value between steps selects the lower step: with min 5 and
        // interval 5, the value 23 gives (23 - 5) / 5 = 3, shown as 20.
        getPickerView().setRowSelected(0, (value - min) / interval);
    }

}
