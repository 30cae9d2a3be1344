/*
 * showPopup stores the callback in a static field and starts this activity with the popup's texts
 * serialized into the intent. onCreate reads them back, builds an AlertDialog with only the
 * buttons whose text is non-empty, and shows it. Every button press and a cancel go through
 * respond, which calls the stored callback if there is one and then finishes the activity. Because
 * the callback is static, calling showPopup again before the first popup answers replaces it, so
 * both popups report to the latest callback.
 */
package com.belbeza.gs.plugin.core.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Transparent activity that shows one popup and reports the button pressed, or a cancel, to the
 * callback given to showPopup, then finishes.
 */
public class PopupActivity extends Activity {

    public enum PopupResponse {
        Positive,
        Negative,
        Neutral,
        Cancel
    }

    public interface PopupCallback {
        void dialogCallback(PopupResponse response);
    }

    private static final String EXTRA_CONTAINER = "container";

    /**
     * Static, like the other plugin callbacks, because the activity is started through an intent.
     */
    private static PopupCallback callback;

    public static void showPopup(Activity activity, PopupContainer container, PopupCallback popupCallback) {
        callback = popupCallback;
        activity.startActivity(new Intent(activity, PopupActivity.class).putExtra(EXTRA_CONTAINER, container));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the PopupContainer that showPopup put in the intent; the class is
        // Serializable for this round trip.
        PopupContainer container = (PopupContainer) getIntent().getSerializableExtra(EXTRA_CONTAINER);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(container.title)
                .setMessage(container.message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        respond(PopupResponse.Cancel);
                    }
                });
        if (!TextUtils.isEmpty(container.positiveText)) {
            builder.setPositiveButton(container.positiveText, listener(PopupResponse.Positive));
        }
        if (!TextUtils.isEmpty(container.negativeText)) {
            builder.setNegativeButton(container.negativeText, listener(PopupResponse.Negative));
        }
        if (!TextUtils.isEmpty(container.neutralText)) {
            builder.setNeutralButton(container.neutralText, listener(PopupResponse.Neutral));
        }
        builder.show();
    }

    private DialogInterface.OnClickListener listener(final PopupResponse response) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                respond(response);
            }
        };
    }

    /**
     * Shared by the buttons and the cancel listener, so the activity finishes together with its
     * dialog whichever way the dialog is answered.
     */
    private void respond(PopupResponse response) {
        if (callback != null) {
            callback.dialogCallback(response);
        }
        finish();
    }
}
