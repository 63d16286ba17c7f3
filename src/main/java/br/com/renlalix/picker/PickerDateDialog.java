/*
 * Wraps a platform DatePicker in the PickerDialog flow, converting between Date values and the
 * picker's year, month and day. Bounds are set from Helper.beginOfDay, and a today button picks
 * the current date and closes.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import br.com.renlalix.R;
import br.com.renlalix.util.Helper;

import java.util.Calendar;
import java.util.Date;

public class PickerDateDialog
        extends PickerDialog<Date> {
    DatePicker pickerView;

    public PickerDateDialog(Context context) {
        super(context);
    }

    public PickerDateDialog(Context context, int resTitle) {
        super(context, resTitle);
    }

    @Override
    public int getResourceLayout() {
        return R.layout.picker_date_dialog;
    }

    @Override
    protected void init() {
        super.init();

        pickerView = (DatePicker) findViewById(R.id.picker);
        // Blocking descendant focus keeps the picker's inner text fields from taking focus, so the
        // date is changed by scrolling or tapping rather than by typing.
        pickerView.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        findViewById(R.id.today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current date through setValue and closes at once, without waiting for
                // OK.
                setValue(new Date());
                dismiss();
            }
        });
    }

    public void setTodayButtonVisibility(int visibility) {
        findViewById(R.id.today).setVisibility(visibility);
    }

    public void setMinDate(Date date) {
        pickerView.setMinDate(Helper.beginOfDay(date).getTime());
    }

    public void setMaxDate(Date date) {
        pickerView.setMaxDate(Helper.beginOfDay(date).getTime());
    }

    @Override
    public void setValue(Date date) {
        super.setValue(date);
    }

    @Override
    protected Date getPickerValue() {
        Calendar pickerDate = Calendar.getInstance();
        // Hour, minute and second are set to zero in the default time zone; the month passes
        // straight through, because DatePicker and Calendar both count months from zero.
        pickerDate.set(pickerView.getYear(), pickerView.getMonth(), pickerView.getDayOfMonth(), 0, 0, 0);
        return pickerDate.getTime();
    }

    @Override
    protected void setPickerValue(Date date) {
        // A null date leaves the picker on its previous date. The listener is notified by setValue
        // alone, so Cancel, which only puts the stored date back, notifies no one.
        if (date != null) {
            Calendar pickerDate = Calendar.getInstance();
            pickerDate.setTime(date);
            // Calendar.MONTH is zero-based like DatePicker's month, so no adjustment is needed
            // here either.
            pickerView.updateDate(pickerDate.get(Calendar.YEAR), pickerDate.get(Calendar.MONTH),
                    pickerDate.get(Calendar.DATE));
        }
    }
}
