/*
 * Lists drugstore offers page by page, with an optional loading footer as the last row. Pages are
 * added with addAll, and setShowLoading adds or removes the footer. Each offer row shows the
 * product name, a logo loaded by Picasso and a price button that opens the offer's link.
 */
package br.com.renlalix.adapter;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.ModelsApi;

import com.squareup.picasso.Picasso;

import java.util.List;

public class DrugstoreAdapter extends BaseAdapter {

    List<ModelsApi.Drugstore> drugs;
    /**
     * When true, getCount adds one extra row after the offers for the loading footer.
     */
    boolean showLoading = false;

    public DrugstoreAdapter(List<ModelsApi.Drugstore> drugs) {
        super();
        this.drugs = drugs;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
        notifyDataSetChanged();
    }

    /**
     * The footer sits at index drugs.size(). That index only exists when showLoading is true,
     * because getCount otherwise stops one short of it.
     */
    boolean isLoadingPosition(int position) {
        return drugs != null && position == drugs.size();
    }

    public void addAll(List<ModelsApi.Drugstore> drugs) {
        // The first batch becomes the adapter's list by reference. Later batches are appended into
        // that same list. A null batch is skipped.
        if (this.drugs == null)
            this.drugs = drugs;
        else if (drugs != null)
            this.drugs.addAll(drugs);

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if (isLoadingPosition(position)) {
            // The footer row has no holder; a recycled view is reused as it is. getItemViewType
            // keeps footer and offer rows from being swapped.
            view = view == null ? View.inflate(parent.getContext(),
                    R.layout.drugstore_footer, null) : view;
        } else {
            final ViewHolder holder;
            if (view == null) {
                view = View.inflate(parent.getContext(),
                        R.layout.drugstore_item, null);

                holder = new ViewHolder();
                holder.drugName = (TextView) view.findViewById(R.id.drug_name);
                holder.logo = (ImageView) view.findViewById(R.id.drugstore_logo);
                holder.priceButton = (TextView) view.findViewById(R.id.price_button);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final ModelsApi.Drugstore drugstore = getItem(position);

            // Name
            holder.drugName.setText(Html.fromHtml(drugstore.product));

            // Logo
            Picasso.with(view.getContext()).load(drugstore.logo).into(holder.logo);

            // PriceButton
            int real = (int) drugstore.price;
            // Splits the price into reais and cents, rounded to the cent. For example, 12.5 gives 12
            // and 50, shown as "R$ 12,50".
            int cents = Math.round((drugstore.price - real) * 100);
            // %02d pads the cents to two digits, so 3.07 shows as "R$ 3,07".
            holder.priceButton.setText(String.format("R$ %d,%02d", real, cents));
            holder.priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the offer's link with ACTION_VIEW.
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(drugstore.link)));
                }
            });
        }

        return view;
    }

    @Override
    public int getCount() {
        // A null list gives 0 rows, even when showLoading is true.
        return drugs == null ? 0 : drugs.size() + (showLoading ? 1 : 0);
    }

    @Override
    public ModelsApi.Drugstore getItem(int location) {
        return drugs == null ? null : drugs.get(location);
    }

    @Override
    public long getItemId(int location) {
        // The position serves as the id.
        return location;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, footer and offer, so the ListView only ever recycles a row into one of
        // the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the loading footer; type 1 is an offer row.
        return isLoadingPosition(position) ? 0 : 1;
    }

    final class ViewHolder {
        TextView drugName;
        ImageView logo;
        TextView priceButton;
    }
}
