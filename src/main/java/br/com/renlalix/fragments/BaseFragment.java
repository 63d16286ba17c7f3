/*
 * Base fragment giving subclasses their host activity cast to BaseActivity, or null while
 * detached.
 */
package br.com.renlalix.fragments;

import android.support.v4.app.Fragment;

import br.com.renlalix.activity.BaseActivity;

public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return ((BaseActivity) getActivity());
    }
}
