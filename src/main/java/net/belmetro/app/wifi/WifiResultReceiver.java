/*
 * Turns any broadcast it receives into a "wifireceiver"/"finished" message. It passes the message
 * straight to handleMessage of the set handler, on the receiving thread rather than through a
 * queue.
 */
package net.belmetro.app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WifiResultReceiver extends BroadcastReceiver {
    private Handler handler;

    /**
     * Must be set before the receiver is registered; the scanner sets it to its scan handler.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("type", "wifireceiver");
        b.putString("value", "finished");
        msg.setData(b);
        handler.handleMessage(msg);
    }
}
