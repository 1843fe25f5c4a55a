/*
 * Shows a modal dialog with a message, the user's account name, an underlined help link and two
 * buttons. Text and callbacks come from the constructor and setters. onCreate inflates the layout
 * and records the system's current night mode into SharedPreferencesHelper. It then copies the
 * stored text into the views, wires the clicks and applies the palette that setColor reads back
 * from that saved flag. Only initData moves fields into views, so setters must run before the
 * dialog is first shown. A tap on the yes, no or help view calls its callback if one is set and
 * otherwise does nothing.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

public class SelfHelpDialog extends Dialog {

    private final static String TAG = "SelfNoTitleDoubleButtonDialog";

    private Context mContext;
    // 确定按钮和取消按钮的显示内容
    private TextView yes, no, messageTv, contet_message;
    // 确定与取消的点击监听器
    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;
    private onHelpMessageclickListener helpMessageclickListener;
    private TextView helpTv;
    /**
     * accnt is set only by the constructor. helpMessage serves as a switch: initData checks it for
     * null but never displays its text.
     */
    private String messageStr, yesStr, noStr, helpMessage, accnt;
    private RelativeLayout main_rl;
    private LinearLayout main_top_rl;
    private TextView accunt_tx;
    // 设置确定按钮和取消被点击的接口
    public void setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
        if (str != null) {
            noStr = str;
        }
        this.noOnclickListener = onNoOnclickListener;
    }

    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setNoOnclickListener(int resId, onNoOnclickListener onNoOnclickListener) {
        // Unlike the String overload, this always overwrites the label. An unknown id makes
        // getString throw Resources.NotFoundException.
        noStr = mContext.getString(resId);
        this.noOnclickListener = onNoOnclickListener;
    }

    public void setYesOnclickListener(int resId, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(resId);
        this.yesOnclickListener = onYesOnclickListener;
    }

    public SelfHelpDialog(Context context, String userAccnt) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        // May be null, in which case account_tx keeps the text from its layout.
        this.accnt = userAccnt;
    }

    public void setHelpMessageclickListener(onHelpMessageclickListener helpMessageclickListener) {
        this.helpMessageclickListener = helpMessageclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_help_dialog_layout);
        // 按空白处不能取消对话框
        setCanceledOnTouchOutside(false);
        // Masking keeps only the night bits of uiMode, giving UI_MODE_NIGHT_NO, UI_MODE_NIGHT_YES
        // or UI_MODE_NIGHT_UNDEFINED. The configuration is read from the application context, not
        // from the dialog's own context.
        int mode = MyApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        LogUtils.i("当前模式", mode + "");
        // UNDEFINED matches neither case and leaves the stored flag unchanged. This step runs
        // before setColor so the palette matches the current system mode. The saved flag is also
        // what the other dialogs here read when they pick their colors.
        switch (mode) {
            case Configuration.UI_MODE_NIGHT_NO:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                break;
        }
        // 初始化界面控件
        initView();
        // 初始化界面数据
        initData();
        // 初始化界面控件的事件
        initEvent();
        setColor();
    }

    /**
     * 初始化界面控件的事件
     */
    private void initEvent() {
        // 确定按钮被点击了的时候
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        // 取消按钮被点击了的时候
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
        // Help taps go through helpTv alone. With no help listener set, the link shows but does
        // nothing.
        helpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpMessageclickListener != null) {
                    helpMessageclickListener.onHelpClick();
                }
            }
        });
    }

    /*
     * 初始化界面数据
     */
    private void initData() {
        // 如果用户设置了message
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        if (helpMessage != null) {
            // Any non-null helpMessage shows the styled verify_your_email_help string, whatever
            // text helpMessage holds.
            helpTv.setText(getHelpMessage());
        }

        // Done before the button labels, but the order among these independent checks does not
        // matter, since each writes a different view.
        if (accnt != null) {
            accunt_tx.setText(accnt);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        // 如果设置按钮的文字
        if (noStr != null) {
            no.setText(noStr);
        }
    }

    /*
     * 初始化界面控件
     */
    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);

        // account_tx, help, contet_message and main_top_rl must exist in
        // free_exercise_help_dialog_layout. setColor uses them unconditionally and would throw a
        // NullPointerException if any were missing.
        accunt_tx = findViewById(R.id.account_tx);
        messageTv = findViewById(R.id.message);
        helpTv = findViewById(R.id.help);
        main_rl = findViewById(R.id.main_rl);
        contet_message = findViewById(R.id.contet_message);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    /**
     * Applies the same two palettes as the other dialogs, here to three text views and both
     * background containers. Inside the help text, the ForegroundColorSpan set in initData
     * overrides helpTv's text color.
     */
    public void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            helpTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            contet_message.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            helpTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            contet_message.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }

    /**
     * 从外界Activity为Dialog设置message
     *
     */
    public void setMessage(String message) {
        this.messageStr = message;
    }

    /**
     * 从外界Activity为Dialog设置message
     *
     */
    public void setMessage(int resId) {
        messageStr = mContext.getResources().getString(resId);
    }

    /**
     * 从外界Activity为Dialog设置帮助文字
     */
    public void setHelpMessage(String message) {
        // Only null versus non-null matters; see initData.
        this.helpMessage = message;
    }

    /**
     * Stores null as given, which leaves the layout's default label, unlike setYesOnclickListener,
     * which ignores a null label.
     */
    public void setYes(String str) {
        yesStr = str;
    }

    public void setYes(int resId) {
        yesStr = mContext.getResources().getString(resId);
    }

    public void setNo(String str) {
        noStr = str;
    }

    public void setNo(int resId) {
        noStr = mContext.getResources().getString(resId);
    }

    /*
     * 生成带下划线和颜色的帮助文字
     */
    private SpannableString getHelpMessage() {
        // Both spans run from 0 to the string length, so the whole help text is underlined and
        // drawn in color_main_blue. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end
        // unstyled.
        String description = mContext.getResources().getString(R.string.verify_your_email_help);
        SpannableString spannableString = new SpannableString(description);
        int end = description.length();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_main_blue)), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 确定按钮被点击了的监听器
     */
    public interface onYesOnclickListener {
        /**
         * Neither button dismisses the dialog, so each callback decides whether to call dismiss().
         */
        public void onYesClick();
    }

    /**
     * 取消按钮被点击了的监听器
     */
    public interface onNoOnclickListener {
        public void onNoClick();
    }

    /**
     * Called on taps on the help link. Like the button callbacks, it leaves dismissing the dialog
     * to the implementer.
     */
    public interface onHelpMessageclickListener {
        public void onHelpClick();
    }

    public static enum BufferType {NORMAL, SPANNABLE, EDITABLE}
}
