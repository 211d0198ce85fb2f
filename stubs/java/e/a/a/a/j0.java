// Stand-in for the obfuscated WebSocket client the app was built against (not available):
// the factory, handing on to nv-websocket-client.
package e.a.a.a;

import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

public class j0 {
    private final WebSocketFactory factory = new WebSocketFactory();

    /** Creates an unconnected socket for a ws:// or wss:// URL. */
    public e0 d(String url) throws IOException {
        return new e0(factory.createSocket(url));
    }
}
