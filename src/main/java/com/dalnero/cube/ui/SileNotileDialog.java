package com.dalnero.cube.ui;

import android.content.Context;

/**
 * Title-less single-button notice (a message and an OK button), used by the virtual fence screen:
 * the same dialog as the forgot-password notice.
 */
public class SileNotileDialog extends ForgotPasswordSelfNoTitleSingleButtonDialog {

    public SileNotileDialog(Context context) {
        super(context);
    }
}
