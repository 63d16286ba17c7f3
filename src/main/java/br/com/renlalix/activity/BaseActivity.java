/*
 * Shared base for the app's screens. It turns the action-bar up arrow into a jump back to
 * MainActivity, keeps one analytics tracker and one loading dialog per activity, and builds alert
 * dialogs. The tracker and the progress dialog are both created in onCreate, so showLoading,
 * hideLoading and trackScreen work only after a subclass has called super.onCreate. getMessage
 * maps a Retrofit failure to a network or default message id, and dialogTryAgain puts that message
 * in an error dialog whose first button calls the caller's listener.
 */
package br.com.renlalix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import retrofit.RetrofitError;

public class BaseActivity extends AppCompatActivity {
    private Tracker mTracker;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar can be absent, for example when a subclass removes the title feature, so
        // the up arrow is only set when the bar exists.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Obtain the shared Tracker instance.
        RenlaLixApplication application = (RenlaLixApplication) getApplication();
        mTracker = application.getAnalyticsTracker();
        // A single dialog is created per activity and reused, so repeated showLoading and
        // hideLoading calls never stack dialogs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.global_loading));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up always leads to MainActivity, not to whichever screen opened this one.
                goToHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void goToHome() {
        Intent parentActivityIntent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, the activities stacked above an existing MainActivity are closed instead
        // of a second copy being pushed.
        parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(parentActivityIntent);
    }

    public boolean isEditing() {
        // The flag is false when the extra is missing.
        return getIntent().getBooleanExtra("is_editing", false);
    }

    public void showLoading() {
        // The check keeps show from being called on a dialog that is already visible.
        if(!progressDialog.isShowing())
            progressDialog.show();
    }

    public void hideLoading() {
        // Dismissed, not hidden, so no window of it is left when the activity is destroyed.
        progressDialog.dismiss();
    }

    public void trackScreen(String screenName) {
        // Each name gets the "Tela: " prefix, so passing "Creditos" is reported as "Tela:
        // Creditos".
        mTracker.setScreenName("Tela: " + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackScreen(@StringRes int screenName) {
        trackScreen(getString(screenName));
    }

    public AlertDialog dialog (int title, int message, DialogInterface.OnClickListener listener, int ...stringButtons) {
        return dialog(title, getString(message), listener, stringButtons);
    }

    public AlertDialog dialogTryAgain (RetrofitError error, DialogInterface.OnClickListener listener) {
        return dialogTryAgain(getMessage(error), listener);
    }

    public AlertDialog dialogTryAgain (int message, DialogInterface.OnClickListener listener) {
        // Try again is the positive button and runs the listener. Close is neutral and has no
        // listener, so it only dismisses the dialog.
        return dialog(R.string.error_title, message, listener, R.string.global_try_again, R.string.global_close);
    }

    public AlertDialog dialog (int title, String message, DialogInterface.OnClickListener listener, int ...stringButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        // The button ids decide the layout. With none, a single OK button runs the listener. With
        // one id, that id becomes the positive button. With two or more ids, the second becomes a
        // listener-less neutral button and any further ids are ignored.
        if(stringButtons == null || stringButtons.length == 0) {
            builder.setPositiveButton(R.string.global_ok, listener);
        }else {
            builder.setPositiveButton(stringButtons[0], listener);
            if(stringButtons.length > 1)
                builder.setNeutralButton(stringButtons[1], null);
        }
        // show() creates the dialog and displays it, and the returned dialog lets callers dismiss
        // it later.
        return builder.show();
    }

    public int getMessage(RetrofitError error) {
        // A null error and any non-network kind both give the default message.
        return error != null && error.getKind() == RetrofitError.Kind.NETWORK ? R.string.error_network : R.string.error_default;
    }
}
