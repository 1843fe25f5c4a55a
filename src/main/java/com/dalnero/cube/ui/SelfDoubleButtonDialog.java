/*
 * Shows a dialog with a title, a message and two text buttons (yes / no), used to confirm an action
 * such as a firmware update or continuing as a guest. Setters only fill fields; onCreate inflates
 * the layout, mirrors the system night mode into the shared-preferences flag, binds the views,
 * fills in the text, wires the buttons and applies the light or dark colours. The gravity and bold
 * setters work on the views, so they are called after show.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

/**
 * 自定义对话框，带标题，双按钮型
 */
public class SelfDoubleButtonDialog extends Dialog {

    private static final String TAG = "SelfDoubleButtonDialog";
    private Context mContext;
    private TextView titleTv;
    private TextView messageTv;
    private TextView yes, no;
    /**
     * Null until set; initData skips a null text and keeps the layout's own.
     */
    private String titleStr;
    private String messageStr;
    private String yesStr, noStr;
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;
    private RelativeLayout main_rl;
    private LinearLayout main_top_rl;

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public SelfDoubleButtonDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    /**
     * The label is resolved at once; the listener is read on each tap.
     */
    public void setYesOnclickListener(int id, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(id);
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setNoOnclickListener(int id, onNoOnclickListener onNoOnclickListener) {
        noStr = mContext.getString(id);
        this.noOnclickListener = onNoOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_double_dialog_layout);
        // 点击外部不消失，按钮也不关闭对话框，由监听者 dismiss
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
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                //未定义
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
        if (titleStr != null) {
            titleTv.setText(titleStr);
        }
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
        }
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        titleTv = findViewById(R.id.title);
        messageTv = findViewById(R.id.message);
        main_rl = findViewById(R.id.main_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    private void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            titleTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            titleTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }

    /**
     * Stores the text for the custom title view; the window's own title is not set.
     */
    @Override
    public void setTitle(int id) {
        this.titleStr = mContext.getResources().getString(id);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.titleStr = String.valueOf(title);
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

    public void setMessage(int id) {
        this.messageStr = mContext.getResources().getString(id);
    }

    /**
     * Left-aligns the message; like the bold setters, it needs the views, so call it after show.
     */
    public void setMessageGravity() {
        messageTv.setGravity(Gravity.START);
    }

    public void setYesButtonBold() {
        yes.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setNoButtonBold() {
        no.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
