/*
 * Lists the test servers held in the shared AppState, one row each with a title, a
 * location-and-ping label and a distance. The distance unit defaults to "km" and is switched
 * through setUnit. Rows are recycled through a holder in the view tag, and every call reads
 * appState.testResult directly.
 */
package net.belmetro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.belmetro.app.R;
import net.belmetro.app.core.AppState;
import net.belmetro.app.core.TestServer;

/**
 * Rows come from appState.testResult.worldPingList, read on every call, so its size must not change
 * without notifyDataSetChanged.
 */
public class ServerListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public AppState appState;
    public String label = "";
    /**
     * Passed to getDistance and appended to the distance text.
     */
    private String unit = "km";

    public ServerListAdapter(Context p_ctx, AppState p_state) {
        super();

        appState = p_state;

        inflater = (LayoutInflater) p_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setUnit(String p) {
        unit = p;
    }

    @Override
    public int getCount() {
        return appState.testResult.worldPingList.size();
    }

    @Override
    public Object getItem(int i) {

        // A null entry returns null, which getView treats as a row to leave unbound.
        if (appState.testResult.worldPingList.get(i) == null) {
            return null;
        }

        return appState.testResult.worldPingList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View contextView, ViewGroup viewGroup) {

        ServerViewHolder holder;

        if (contextView == null) {

            contextView = inflater.inflate(R.layout.adapter_server_list, viewGroup, false);
            holder = new ServerViewHolder();

            holder.clickLayout = contextView.findViewById(R.id.device_item_click);
            holder.titleView = contextView.findViewById(R.id.device_item_title);
            holder.distView = contextView.findViewById(R.id.device_item_dist);
            holder.countryView = contextView.findViewById(R.id.device_item_country);


            contextView.setTag(holder);

        } else {
            holder = (ServerViewHolder) contextView.getTag();
        }

        TestServer item = (TestServer) getItem(position);

        // For a null entry the row is returned without rebinding, so it shows whatever the view
        // already held.
        if (item == null) {
            return contextView;
        }

        // An empty title falls back to the hostname.
        if (item.getTitle().length() > 0) {
            holder.titleView.setText(item.getTitle());
        } else {
            holder.titleView.setText(item.getHostname());
        }

        // label is rebuilt from empty each bind: country and city give "Country / City", country
        // alone gives "Country", and a ping of 0 or more adds " (N ms)" rounded by "%.0f", so
        // country "DE", no city and ping 12.6 give "DE (13 ms)".
        label = "";

        if ((item.getCountry().length() > 0) || (item.getCity().length() > 0)) {

            if (item.getCity().length() > 0) {
                label = item.getCountry() + " / " + item.getCity();
            } else {
                label = item.getCountry();
            }

        }

        if (item.getPing() >= 0) {
            label += " (" + String.format("%.0f", item.getPing()) + " ms)";
        }

        // countryView is written only when label is non-empty; otherwise it keeps its earlier
        // text.
        if (label.length() > 0) {
            holder.countryView.setText(label);
        }

        // The distance is rounded to a whole number before the unit is appended.
        holder.distView.setText(Math.round(item.getDistance(unit)) + " " + unit);

        // The click area keeps the position in its tag for the click handler.
        holder.clickLayout.setTag(position);

        return contextView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    private static class ServerViewHolder {

        public TextView titleView;
        public TextView distView;
        public TextView countryView;

        public LinearLayout clickLayout;
    }

}
