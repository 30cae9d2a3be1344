package com.belbeza.gs.plugin.core.context;

import android.app.Activity;

/**
 * What the game engine hands to a plugin: its activity, and where the plugin's logs and events go.
 */
public interface IPluginContext {
    Activity getActivity();

    void log(PluginLog log);

    void event(PluginEvent event);
}
