// Stand-in for the obfuscated WebSocket client the app was built against (not available):
// the connect failure.
package e.a.a.a;

public class h0 extends Exception {
    public h0(Throwable cause) {
        super(cause);
    }
}
