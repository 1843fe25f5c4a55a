/*
 * Shows that a firmware upgrade finished: a success image and a message. It has no button; the
 * caller shows it and dismisses it itself (after 5 s). Outside taps close it as well.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

/**
 * 升级成功提示框
 */
public class UpgradeSuccesssfulDialog extends Dialog {

    private static final String TAG = "UpgradeSuccesssfulDialog";
    private Context mContext;
    private TextView messageTv;
    private LinearLayout main_top_rl;
    /**
     * Keeps text set before the first show until onCreate has a view to put it in.
     */
    private String messageStr;

    public UpgradeSuccesssfulDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_upgrade_successful_dialog_layout);
        // This is the same night check as in the other dialogs: any mode other than YES or NO
        // keeps the previously saved flag.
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
        messageTv = findViewById(R.id.message);
        main_top_rl = findViewById(R.id.main_top_rl);
        // With no message set, the layout's own text stays.
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        // The flag just saved picks a matching pair, text colour plus top background, so the
        // message stays readable against either background.
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }

    /**
     * Before the first show, this only stores the text. After onCreate, the view is updated too. A
     * null message then empties the view, but before the show it leaves the layout's text.
     */
    public void setMessage(String message) {
        this.messageStr = message;
        if (messageTv != null) {
            messageTv.setText(message);
        }
    }
}
