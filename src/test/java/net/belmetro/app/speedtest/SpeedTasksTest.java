/*
 * Tests the WebSocket upload task against the local test servers, and ping jitter in SpeedResult.
 */
package net.belmetro.app.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import net.belmetro.app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SpeedTasksTest {

    // The WebSocket upload's payload follows the size table to its last entry, 8 MB
    @Test
    public void uploadPayloadFollowsSizeTable() throws Exception {
        // Index 1 is the plain port and index 2 the SSL port; secure is off, so the plain one is
        // used.
        int[] ports = TestSupport.servers();
        WebSocketUploadTask task = new WebSocketUploadTask();
        task.setHost("127.0.0.1");
        task.setPort(ports[1]);
        task.setSslPort(ports[2]);
        task.setSecure(false);
        task.setWaitTimeout(1000);
        // Twelve steps up the size table go past its end, so the index must stop at the last
        // entry.
        for (int i = 0; i < 12; i++) task.adjustSizeIndex(1);
        List<Long> replies = new ArrayList<>();
        List<Boolean> passed = new ArrayList<>();
        task.setListener(new WebSocketUploadTask.Listener() {
            @Override
            public void onSuccess() {
                passed.add(true);
            }

            @Override
            public void onProgress(long done, long total) {
                // The total of each progress report is kept. The first one shows the payload size
                // chosen.
                replies.add(total);
            }

            @Override
            public void onFailure() {
                passed.add(false);
            }
        });
        task.execute();
        // The wait ends on success or failure, and the size check holds either way.
        assertTrue(TestSupport.until(() -> !passed.isEmpty(), 30000));
        assertEquals(8000000L, (long) replies.get(0));
    }

    // Jitter is the mean absolute step between consecutive pings
    @Test
    public void pingJitterIsMeanAbsoluteStep() {
        SpeedResult result = new SpeedResult();
        result.addPingSample(20);
        result.addPingSample(25);
        result.addPingSample(22);
        // The steps are |25-20| = 5 and |22-25| = 3, and their mean is 4.
        assertEquals(4f, result.pingJitter, 0);
    }
}
