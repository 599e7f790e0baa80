/*
 * Lists the connection modes a planner boundary can take, each with a display label; next cycles
 * through them in declaration order.
 */
package com.altetia.tectoniclayers.client;

public enum StackConnectionMode {
    AUTO("Auto"),
    ISLANDS("Islas / vacio"),
    CAVES("Cuevas / mezcla");

    private final String label;

    StackConnectionMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public StackConnectionMode next() {
        StackConnectionMode[] values = values();
        // The modulo wraps the last constant back to the first, so CAVES goes to AUTO.
        return values[(ordinal() + 1) % values.length];
    }
}
