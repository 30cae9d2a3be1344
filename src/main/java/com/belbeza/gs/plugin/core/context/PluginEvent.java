package com.belbeza.gs.plugin.core.context;

/**
 * An event that a plugin raises to the game, by name, with optional data.
 */
public class PluginEvent {
    private final String name;
    private final Object data;

    public PluginEvent(String name) {
        this(name, null);
    }

    public PluginEvent(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }
}
