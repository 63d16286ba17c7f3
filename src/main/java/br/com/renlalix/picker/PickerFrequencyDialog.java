package br.com.renlalix.picker;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import br.com.renlalix.R;
import br.com.renlalix.activity.BaseActivity;
import br.com.renlalix.activity.FrequencyActivity;
import br.com.renlalix.activity.PosologyActivity;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.util.PickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickerFrequencyDialog extends PickerDialog<Frequency> implements PickerView.PickerViewDataSource{

    /**
     * Built lazily as a copy, so adding or removing entries leaves Frequency.defaultFrequencies
     * unchanged.
     */
    List<Frequency> frequencies;

    /**
     * Caller activity. Used to start a new activity when the caller is PosologyActivity
     */
    BaseActivity caller;

    public List<Frequency> getFrequencies() {
        if(frequencies == null){
            frequencies = new ArrayList<Frequency>(Arrays.asList(Frequency.defaultFrequencies));
        }
        return frequencies;
    }

    public PickerFrequencyDialog(Context context, int resTitle, BaseActivity caller) {
        super(context, resTitle);
        // caller is still null while init runs. It is read only later, when the custom frequency
        // view is clicked.
        this.caller = caller;
    }

    public PickerFrequencyDialog(Context context, BaseActivity caller) {
        super(context);
        this.caller = caller;
    }

    @Override
    public int getResourceLayout() {
        return R.layout.picker_frequency_dialog;
    }

    @Override
    protected void init() {
        super.init();
        // custom_frequency must be present in this dialog's layout.
        findViewById(R.id.custom_frequency).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goToFrequency(view);
            }
        });
    }

    public String getLabel(int column, int row) {
        return getFrequencies().get(row).description;
    }

    public int getColumnsSize() {
        return 1;
    }

    public int getRowsSize(int column) {
        return getFrequencies().size();
    }

    /**
     * Open FrequencyActivity. Only if caller is PosologyActivity.
     * @param view
     */
    public void goToFrequency(View view){
        // For any other caller the click does nothing. The result goes to PosologyActivity with
        // REQUEST_FREQUENCY, and the dialog stays open.
        if (caller instanceof PosologyActivity){
            Intent intent = new Intent(caller, FrequencyActivity.class);
            caller.startActivityForResult(intent, PosologyActivity.REQUEST_FREQUENCY);
        }
    }

    @Override
    protected Frequency getPickerValue() {
        return getFrequencies().get(getPickerView().getRowSelected(0));
    }

    @Override
    protected void setPickerValue(Frequency value) {
        // Cancel before any value was set leaves the picker as it is.
        if (value == null) return;
        for (int i = 0; i < getFrequencies().size(); i++) {
            // Entries are matched by description. If none matches, the selected row is left as it
            // was.
            if (getFrequencies().get(i).description.equals(value.description)) {
                getPickerView().setRowSelected(0, i);
                break;
            }
        }
    }

}
