package com.belbeza.gs.plugin.core.popup;

import java.io.Serializable;

/**
 * The texts of a popup. A null or empty button text leaves that button out.
 */
public class PopupContainer implements Serializable {
    public final String title;
    public final String message;
    public final String positiveText;
    public final String negativeText;
    public final String neutralText;

    public PopupContainer(String title, String message, String positiveText, String negativeText, String neutralText) {
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.neutralText = neutralText;
    }
}
