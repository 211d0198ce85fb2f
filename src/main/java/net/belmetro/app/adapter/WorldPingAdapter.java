/*
 * Shows TestServer entries as rows of "country / city" and ping in milliseconds, with alternating
 * backgrounds. Rows are recycled through a holder in the view tag. The adapter reads the caller's
 * list directly, so edits to it appear after notifyDataSetChanged.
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

import java.util.ArrayList;

import net.belmetro.app.R;
import net.belmetro.app.core.TestServer;

public class WorldPingAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<TestServer> servers;
    public Context context;

    public WorldPingAdapter(Context p_ctx, ArrayList<TestServer> c) {
        super();

        context = p_ctx;
        servers = c;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int i) {
        return servers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids follow list order.
        return i;
    }

    @Override
    public View getView(int position, View contextView, ViewGroup viewGroup) {

        WorldPingViewHolder holder;

        if (contextView == null) {

            contextView = inflater.inflate(R.layout.adapter_world_ping, viewGroup, false);
            holder = new WorldPingViewHolder();

            holder.itemLayout = contextView.findViewById(R.id.wp_item);
            holder.serverView = contextView.findViewById(R.id.wp_item_server);
            holder.pingView = contextView.findViewById(R.id.wp_item_ping);


            contextView.setTag(holder);

        } else {
            holder = (WorldPingViewHolder) contextView.getTag();
        }

        TestServer item = (TestServer) getItem(position);

        // Even rows use hist_item_bg_sude and odd rows hist_item_bg, reapplied on each bind
        // because views are recycled.
        if (position % 2 == 0) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg_sude));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg));
        }

        // Country and city are always joined, so an empty city leaves a trailing "Country / ".
        String l_str_value = item.getCountry() + " / " + item.getCity();
        holder.serverView.setText(l_str_value);

        // The int cast truncates instead of rounding, so a ping of 23.9 shows as "23 ms".
        l_str_value = Integer.toString((int) item.getPing()) + " ms";
        holder.pingView.setText(l_str_value);

        return contextView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    private static class WorldPingViewHolder {

        public LinearLayout itemLayout;
        public TextView serverView;
        public TextView pingView;

    }

}
