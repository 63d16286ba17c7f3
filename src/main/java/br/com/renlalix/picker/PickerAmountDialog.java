/*
 * Lets the user pick a dose as a whole number from 0 to 100 plus a fraction, shown in two
 * PickerView columns that this class describes as their data source. getPickerValue adds the two
 * selections into a Double, and setPickerValue splits a Double back into the two rows.
 */
package br.com.renlalix.picker;

import android.content.Context;

import br.com.renlalix.util.PickerView;

public class PickerAmountDialog
        extends PickerDialog<Double>
        implements PickerView.PickerViewDataSource {

    public PickerAmountDialog(Context context) {
        super(context);
    }

    public PickerAmountDialog(Context context, int resTitle) {
        super(context, resTitle);
    }

    @Override
    public int getRowsSize(int column) {
        // Column 0 has rows 0 to 100; column 1 has rows 0 to 9 for tenths plus rows 10 and 11 for
        // quarters.
        return column == 0 ? 101 : 12;
    }

    @Override
    public String getLabel(int column, int row) {
        if (column == 1 && row > 9) {
            switch (row) {
                case 10:
                    return "1/4";
                case 11:
                    return "3/4";
            }

        }
        // Row 5 of the fraction column reads 1/2 instead of ,5; other fraction rows read as a
        // comma and the digit, for example ,3.
        return column == 1 && row == 5 ? "1/2" : column == 0 ? row + "" : "," + row;
    }

    @Override
    public int getColumnsSize() {
        return 2;
    }

    /**
     * Maps the fraction row back to a value: row 10 gives 0.25, row 11 gives 0.75, and any other
     * row n gives n/10, so row 5 gives 0.5 either way.
     */
    protected double getDecimalPickerValue() {
        double decimal;
        switch (getPickerView().getRowSelected(1)) {
            case 10:
                decimal = 0.25;
                break;
            case 11:
                decimal = 0.75;
                break;
            default:
                if (getPickerView().getRowSelected(1) == 5) {
                    decimal = 0.5;
                }
                else {
                    decimal = getPickerView().getRowSelected(1) / 10.0;
                }
        }

        return decimal;
    }

    @Override
    protected Double getPickerValue() {
        // Whole row 3 with fraction row 10 gives 3.25.
        return getPickerView().getRowSelected(0) + getDecimalPickerValue();
    }

    @Override
    protected void setPickerValue(Double amount) {
        if (amount == null) {
            amount = 0.0;
        }

        int integer = amount.intValue();
        double decimal = amount - integer;

        getPickerView().setRowSelected(0, integer);
        // Exact comparison works for quarters because 0.25 and 0.75 are exact in binary. Other
        // fractions are cut down to tenths by the cast, after a tiny nudge: 2.3 - 2 comes out just
        // under 0.3, and its row is still ",3".
        if (decimal == 0.25) {
            getPickerView().setRowSelected(1, 10);
        }
        else if (decimal == 0.75) {
            getPickerView().setRowSelected(1, 11);
        }
        else {
            getPickerView().setRowSelected(1, (int) (decimal * 10 + 1e-9));
        }
    }
}
