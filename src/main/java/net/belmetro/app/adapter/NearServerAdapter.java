/*
 * Binds SpeedTestResult entries to rows showing connection kind, ping, download, upload, three
 * more figures in the "best" columns, a test count, distance, ISP and town. getView reuses
 * inflated rows through a holder in the view tag and rewrites each view from the item at that
 * position. lastValue is a shared scratch string overwritten by each formatted value, so it keeps
 * only the last one.
 */
package net.belmetro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.belmetro.app.R;
import net.belmetro.app.core.SpeedTestResult;

public class NearServerAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public String lastValue = "";
    public Context context;
    public ArrayList<SpeedTestResult> servers;

    public NearServerAdapter(Context p_ctx, ArrayList<SpeedTestResult> c) {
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
        return i;
    }

    @Override
    public View getView(int position, View contextView, ViewGroup viewGroup) {

        NearServerViewHolder holder;

        if (contextView == null) {

            contextView = inflater.inflate(R.layout.adapter_near, viewGroup, false);
            holder = new NearServerViewHolder();

            holder.itemLayout = contextView.findViewById(R.id.near_item);
            holder.mobileIcon = contextView.findViewById(R.id.ic_conn_mobile);
            holder.wifiIcon = contextView.findViewById(R.id.ic_conn_wifi);
            holder.pcIcon = contextView.findViewById(R.id.ic_conn_pc);
            holder.connText = contextView.findViewById(R.id.ic_conn_txt);
            holder.pingView = contextView.findViewById(R.id.server_item_ping);
            holder.downView = contextView.findViewById(R.id.server_item_down);
            holder.upView = contextView.findViewById(R.id.server_item_up);
            holder.pingBestView = contextView.findViewById(R.id.server_item_ping_best);
            holder.downBestView = contextView.findViewById(R.id.server_item_down_best);
            holder.upBestView = contextView.findViewById(R.id.server_item_up_best);
            holder.countView = contextView.findViewById(R.id.server_item_pocet);
            holder.distView = contextView.findViewById(R.id.server_item_dist);
            holder.ispView = contextView.findViewById(R.id.server_item_isp);
            holder.localityView = contextView.findViewById(R.id.server_item_obec);

            contextView.setTag(holder);

        } else {
            holder = (NearServerViewHolder) contextView.getTag();
        }

        SpeedTestResult item = (SpeedTestResult) getItem(position);

        if (position % 2 == 0) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg_sude));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg));
        }

        try {
            // getVersion chooses the icon: 24 shows the mobile icon with the tariff text, 25 and
            // 26 the Wi-Fi icon with a band label, and any other value the PC icon with empty
            // text.
            switch (item.getVersion()) {
                // mobile
                case 24:
                    holder.wifiIcon.setVisibility(View.GONE);
                    holder.pcIcon.setVisibility(View.GONE);
                    holder.mobileIcon.setVisibility(View.VISIBLE);

                    // An empty tariff hides the text; a null tariff throws and the outer catch
                    // keeps the icons already set.
                    if (item.getTariff().length() == 0) {
                        holder.connText.setVisibility(View.GONE);
                    } else {
                        try{
                            holder.connText.setText(item.getTariff());
                        }catch (Exception e){}

                        holder.connText.setVisibility(View.VISIBLE);
                    }

                    break;

                // wifi
                case 25:
                case 26:
                    holder.mobileIcon.setVisibility(View.GONE);
                    holder.pcIcon.setVisibility(View.GONE);
                    holder.wifiIcon.setVisibility(View.VISIBLE);

                    // 26 is labelled "2.4 Ghz" and 25 "5 Ghz".
                    if (item.getVersion() == 26) {
                        holder.connText.setText("2.4 Ghz");
                    } else {
                        holder.connText.setText("5 Ghz");
                    }
                    holder.connText.setVisibility(View.VISIBLE);

                    break;
                default:
                    holder.mobileIcon.setVisibility(View.GONE);
                    holder.wifiIcon.setVisibility(View.GONE);
                    holder.pcIcon.setVisibility(View.VISIBLE);

                    holder.connText.setText("");
            }

        } catch (Exception e) {
        }

        //Ping
        lastValue = Integer.toString(item.getPing());
        // Ping is shown as a plain integer with no unit.
        holder.pingView.setText(lastValue);

        // download
        lastValue = String.format("%.1f", ((float) item.getDown()) / 1000f);
        // Download and upload are divided by 1000 and shown with one decimal, so 12345 becomes
        // "12.3"; String.format follows the default locale, so the separator may be a comma.
        holder.downView.setText(lastValue);

        // upload
        lastValue = String.format("%.1f", ((float) item.getUp()) / 1000f);
        holder.upView.setText(lastValue);

        // best ping
        lastValue = Integer.toString(item.getAttempts());
        // The best-ping column is filled from getAttempts as an integer.
        holder.pingBestView.setText(lastValue);

        // best download
        lastValue = String.format("%.1f", ((float) item.getServerId()) / 1000f);
        // The best-download and best-upload columns take getServerId and getTestId, each divided
        // by 1000 with one decimal like the plain speeds.
        holder.downBestView.setText(lastValue);

        // best upload
        lastValue = String.format("%.1f", ((float) item.getTestId()) / 1000f);
        holder.upBestView.setText(lastValue);

        // distance
        lastValue = String.format("%.1f", item.getDistance()) + " km";
        // Distance gets one decimal and a " km" suffix, so 3.46 becomes "3.5 km".
        holder.distView.setText(lastValue);

        // test count
        lastValue = "";
        try {
            // The test_pocet string resource is formatted with getQualityLevel; if the lookup or
            // formatting throws, the count text stays empty.
            lastValue = context.getResources().getString(R.string.test_pocet, item.getQualityLevel());
        } catch (Exception e) {
        }

        holder.countView.setText(lastValue);

        // isp and conn
        lastValue = item.getIsp();
        // The connection name follows the ISP after " - " unless it is empty or equals the literal
        // "Mobilní připojení", so ISP "X" with connection "LTE" shows "X - LTE".
        if (item.getConnection().length() > 0 && !item.getConnection().equals("Mobilní připojení")) {
            lastValue += " - " + item.getConnection();
        }
        holder.ispView.setText(lastValue);

        // town
        holder.localityView.setText(item.getTown());

        return contextView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    private static class NearServerViewHolder {
        public LinearLayout itemLayout;

        public ImageView mobileIcon;
        public ImageView wifiIcon;
        public ImageView pcIcon;

        public TextView pingView;

        public TextView downView;

        public TextView upView;

        public TextView pingBestView;
        public TextView downBestView;
        public TextView upBestView;

        public TextView countView;
        public TextView distView;

        public TextView ispView;
        public TextView localityView;

        public TextView connText;

    }

}
