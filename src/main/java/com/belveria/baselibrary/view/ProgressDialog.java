/*
 * Builds a plain waiting dialog from one inflated layout, sized to its content, in the Dialog
 * style. Builder keeps the host Activity. The three create overloads differ in whether the hint
 * text is replaced and whether Back also closes the Activity. Each returns a new, unshown dialog.
 */
package com.belveria.baselibrary.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belveria.baselibrary.R;

public class ProgressDialog extends Dialog {
    public ProgressDialog(Context context) {
        super(context);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Activity activity;
        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The layout's own hint text is kept unchanged here.
         */
        public ProgressDialog create() {
            ProgressDialog dialog = new ProgressDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_stone, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }
        public ProgressDialog create(String  hint) {
            ProgressDialog dialog = new ProgressDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_stone, null);
            TextView tvHint = view.findViewById(R.id.tv_hint);
            tvHint.setText(hint);
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }
        public ProgressDialog create(boolean isFinishWhenBack) {
            ProgressDialog dialog = new ProgressDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_stone, null);
            // When false, no key listener is set and Back follows Dialog's default handling.
            if (isFinishWhenBack) {
                dialog.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        // Repeat count 0 skips auto-repeated events of a held Back key.
                        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                            dialogInterface.dismiss();
                            // Finishing the host Activity as well as the dialog makes Back leave
                            // the waiting screen entirely.
                            activity.finish();
                        }
                        // Returning false leaves the key unconsumed, so Dialog still runs its own
                        // Back handling after this.
                        return false;
                    }
                });
            }
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }
    }
}
