/*
 * Pair type that AppState.addKeyValue collects into keyValues.
 */
package net.belmetro.app.core;

public class KeyValue {

    public KeyValue(String key, String value) {
    }
}
