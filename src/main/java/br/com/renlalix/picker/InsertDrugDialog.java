/*
 * Collects the fields of a new drug in a dialog titled from insert_drug_title: name, laboratory,
 * composition, one unit and a continuous flag. Views are looked up inside the inflated form.
 * getDrug turns their current contents into an unsaved Drug when the required fields are filled.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.Drug;

public class InsertDrugDialog extends android.support.v7.app.AlertDialog {
    View contentView;
    LinearLayout titleView;

    TextView drugName;
    TextView drugLaboratory;
    TextView drugComposition;
    TextView drugUnits;
    SwitchCompat continuosSwitch;

    public InsertDrugDialog(Context context) {
        super(context);
        init();
    }

    public void setTitle(int resTitle) {
        setTitle(getContext().getText(resTitle));
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            TextView dialogTitle = (TextView) titleView.findViewById(R.id.title);
            dialogTitle.setText(title);
        }
    }

    protected void init() {
        contentView = View.inflate(getContext(), R.layout.insert_drug_dialog, null);
        titleView = (LinearLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        titleView.addView(contentView);
        setView(titleView);

        // These lookups go through the overridden findViewById, which searches contentView, so
        // contentView has to be assigned above; otherwise each would be null.
        drugName = (TextView) findViewById(R.id.drug_name);
        drugLaboratory = (TextView) findViewById(R.id.drug_laboratory);
        drugComposition = (TextView) findViewById(R.id.drug_composition);
        drugUnits = (TextView) findViewById(R.id.drug_units);
        continuosSwitch = (SwitchCompat) findViewById(R.id.drug_continuos);

        setTitle(R.string.insert_drug_title);
    }

    /**
     * Searches only the inflated form, not the title header or the dialog buttons, and returns
     * null before init has set contentView.
     */
    public View findViewById(int resource) {
        return contentView == null ? null : contentView.findViewById(resource);
    }

    public void setPositiveButton(int textButton, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, getContext().getText(textButton), listener);
    }

    public void setNegativeButton(int textButton, OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, getContext().getText(textButton), listener);
    }

    /**
     * Returns null unless both name and units are non-empty; laboratory and composition may stay
     * empty strings, and the single units text becomes a one-element array.
     */
    public Drug getDrug() {
        Drug drug = null;
        if (!TextUtils.isEmpty(drugName.getText().toString()) && !TextUtils.isEmpty(drugUnits.getText().toString())) {
            drug = new Drug();
            drug.name = drugName.getText().toString();
            drug.units = new String[] { drugUnits.getText().toString() };
            drug.laboratory = drugLaboratory.getText().toString();
            drug.composition = drugComposition.getText().toString();
            drug.continuos = continuosSwitch.isChecked();
        }

        return drug;
    }

    /**
     * The null check guards calls made before init has found the field.
     */
    public void setDrugName(String text) {
        if (drugName != null) {
            drugName.setText(text);
        }
    }
}
