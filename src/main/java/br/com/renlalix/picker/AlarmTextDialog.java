/*
 * Shows an editable alarm text under the shared dialog_title header and reports it through
 * OnAlarmTextChanged when OK is pressed. setAlarmText sets the remembered text, and show copies it
 * back into the field each time. onClick stores the edited text only on OK with a listener set.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renlalix.R;

public class AlarmTextDialog
        extends android.support.v7.app.AlertDialog
        implements DialogInterface.OnClickListener {
    EditText alarmTextEditText;
    LinearLayout titleView;
    String alarmText;
    OnAlarmTextChanged listener;

    public AlarmTextDialog(Context context) {
        super(context);
        init();
    }

    /**
     * text must not be null, since toString is called on it before the field is updated.
     */
    public void setAlarmText(CharSequence text) {
        alarmText = text.toString();
        alarmTextEditText.setText(text);
    }

    public void setListener(OnAlarmTextChanged listener) {
        this.listener = listener;
    }

    protected void init() {
        View contentView = View.inflate(getContext(), R.layout.alarm_text_dialog, null);
        alarmTextEditText = (EditText) contentView.findViewById(R.id.alarm_text);

        titleView = (LinearLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        titleView.addView(contentView);
        setView(titleView);

        TextView title = (TextView) titleView.findViewById(R.id.title);
        title.setText(R.string.settings_alarm_text_picker_title);

        setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), this);
    }

    @Override
    public void show() {
        // Putting the remembered text back here discards edits left in the field by an earlier
        // Cancel.
        alarmTextEditText.setText(alarmText);
        super.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener set, OK also keeps the old text; both buttons end in dismiss.
        if (which == DialogInterface.BUTTON_POSITIVE && listener != null) {
            alarmText = alarmTextEditText.getText().toString();
            listener.onAlarmTextChanged(this, alarmText);
        }
        dismiss();
    }

    public interface OnAlarmTextChanged {
        void onAlarmTextChanged(AlarmTextDialog dialog, String alarmText);
    }
}
