/*
 * Password-change dialog with fields for the current, new and confirmation passwords, plus yes/no
 * buttons. Taps go to the optional listeners. The dialog compares nothing itself, so a yes
 * listener reads the three entries through the getters and decides what to do with them.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnero.cube.R;

public class SelfEditePasswordDialog extends Dialog {

    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;
    private TextView yes, no;
    private EditText currPasswordEdit, newPasswordEdit, verifyPasswordEdit;

    private Context mContext;


    public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
        this.yesOnclickListener = onYesOnclickListener;
    }


    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
        this.noOnclickListener = onNoOnclickListener;
    }


    public SelfEditePasswordDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editpassword);
        setCanceledOnTouchOutside(false);
        // initView must run before initEvent so that the buttons exist when the listeners are
        // attached.
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    private void initData() {

    }

    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        currPasswordEdit = findViewById(R.id.edit_currentpassword);
        newPasswordEdit = findViewById(R.id.edit_newpassword);
        verifyPasswordEdit = findViewById(R.id.edit_verifypassword);
    }

    /**
     * Before onCreate the field is null and this returns an empty string. After that it returns
     * the entry with surrounding whitespace removed, so " abc " becomes "abc".
     */
    public String getCurrPassword(){
        return currPasswordEdit == null ? "" : currPasswordEdit.getText().toString().trim();
    }

    /**
     * Follows the same empty-or-trimmed rule as getCurrPassword.
     */
    public String getNewPassword(){
        return newPasswordEdit == null ? "" : newPasswordEdit.getText().toString().trim();
    }

    /**
     * Also trimmed, so a confirmation that differs from the new password only by leading or
     * trailing spaces reads back as equal.
     */
    public String getVerifyPassword(){
        return verifyPasswordEdit == null ? "" : verifyPasswordEdit.getText().toString().trim();
    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public interface onYesOnclickListener {
        public void onYesClick();
    }

}
