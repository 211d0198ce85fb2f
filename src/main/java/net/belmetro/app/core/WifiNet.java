/*
 * Holds no fields; reset returns at once with no effect.
 */
package net.belmetro.app.core;

/**
 * The Wi-Fi network AppState follows. It holds nothing yet, so reset has nothing to clear.
 */
public class WifiNet {

    public void reset() {
    }
}
