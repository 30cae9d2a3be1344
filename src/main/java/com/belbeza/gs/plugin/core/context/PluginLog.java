/*
 * Immutable log record a plugin passes to IPluginContext.log: a severity and a message, plus data
 * and an error that the shorter constructors leave null. Every constructor delegates to the
 * four-argument one, so the fields are set in one place.
 */
package com.belbeza.gs.plugin.core.context;

/**
 * A log entry that a plugin hands to the game, with optional data and error.
 */
public class PluginLog {
    /**
     * Ordered from least to most severe; Logger.log maps ERROR and WARN to the matching Android
     * priorities and INFO to Log.INFO.
     */
    public enum LogSeverity {
        INFO,
        WARN,
        ERROR
    }

    private final LogSeverity severity;
    private final String message;
    private final Object data;
    private final Throwable error;

    public PluginLog(LogSeverity severity, String message) {
        this(severity, message, null, null);
    }

    public PluginLog(LogSeverity severity, String message, Object data) {
        this(severity, message, data, null);
    }

    public PluginLog(LogSeverity severity, String message, Throwable error) {
        this(severity, message, null, error);
    }

    public PluginLog(LogSeverity severity, String message, Object data, Throwable error) {
        this.severity = severity;
        this.message = message;
        this.data = data;
        this.error = error;
    }

    public LogSeverity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }
}
