/*
 * Builds single-button information dialogs from one inflated layout with a title, a message and a
 * confirm button. Builder keeps the host Activity, and its four create overloads differ only in
 * whether a title is shown and whether a callback runs on confirm. Each call makes a new dialog in
 * the Dialog style and fills the views. It wires the confirm button to run the callback, if any,
 * and then dismiss that dialog, and attaches the content at full width and wrapped height. The
 * dialog is returned unshown, so the caller must call show.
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

public class InfoDialog extends Dialog {
    public InfoDialog(Context context) {
        super(context);
    }

    public InfoDialog(Context context, int theme) {
        super(context, theme);
    }

    public interface  OnSureListenner{
        void onSure();
    }

    public static class Builder {
        private Activity activity;
        /**
         * Reassigned on every create call, so these hold only the views of the latest dialog.
         * Nothing in the click handlers reads them.
         */
        private TextView tvTitle,tvMessage,tvConfirm;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public InfoDialog create(String message) {
            InfoDialog dialog = new InfoDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_info, null);
            tvMessage = view.findViewById(R.id.tv_message);
            tvConfirm = view.findViewById(R.id.tv_confirm);
            tvTitle = view.findViewById(R.id.tv_title);

            // Without a title argument the title view is removed from layout with GONE rather than
            // left blank, so it takes no space above the message.
            tvTitle.setVisibility(View.GONE);
            tvMessage.setText(message);
            // Confirm only closes the dialog here; use an overload that takes OnSureListenner to
            // react to it.
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {

                    dialog.dismiss();
                }
            });
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }
        public InfoDialog create(String title,String message) {
            InfoDialog dialog = new InfoDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_info, null);
            tvTitle = view.findViewById(R.id.tv_title);
            tvMessage = view.findViewById(R.id.tv_message);
            tvConfirm = view.findViewById(R.id.tv_confirm);

            tvTitle.setText(title);
            tvMessage.setText(message);
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {

                    dialog.dismiss();
                }
            });
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }

        /**
         * Same as create(message), except that confirm first calls onSure when the listener is not
         * null, then dismisses.
         */
        public InfoDialog create(String message,OnSureListenner onSureListenner) {
            InfoDialog dialog = new InfoDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_info, null);

            tvMessage = view.findViewById(R.id.tv_message);
            tvConfirm = view.findViewById(R.id.tv_confirm);
            tvTitle = view.findViewById(R.id.tv_title);

            tvTitle.setVisibility(View.GONE);
            tvMessage.setText(message);
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // A null listener is accepted and leaves confirm as a plain close, the same as
                    // the listener-free overloads.
                    if(onSureListenner!=null){
                        onSureListenner.onSure();
                    }

                    dialog.dismiss();
                }
            });
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }
        /**
         * Combines the titled overload with the callback: the title view stays visible with the
         * given text, and confirm runs onSure before dismiss.
         */
        public InfoDialog create(String title,String message,OnSureListenner onSureListenner) {
            InfoDialog dialog = new InfoDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_info, null);
            tvMessage = view.findViewById(R.id.tv_message);
            tvConfirm = view.findViewById(R.id.tv_confirm);
            tvTitle = view.findViewById(R.id.tv_title);

            tvTitle.setText(title);
            tvMessage.setText(message);
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    if(onSureListenner!=null){
                        onSureListenner.onSure();
                    }

                    dialog.dismiss();
                }
            });
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }
    }
}
