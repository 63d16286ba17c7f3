/*
 * Shows the drugs a patient currently uses in a list. setDrugs pushes a new list into a lazily
 * created adapter, and the list view is bound to that same adapter, so the data can arrive before
 * or after onCreateView.
 */
package br.com.renlalix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.DrugsInUseAdapter;
import br.com.renlalix.model.PatientDrug;

import java.util.ArrayList;
import java.util.List;

public class DrugsInUseFragment extends BaseFragment {

    private DrugsInUseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragments_drugs_in_use, container, false);

        ListView drugsListView = (ListView) root.findViewById(R.id.drugs);
        drugsListView.setAdapter(getAdapter());

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    /**
     * Swaps the adapter's list and notifies it so the bound ListView redraws.
     */
    public void setDrugs(List<PatientDrug> drugs) {
        getAdapter().setDrugs(drugs);
        getAdapter().notifyDataSetChanged();
    }

    public DrugsInUseAdapter getAdapter() {
        // Created on first call with an empty list, then reused for the fragment's lifetime.
        if (this.adapter == null) {
            this.adapter = new DrugsInUseAdapter(getActivity(), new ArrayList<PatientDrug>());
        }
        return adapter;
    }
}
