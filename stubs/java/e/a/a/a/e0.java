// Stand-in for the obfuscated WebSocket client the app was built against (not available):
// the socket, handing on to nv-websocket-client.
package e.a.a.a;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;

public class e0 {
    private final WebSocket socket;

    e0(WebSocket socket) {
        this.socket = socket;
    }

    /** Adds a header to the opening handshake. */
    public e0 a(String name, String value) {
        socket.addHeader(name, value);
        return this;
    }

    /** Adds a listener; its callbacks run on the socket's reading thread. */
    public e0 b(final f0 listener) {
        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                listener.s(e0.this, text);
            }

            @Override
            public void onBinaryMessage(WebSocket websocket, byte[] binary) {
                listener.p(e0.this, binary);
            }
        });
        return this;
    }

    /** Connects (blocking). */
    public e0 e() throws h0 {
        try {
            socket.connect();
        } catch (WebSocketException ex) {
            throw new h0(ex);
        }
        return this;
    }

    public e0 G(String text) {
        socket.sendText(text);
        return this;
    }

    public e0 D(byte[] data) {
        socket.sendBinary(data);
        return this;
    }

    public e0 E() {
        socket.disconnect();
        return this;
    }
}
