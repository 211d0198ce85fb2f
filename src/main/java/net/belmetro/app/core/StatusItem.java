/*
 * Named status entry whose constructor sets only the name, so enabled stays false and priority
 * stays -1 unless package code changes them.
 */
package net.belmetro.app.core;

public class StatusItem {

    String name = "";
    boolean enabled = false;
    int priority = -1;

    public String getName () {
        return name;
    }

    public int getPriority () {
        return priority;
    }

    public boolean isEnabled () {
        return enabled;
    }

    public StatusItem (String name) {
        this.name = name;
    }


}
