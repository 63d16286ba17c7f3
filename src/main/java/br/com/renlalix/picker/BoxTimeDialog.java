/*
 * Shows a grid of boxes generated for a patient on the current date, with its own title TextView
 * from box_time_dialog and a single OK button that closes it.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.BoxAdapter;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.Patient;

import java.util.Date;

public class BoxTimeDialog
        extends android.support.v7.app.AlertDialog {
    TextView titleView;

    public BoxTimeDialog(Context context, Patient patient) {
        super(context);
        init(patient);
    }

    /**
     * The title is set after init, because before it titleView is still null and setTitle would do
     * nothing.
     */
    public BoxTimeDialog(Context context, int resTitle, Patient patient) {
        super(context);
        init(patient);
        setTitle(resTitle);
    }

    public void setTitle(int resTitle) {
        setTitle(getContext().getText(resTitle));
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void init(Patient patient) {
        View content = View.inflate(getContext(), R.layout.box_time_dialog, null);
        setView(content);

        titleView = (TextView) content.findViewById(R.id.title);
        setButton(BUTTON_NEUTRAL, getContext().getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                });

        // The boxes are generated once, when the dialog is built, from the date at that moment;
        // showing the same dialog later does not regenerate them.
        BoxAdapter boxAdapter = new BoxAdapter(Box.generate(patient, new Date(), null, true, false));
        GridView boxGrid = (GridView) content.findViewById(R.id.box);
        boxGrid.setAdapter(boxAdapter);
    }
}
