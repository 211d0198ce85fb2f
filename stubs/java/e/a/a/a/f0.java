// Stand-in for the obfuscated WebSocket client the app was built against (not available):
// the listener; callers override the messages they want.
package e.a.a.a;

public class f0 {
    /** A text message arrived. */
    public void s(e0 websocket, String text) {
    }

    /** A binary message arrived. */
    public void p(e0 websocket, byte[] binary) {
    }
}
