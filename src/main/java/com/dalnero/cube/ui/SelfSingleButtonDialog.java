/*
 * Shows a modal notice with a title, a message and one confirm button, styled for light or dark
 * night mode. Callers set the texts and the button listener before the first show; onCreate
 * inflates the layout, saves the night mode into SharedPreferencesHelper, copies the stored strings
 * into the views, wires the button and picks the colours. The button only calls the listener, so
 * closing the dialog is left to it.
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
 * 提示框，带标题，单按钮
 */
public class SelfSingleButtonDialog extends Dialog {

    private static final String TAG = "SelfSingleButtonDialog";
    private Context mContext;

    private TextView titleTv;
    private TextView messageTv;
    private TextView yes;

    private String yesStr;
    private onYesOnclickListener yesOnclickListener;
    private String messageStr;
    private String titleStr;

    private LinearLayout main_top_rl;
    private RelativeLayout main_rl;

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public SelfSingleButtonDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    public void setYesOnclickListener(int id, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(id);
        this.yesOnclickListener = onYesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_signle_dialog_layout);
        setCanceledOnTouchOutside(false);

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

        initView();
        initData();
        initEvent();
        setColor();
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
    }

    /**
     * Each string left null keeps the text the layout already gives that view.
     */
    private void initData() {
        if (titleStr != null) {
            titleTv.setText(titleStr);
        }
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        titleTv = findViewById(R.id.title);
        messageTv = findViewById(R.id.message);
        main_rl = findViewById(R.id.main_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    private void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            titleTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            titleTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }

    /**
     * Stores the text for the custom title view rather than the window title.
     */
    @Override
    public void setTitle(int title) {
        this.titleStr = mContext.getResources().getString(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.titleStr = String.valueOf(title);
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

    public void setMessage(int message) {
        this.messageStr = mContext.getResources().getString(message);
    }

    /**
     * String.valueOf turns a null argument into the text "null", and any spans are dropped.
     */
    public void setMessage(CharSequence message) {
        this.messageStr = String.valueOf(message);
    }
}
