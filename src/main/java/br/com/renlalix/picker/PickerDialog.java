/*
 * Base for picker dialogs that keep a value of type T, show it in a picker and hand it back
 * through a listener. Construction inflates the subclass layout into a title layout and sends both
 * Cancel and OK to onClick. Subclasses supply the layout and convert between picker rows and T
 * through getPickerValue and setPickerValue. OK copies the picker into the stored value and
 * notifies the listener, Cancel puts the stored value back into the picker, and both then dismiss.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.util.PickerView;

public abstract class PickerDialog<T> extends AlertDialog implements DialogInterface.OnClickListener{

    LinearLayout titleView;
    PickerView pickerView;

    View contentView;

    int tag;

    OnItemSelectedListener listener;

    /**
     * Valor armazenado internamente
     */
    T value;

    public PickerDialog(Context context){
        super(context);
        init();
    }

    public PickerDialog(Context context, int resTitle){
        super(context);
        init(resTitle);
    }

    public void setTitle(int title){
        setTitle(getContext().getText(title));
    }

    public void setTitle(CharSequence title){
        if (titleView != null) {
            TextView txtTitle = (TextView) titleView.findViewById(R.id.title);
            txtTitle.setText(title);
        }
    }

    protected void init(int resTitle){
        init();
        setTitle(resTitle);
    }

    /**
     * Configura o layout do dialog
     */
    protected void init(){
        // This runs from the base constructor, so an overriding init or getResourceLayout in a
        // subclass executes before that subclass's own constructor body.
        contentView = View.inflate(getContext(), getResourceLayout(), null);
        titleView = (LinearLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        titleView.addView(contentView);
        setView(titleView);

        //Assign local listener
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),this);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);

        // Only subclasses that act as their own data source get pickerView set here; others must
        // find and wire it themselves.
        if (this instanceof PickerView.PickerViewDataSource){
            pickerView = (PickerView) findViewById(R.id.picker);
            pickerView.setDataSource((PickerView.PickerViewDataSource)this);
        }
    }

    public int getResourceLayout(){
        return R.layout.picker_dialog;
    }

    public View findViewById(int id) {
        // Searches the inflated content rather than the window, so lookups work while the dialog
        // is still being constructed; before init it returns null.
        return contentView == null ? null : contentView.findViewById(id);
    }

    /**Tag a dialog allow the owner identify a specific dialog **/
    public int getTag() {
        return tag;
    }


    public void setTag(int tag) {
        this.tag = tag;
    }

    public PickerView getPickerView() {
        return pickerView;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        this.listener = listener;
    }

    //------------------------------- OnClickListener implementation
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case BUTTON_NEGATIVE:
                setPickerValue(value);
                break;
            case BUTTON_POSITIVE:
                setValue(getPickerValue());
                break;
        }
        // Both buttons dismiss; Cancel first resets the picker, so reopening the dialog shows the
        // last confirmed value.
        dismiss();
    }

    /**
     * Get current selected value
     */
    abstract protected T getPickerValue();

    /**
     * Apply value in picker view
     */
    abstract protected void setPickerValue(T value);

    /**
     * Get the stored value.
     */
    public T getValue() {
        return value;
    }

    /**
     * Store a value, show it in the picker and notify the listener
     * @param value
     */
    public void setValue(T value) {
        this.value = value;
        setPickerValue(value);
        // The listener fires on every setValue, including calls made from code and not from the OK
        // button.
        if (listener!=null) listener.onItemSelected(this);
    }

    public static interface OnItemSelectedListener{
        public void onItemSelected(PickerDialog<?> view);
    }
}
