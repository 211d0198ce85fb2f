/*
 * Feeds a list of consent AdProvider entries to a list widget, one row per provider showing its
 * name. The caller's list is kept by reference, so changes to it appear after
 * notifyDataSetChanged. getView reuses recycled rows through a holder stored in the view tag, so
 * findViewById runs only when a row is first inflated.
 */
package net.belmetro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.ads.consent.AdProvider;

import java.util.List;

import net.belmetro.app.R;

public class AdProviderAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public String lastValue = "";
    public Context context;
    public List<AdProvider> providers;

    public AdProviderAdapter(Context p_ctx, List<AdProvider> c) {
        super();

        context = p_ctx;
        providers = c;

        // Looked up once here and reused for every newly inflated row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return providers.size();
    }

    @Override
    public Object getItem(int i) {
        return providers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return i;
    }

    @Override
    public View getView(int position, View contextView, ViewGroup viewGroup) {

        AdProviderViewHolder holder;

        // A null view means a new row must be inflated; otherwise its tag already holds the cached
        // child views.
        if (contextView == null) {

            contextView = inflater.inflate(R.layout.adapter_ad_providers, viewGroup, false);
            holder = new AdProviderViewHolder();

            holder.itemLayout = contextView.findViewById(R.id.adprovider_item);
            holder.clickLayout = contextView.findViewById(R.id.adprovider_item_click);
            holder.titleView = contextView.findViewById(R.id.adprovider_item_title);


            contextView.setTag(holder);

        } else {
            holder = (AdProviderViewHolder) contextView.getTag();
        }

        AdProvider item = (AdProvider) getItem(position);

        // Even positions get hist_item_bg_sude and odd ones hist_item_bg, set on every bind
        // because a recycled row keeps its last colour.
        if (position % 2 == 0) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg_sude));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg));
        }

        // lastValue holds the name of whichever row was bound last, not a selection.
        lastValue = item.getName();

        holder.titleView.setText(lastValue);

        // The click area carries the row position in its tag so a click handler can fetch the
        // provider through getItem.
        holder.clickLayout.setTag(position);

        return contextView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    private static class AdProviderViewHolder {
        public LinearLayout itemLayout;

        public TextView titleView;

        public LinearLayout clickLayout;

    }

}
