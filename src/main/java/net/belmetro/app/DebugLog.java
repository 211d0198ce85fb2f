/*
 * Static logging hooks whose bodies are empty, so every call does nothing.
 */
package net.belmetro.app;

public class DebugLog {

    public static void log(String p_log) {
    }

    public static void warn(String p_log) {
    }

    public static void clear() {
    }

}
