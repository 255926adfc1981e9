/*
 * A Dialog subclass whose two constructors pass the context, and optionally a theme, straight to
 * Dialog.
 */
package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Common base of the app's dialogs. Each subclass sets its own theme, content view and window
 * size.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
