package br.com.renlalix.activity;

import android.view.View;
import android.widget.TextView;

import br.com.renlalix.R;

import retrofit.RetrofitError;

/**
 * Base of the screens that wait on the server. The layout the subclass sets holds three views,
 * loading, content and error, and only one of them is shown at a time.
 */
public abstract class LoadingActivity extends BaseActivity {
    View loadingView;
    View contentView;
    View errorView;

    /**
     * The three views are found as soon as the layout is set, so subclasses can use them right
     * after setContentView.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        loadingView = findViewById(R.id.loading);
        contentView = findViewById(R.id.content);
        errorView = findViewById(R.id.error);
        errorView.findViewById(R.id.error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorAction();
            }
        });
    }

    /**
     * Shows the given view, one of the three, and hides the other two.
     */
    public void show(View view) {
        loadingView.setVisibility(view == loadingView ? View.VISIBLE : View.GONE);
        contentView.setVisibility(view == contentView ? View.VISIBLE : View.GONE);
        errorView.setVisibility(view == errorView ? View.VISIBLE : View.GONE);
    }

    public void showError(RetrofitError error) {
        ((TextView) errorView.findViewById(R.id.error_message)).setText(getMessage(error));
        show(errorView);
    }

    /**
     * Run by the error view's retry button.
     */
    public abstract void errorAction();
}
