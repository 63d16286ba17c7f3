/*
 * Shows the drug name, laboratory and composition in each row of a drug list, with every text
 * parsed as HTML. The composition text depends on whether the data synchronizer has ever run.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.Drug;
import br.com.renlalix.sync.DataGetter;
import br.com.renlalix.sync.DataSynchronizer;

import java.util.List;

public class DrugAdapter extends ArrayAdapter<Drug> {

	public DrugAdapter(Context context, List<Drug> objects) {
		super(context, R.layout.drug_item, R.id.drug_name, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Drug d = getItem(position);
		// ArrayAdapter inflates drug_item, or reuses convertView, and puts the item's toString
		// into drug_name. The next line overwrites that text.
		View v = super.getView(position, convertView, parent);
		((TextView) v.findViewById(R.id.drug_name))
				.setText(Html.fromHtml(d.name));
		((TextView) v.findViewById(R.id.drug_laboratory))
				.setText(Html.fromHtml(d.laboratory));

		// Until the lists have been synced, show the raw composition
		if (DataSynchronizer.neverSynced(getContext(), DataGetter.SYNCHRONIZER_NAME))
			((TextView) v.findViewById(R.id.drug_composition)).setText(Html
					.fromHtml(d.composition));
		else
			((TextView) v.findViewById(R.id.drug_composition)).setText(Html
					.fromHtml(d.getCompositionDescription()));

		return v;
	}
}
