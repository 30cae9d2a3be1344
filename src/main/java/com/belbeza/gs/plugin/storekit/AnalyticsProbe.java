package com.belbeza.gs.plugin.storekit;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.context.PluginLog.LogSeverity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs plugin code in a named context. What it throws is reported to the plugin context's log,
 * with the values set so far, then handed to the context's handler, if any.
 */
public class AnalyticsProbe {

    public interface ExceptionHandler {
        void handle(Throwable t);
    }

    private final IPluginContext context;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean enabled = true;

    public AnalyticsProbe(IPluginContext context) {
        this.context = context;
    }

    public void enterContext(String name, Runnable body) {
        enterContext(name, body, null);
    }

    public void enterContext(String name, Runnable body, ExceptionHandler handler) {
        try {
            body.run();
        } catch (Throwable t) {
            Map<String, Object> snapshot;
            synchronized (values) {
                snapshot = new HashMap<>(values);
            }
            context.log(new PluginLog(LogSeverity.ERROR, String.format("Exception in %s.", name), snapshot, t));
            if (handler != null) {
                handler.handle(t);
            }
        }
    }

    public void set(String key, Object value) {
        synchronized (values) {
            if (enabled) {
                values.put(key, value);
            }
        }
    }

    /**
     * Stops collecting values, once the start-up that they help to diagnose is over. Errors are still reported.
     */
    public void disable() {
        synchronized (values) {
            enabled = false;
            values.clear();
        }
    }
}
