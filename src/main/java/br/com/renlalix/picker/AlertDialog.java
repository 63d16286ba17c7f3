/*
 * Builds a plain message dialog whose title lives in the inflated dialog_title layout rather than
 * in the platform title, with the message TextView added below it. The title, message and button
 * setters all route to these inflated views or to setButton.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renlalix.R;

public class AlertDialog
        extends android.support.v7.app.AlertDialog {
    TextView contentView;
    LinearLayout titleView;

    public AlertDialog(Context context) {
        super(context);
        init();
    }

    /**
     * init(resTitle) runs init first, so titleView exists before the title is set.
     */
    public AlertDialog(Context context, int resTitle) {
        super(context);
        init(resTitle);
    }

    public void setTitle(int resTitle) {
        setTitle(getContext().getText(resTitle));
    }

    public void setMessage(CharSequence message) {
        contentView.setText(message);
    }

    public void setMessage(int message) {
        contentView.setText(message);
    }

    /**
     * titleView is null until init has run, so a call made earlier is ignored instead of failing.
     */
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            TextView dialogTitle = (TextView) titleView.findViewById(R.id.title);
            dialogTitle.setText(title);
        }
    }

    protected void init(int resTitle) {
        init();
        setTitle(resTitle);
    }

    protected void init() {
        contentView = (TextView) View.inflate(getContext(), R.layout.alert_dialog, null);
        titleView = (LinearLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        titleView.addView(contentView);
        setView(titleView);
    }

    /**
     * Searches only the message view, which is a single TextView, so it returns that view when the
     * id matches and null otherwise.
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
}
