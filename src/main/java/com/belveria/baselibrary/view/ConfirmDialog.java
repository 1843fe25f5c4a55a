/*
 * Builds modal confirmation dialogs from one inflated layout that shows a message and two buttons.
 * Builder keeps the host Activity, and each create call makes a new dialog in the Dialog style,
 * inflates the layout, fills its text views, wires the buttons and attaches the view. The dialog
 * is returned unshown, so the caller must call show. Each button calls the caller's listener, if
 * one was given, and then dismisses its own dialog. The two nested interfaces are the callbacks:
 * one for a single confirm action, one for the left and right buttons.
 */
package com.belveria.baselibrary.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belveria.baselibrary.R;

public class ConfirmDialog extends Dialog {
    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    public interface OnClickListenner{
         void onLeftClick();
         void onRightClick();
    }

    public interface OnSureListenner{
        void onSure();
    }

    public static class Builder {
        private Activity activity;
        /**
         * These hold the views of the most recently created dialog only. The click handlers use
         * the local dialog and listener, so building another dialog does not rewire an earlier
         * one.
         */
        private TextView tvMessage,tvYes,tvNo;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public ConfirmDialog create(String message, OnSureListenner l) {
            ConfirmDialog dialog = new ConfirmDialog(activity, R.style.Dialog);
            // Inflating with a null parent drops the root's layout parameters, which is why
            // addContentView below supplies full width and wrapped height.
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm, null);
            tvMessage = view.findViewById(R.id.tv_message);
            tvYes = view.findViewById(R.id.tv_yes);
            tvNo = view.findViewById(R.id.tv_no);
            tvMessage.setText(message);
            // The listener runs before dismiss, so it still sees the dialog showing. A null
            // listener makes Yes a plain close.
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    if(l!=null){
                        l.onSure();
                    }
                    dialog.dismiss();
                }
            });
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    dialog.dismiss();
                }
            });
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }
        /**
         * Unlike the first create, this one replaces both button labels. It reports the No view as
         * the left click and the Yes view as the right click.
         */
        public ConfirmDialog create(String message,String no,String yes, OnClickListenner l) {
            ConfirmDialog dialog = new ConfirmDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm, null);
            tvMessage = view.findViewById(R.id.tv_message);
            tvYes = view.findViewById(R.id.tv_yes);
            tvNo = view.findViewById(R.id.tv_no);
            tvMessage.setText(message);
            tvYes.setText(yes);
            tvNo.setText(no);
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    if(l!=null){
                        l.onRightClick();
                    }
                    dialog.dismiss();
                }
            });
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    if(l!=null){
                        l.onLeftClick();
                    }
                    dialog.dismiss();
                }
            });
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }
    }
}
