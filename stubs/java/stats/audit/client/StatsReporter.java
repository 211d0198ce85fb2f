// Stand-in for the stats SDK (not served): a report is only written to the log.
package stats.audit.client;

import android.content.Context;
import android.util.Log;

public class StatsReporter {
    public StatsReporter(Context context, int interval) {
    }

    public void report(Context context, int appId, String user, String packageName, String version, String referrer) {
        Log.i("StatsReporter", appId + " " + packageName + " " + version + " " + referrer);
    }
}
