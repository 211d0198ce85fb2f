/*
 * Shows saved TestResult entries as list rows with connection kind, date, time, download and
 * upload speed. Rows are recycled through a holder kept in the view tag, and each bind resets
 * background, icons and texts from the item at that position. lastValue is a shared scratch field
 * overwritten by each formatted text, so it holds only the last value written.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.belmetro.app.R;
import net.belmetro.app.core.TestResult;

public class HistoryAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public String lastValue = "";
    public Context context;
    public ArrayList<TestResult> items;

    public HistoryAdapter(Context p_ctx, ArrayList<TestResult> c) {
        super();

        context = p_ctx;
        items = c;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Picks decimals so the number shows about maxlen digits: decimals equal maxlen minus the
     * digits of the whole part. With maxlen 3, 12.345 has a two-digit whole part, giving "%.1f"
     * and "12.3"; 0.5 gives "%.2f" and "0.50"; 1234.5 has four digits, at least maxlen, so it is
     * truncated to "1234". String.format uses the default locale, so the separator may be a comma.
     */
    public String formatFloat(float value, int maxlen) {
        int wholelen = String.valueOf((int) value).length();
        if (wholelen >= maxlen) {
            return String.valueOf((int) value);
        }

        return String.format("%." + (maxlen - wholelen) + "f", value);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View contextView, ViewGroup viewGroup) {

        HistoryViewHolder holder;

        if (contextView == null) {

            contextView = inflater.inflate(R.layout.adapter_hist_list, viewGroup, false);
            holder = new HistoryViewHolder();

            holder.itemLayout = contextView.findViewById(R.id.server_item);
            holder.clickLayout = contextView.findViewById(R.id.server_item_click);

            holder.mobileIcon = contextView.findViewById(R.id.ic_conn_mobile);
            holder.wifiIcon = contextView.findViewById(R.id.ic_conn_wifi);

            holder.connText = contextView.findViewById(R.id.ic_conn_txt);
            holder.dateView = contextView.findViewById(R.id.server_item_date);
            holder.timeView = contextView.findViewById(R.id.server_item_time);
            holder.downView = contextView.findViewById(R.id.server_item_down);
            holder.upView = contextView.findViewById(R.id.server_item_up);


            contextView.setTag(holder);

        } else {
            holder = (HistoryViewHolder) contextView.getTag();
        }

        TestResult item = (TestResult) getItem(position);

        if (position % 2 == 0) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg_sude));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg));
        }

        // getDateTime is in seconds; multiplying by 1000L as a long turns it into milliseconds
        // without int overflow.
        Date dateval = new Date(item.getDateTime() * 1000L);

        // connection
        try {
            if (item.isConnIsMobile()) {
                holder.wifiIcon.setVisibility(View.GONE);
                holder.mobileIcon.setVisibility(View.VISIBLE);

                if (item.getConnSubtype().length() == 0) {
                    holder.connText.setVisibility(View.GONE);
                } else {
                    try{
                        // Spaces are stripped from the subtype before display.
                        holder.connText.setText(item.getConnSubtype().replace(" ", ""));
                    }catch (Exception e){}
                    holder.connText.setVisibility(View.VISIBLE);
                }

            } else {
                holder.mobileIcon.setVisibility(View.GONE);
                holder.wifiIcon.setVisibility(View.VISIBLE);

                if (item.getConnProvider().length() == 0) {
                    holder.connText.setVisibility(View.GONE);
                } else {

                    // The provider string is parsed as an integer: "2000" shows "2.4 Ghz" and
                    // "3000" or more shows "5 Ghz". A non-numeric value throws
                    // NumberFormatException, caught by the outer try.
                    if (Integer.parseInt(item.getConnProvider()) < 3000) {
                        holder.connText.setText("2.4 Ghz");
                    } else {
                        holder.connText.setText("5 Ghz");
                    }

                    holder.connText.setVisibility(View.VISIBLE);
                }

            }
        } catch (Exception e) {
        }


        try {

            // "dd.MM." gives day and month with trailing dots, and "kk:mm" counts hours 1 to 24,
            // so half past midnight reads as 24:30.
            SimpleDateFormat l_datum = new SimpleDateFormat("dd.MM.");
            lastValue = l_datum.format(dateval);
            holder.dateView.setText(lastValue);

            SimpleDateFormat l_time = new SimpleDateFormat("kk:mm");
            lastValue = l_time.format(dateval);
            holder.timeView.setText(lastValue);

        } catch (Exception e) {

            holder.dateView.setText("");
            holder.timeView.setText("");

        }

        // Speeds are divided by 1000 and passed through formatFloat with maxlen 3, so 54321
        // becomes 54.321 and shows as "54.3".
        lastValue = formatFloat(item.getInternetResult().downloadValues.getSpeed() / 1000f, 3);
        holder.downView.setText(lastValue);

        lastValue = formatFloat(item.getInternetResult().uploadValues.getSpeed() / 1000f, 3);
        holder.upView.setText(lastValue);

        //set click data
        holder.clickLayout.setTag(position);

        return contextView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    private static class HistoryViewHolder {
        public LinearLayout itemLayout;

        public ImageView mobileIcon;
        public ImageView wifiIcon;

        public TextView timeView;

        public TextView dateView;
        public TextView downView;
        public TextView upView;
        public TextView connText;

        public LinearLayout clickLayout;

    }

}
