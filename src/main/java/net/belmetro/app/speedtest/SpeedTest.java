/*
 * Drives a speed test as a chain of items. start sends "started" and calls nextItem, which
 * launches one task per stream and sets pending to the stream count. Each stream ends with a call
 * to streamEnded, and the last one sends "subtestfinished" and starts the next item, until
 * "finished" follows the last item. Results accumulate in the single SpeedResult. forceStop
 * cancels the current item's tasks and blocks any further item.
 */
package net.belmetro.app.speedtest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import net.belmetro.app.DebugLog;

/**
 * Runs its items ("ping", "down", "up") one after another, each with its number of parallel
 * tasks (streams round-robin over the servers), into one SpeedResult. A download stream whose
 * WebSocket fails goes on over HTTP until the item's time is up. The handler gets "sptest"
 * messages: started, progress, subtestfinished (value of the message: the item type in
 * "subtest"), finished, forcestop. Task callbacks arrive on the main thread.
 */
public class SpeedTest {
    private static class Server {
        String host;
        int port;
        int securePort;
    }

    private static class Item {
        String type;
        int streams;
        int ms;
    }

    private final ArrayList<Server> servers = new ArrayList<>();
    private final ArrayList<Item> items = new ArrayList<>();
    /**
     * Holds only the current item's tasks; nextItem clears the list, so forceStop reaches only the
     * tasks of the item in progress.
     */
    private final ArrayList<AsyncTask<Void, Long, Boolean>> tasks = new ArrayList<>();
    private SpeedResult result = new SpeedResult();
    private Handler handler;
    private boolean useHttps = false;
    /**
     * Checked by nextItem, streamEnded and the HTTP fallback, so after forceStop no new task
     * starts and neither "subtestfinished" nor "finished" is sent.
     */
    private boolean stopped = false;
    private int itemIndex = -1;
    private int pending = 0;
    /**
     * Wall-clock end of the current item; only the HTTP download fallback reads it.
     */
    private long itemEnd = 0;

    public void addServer(String host, int port, int securePort, int id) {
        Server server = new Server();
        server.host = host;
        server.port = port;
        server.securePort = securePort;
        servers.add(server);
        // Each call overwrites the result's test server, so the last host added is the one kept.
        result.setTestServer(host);
    }

    public void addUrl(String url) {
        result.setTestServerName(url);
    }

    public void setUseHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void addItem(String type, int streams, int ms) {
        Item item = new Item();
        item.type = type;
        item.streams = streams;
        item.ms = ms;
        items.add(item);
    }

    public SpeedResult getResult() {
        return result;
    }

    public void start() {
        send("started");
        nextItem();
    }

    public void forceStop() {
        stopped = true;
        for (AsyncTask<Void, Long, Boolean> task : tasks) {
            if (task instanceof WebSocketPingTask) ((WebSocketPingTask) task).cancel();
            if (task instanceof WebSocketUploadTask) ((WebSocketUploadTask) task).cancel();
            if (task instanceof HttpDownloadTask) ((HttpDownloadTask) task).cancel();
            // Besides each task's own cancel, cancel(true) may also interrupt the task's thread.
            task.cancel(true);
        }
        send("forcestop");
    }

    private void nextItem() {
        if (stopped) return;
        tasks.clear();
        itemIndex++;
        if (itemIndex >= items.size()) {
            send("finished");
            return;
        }
        Item item = items.get(itemIndex);
        DebugLog.log("speedtest item " + item.type);
        // Example: a "down" item with 4 streams over 2 servers starts streams 0 and 2 on the first
        // server and 1 and 3 on the second; it ends when all four have called streamEnded.
        itemEnd = System.currentTimeMillis() + item.ms;
        pending = item.streams;
        if (item.type.equals("down")) result.markDownloadStart();
        if (item.type.equals("up")) result.markUploadStart();
        for (int i = 0; i < item.streams; i++) {
            Server server = servers.get(i % servers.size());
            switch (item.type) {
                case "ping":
                    startPing(server);
                    break;
                case "down":
                    startDown(server, item.ms, i);
                    break;
                case "up":
                    startUp(server, item.ms, i);
                    break;
                default:
                    // An unknown type ends its stream at once, so the item finishes without
                    // starting any task.
                    streamEnded();
            }
        }
    }

