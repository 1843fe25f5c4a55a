/*
 * Builds a dialog that asks for one line of text under a title and hands the trimmed entry to a
 * callback when Yes is pressed. Builder.create inflates the input layout into a new dialog in the
 * Dialog style. It wires Yes to report and dismiss and No to dismiss only, then returns the dialog
 * unshown.
 */
package com.belveria.baselibrary.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belveria.baselibrary.R;

public class InputDialog extends Dialog {
    public InputDialog(Context context) {
        super(context);
    }

    public InputDialog(Context context, int theme) {
        super(context, theme);
    }

    public interface OnSureListenner{
         void onSure(String content);
    }

    /**
     * Each dialog's Yes reads the text field of that dialog, even when several dialogs are built
     * from the same Builder.
     */
    public static class Builder {
        private Activity activity;
        private TextView tvTitle,tvNo,tvYes;
        private EditText etContent;
        public Builder(Activity activity) {
            this.activity = activity;
        }

        public InputDialog create(String title,  OnSureListenner l) {
            InputDialog dialog = new InputDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_input, null);
            tvTitle = view.findViewById(R.id.tv_title);
            etContent = view.findViewById(R.id.et_content);
            // The click handler reads this local rather than the etContent field, which the next
            // create call overwrites.
            final EditText input = etContent;
            tvYes = view.findViewById(R.id.tv_yes);
            tvNo = view.findViewById(R.id.tv_no);

            tvTitle.setText(title);
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    if(l!=null){
                        // Text is read at click time and trimmed, so typing "  42 " delivers "42".
                        // The callback runs before dismiss.
                        l.onSure(input.getText().toString().trim());
                    }
                    dialog.dismiss();
                }
            });
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // No closes without calling the listener, so a cancelled entry produces no
                    // callback.
                    dialog.dismiss();
                }
            });
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;

        }

    }
}
