/*
 * Title-less single-button notice shown after the reset e-mail was sent (forgot password screen).
 * The setters only store the message, label and listener; onCreate inflates the layout, mirrors
 * the system night mode into the shared-preferences flag, fills in the text, wires the button and
 * applies the light or dark colours. The button only calls the listener, which closes the dialog.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

/**
 * Text set before the first show is applied in onCreate; setter calls made after that only change
 * the fields, not the visible views.
 */
public class ForgotPasswordSelfNoTitleSingleButtonDialog extends Dialog {

    private static final String TAG = "ForgotPasswordSelfNoTitleSingleButtonDialog";
    private Context mContext;
    private TextView messageTv;
    private TextView yes;
    private String messageStr;
    private String yesStr;
    /**
     * Null until setYesOnclickListener; a tap then does nothing and the dialog stays open, since
     * the button itself never dismisses.
     */
    private onYesOnclickListener yesOnclickListener;
    private RelativeLayout main_rl;
    private LinearLayout main_top_rl;

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public ForgotPasswordSelfNoTitleSingleButtonDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    /**
     * The label is resolved at once; the listener is read on each tap.
     */
    public void setYesOnclickListener(int id, onYesOnclickListener onYesOnclickListener) {
        // An unknown string id throws Resources.NotFoundException here, at the call, not later in
        // onCreate.
        yesStr = mContext.getString(id);
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setMessage(int id) {
        this.messageStr = mContext.getResources().getString(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_forgot_password_no_title_signle_dialog_layout);
        // Only outside touches are blocked; the back key can still cancel, as setCancelable is
        // left at the Dialog default.
        setCanceledOnTouchOutside(false);
        // Masking uiMode leaves only the night bits, giving UI_MODE_NIGHT_YES, NO or UNDEFINED;
        // with UNDEFINED neither case matches and the stored flag keeps its previous value.
        int nightModeFlags = MyApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        LogUtils.i("当前模式", nightModeFlags + "");
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                //是夜间黑色模式
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                //是非夜间白天模式
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                break;
        }
        // Order matters: views must be found before initData, initEvent and setColor use them, and
        // the flag is saved above before setColor reads it.
        initView();
        initData();
        initEvent();
        setColor();
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        messageTv = findViewById(R.id.message);
        main_rl = findViewById(R.id.main_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    private void initData() {
        // A null field leaves the layout's own text in place.
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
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
    }

    private void setColor() {
        // Colours follow the stored preference flag, which may be the older value when night mode
        // is undefined, not the configuration read above.
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }
}