    private void streamEnded() {
        pending--;
        // Only the last stream to end advances the chain; the recursion starts the next item from
        // inside a callback.
        if (pending == 0 && !stopped) {
            Message msg = message("subtestfinished");
            // The finished item's type is read here, before nextItem moves itemIndex on.
            msg.getData().putString("subtest", items.get(itemIndex).type);
            handler.sendMessage(msg);
            nextItem();
        }
    }

    private void startPing(Server server) {
        WebSocketPingTask task = new WebSocketPingTask();
        task.setHost(server.host);
        task.setPort(server.port);
        task.setSslPort(server.securePort);
        task.setSecure(useHttps);
        task.setListener(new WebSocketPingTask.Listener() {
            @Override
            public void onSuccess() {
                streamEnded();
            }

            @Override
            public void onProgress(long done, long total) {
                // total is the round trip of ping number done, in ms.
                result.addPingSample(total);
                send("progress");
            }

            @Override
            public void onFailure() {
                streamEnded();
            }
        });
        run(task);
    }

    private void startDown(final Server server, int ms, final int stream) {
        WebSocketDownloadTask task = new WebSocketDownloadTask();
        task.setHost(server.host);
        task.setPort(server.port);
        task.setSslPort(server.securePort);
        task.setSecure(useHttps);
        task.setReadTimeout(ms);
        task.setListener(new WebSocketDownloadTask.Listener() {
            @Override
            public void onSuccess() {
                streamEnded();
            }

            @Override
            public void onProgress(long done, long total) {
                addDownloaded(total);
            }

            @Override
            public void onFailure() {
                // The stream is not ended here: it continues over HTTP with its stream number as
                // the sequence, and that chain ends it.
                startHttpDown(server, stream);
            }
        });
        run(task);
    }

    private void startHttpDown(final Server server, final int sequence) {
        // Every HTTP round checks the item's end time, so the loop stops at itemEnd; a stopped
        // test also ends the stream here.
        if (stopped || System.currentTimeMillis() >= itemEnd) {
            streamEnded();
            return;
        }
        HttpDownloadTask task = new HttpDownloadTask();
        task.setHost(server.host);
        task.setPort(server.port);
        task.setSslPort(server.securePort);
        task.setSecure(useHttps);
        task.setSequence(sequence);
        task.setListener(new HttpDownloadTask.Listener() {
            @Override
            public void onSuccess() {
                // A completed download starts another one, which stops only when the check above
                // finds the time up.
                startHttpDown(server, sequence);
            }

            @Override
            public void onProgress(long done, long total) {
                addDownloaded(total);
            }

            @Override
            public void onFailure() {
                streamEnded();
            }
        });
        run(task);
    }

    private void addDownloaded(long bytes) {
        result.addDownloadBytes(bytes);
        send("progress");
    }

    private void startUp(Server server, int ms, int stream) {
        WebSocketUploadTask task = new WebSocketUploadTask();
        task.setHost(server.host);
        task.setPort(server.port);
        task.setSslPort(server.securePort);
        task.setSecure(useHttps);
        task.setSequence(stream);
        task.setWaitTimeout(ms);
        task.setListener(new WebSocketUploadTask.Listener() {
            @Override
            public void onSuccess() {
                streamEnded();
            }

            @Override
            public void onProgress(long done, long total) {
                result.addUploadBytes(total);
                send("progress");
            }

            @Override
            public void onFailure() {
                streamEnded();
            }
        });
        run(task);
    }

    /**
     * Runs on the shared thread pool, so the streams transfer in parallel rather than one after
     * another.
     */
    private void run(AsyncTask<Void, Long, Boolean> task) {
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Message message(String value) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("type", "sptest");
        b.putString("value", value);
        msg.setData(b);
        return msg;
    }

    private void send(String value) {
        handler.sendMessage(message(value));
    }
}
