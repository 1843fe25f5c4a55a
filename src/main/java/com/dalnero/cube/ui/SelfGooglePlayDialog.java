/*
 * Shows a modal dialog with a message and two buttons. Setters called before the dialog is first
 * shown store text and callbacks in fields. onCreate then inflates the layout, copies the stored
 * text into the views, wires the clicks and applies a light or dark palette. Only initData moves
 * the fields into the views, so message and label changes made after creation are not displayed,
 * and callers must set them before show(). Both each button's text view and the layout around it
 * forward taps to the same yes or no callback, and a tap with no callback set does nothing.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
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
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

public class SelfGooglePlayDialog extends Dialog {

    private final static String TAG = "SelfNoTitleDoubleButtonDialog";

    /**
     * Used to resolve string, color and drawable resources, so the resource-id setters work even
     * before onCreate has run.
     */
    private Context mContext;
    // 确定按钮和取消按钮的显示内容
    private TextView yes, no, messageTv;
    // 确定与取消的点击监听器
    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;
    private onHelpMessageclickListener helpMessageclickListener;
    /**
     * Pending texts. Null means keep the layout's own text, because initData overwrites a view
     * only when its field is non-null.
     */
    private String messageStr, yesStr, noStr;
    private LinearLayout main_rl;

    private RelativeLayout yes_layout, no_layout;
    // 设置确定按钮和取消被点击的接口
    public void setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
        // A null label keeps whatever label was set earlier. The listener is replaced every time,
        // so passing a null listener clears the callback.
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

    /**
     * Unlike the String overload, this always overwrites the label. An unknown id makes getString
     * throw Resources.NotFoundException.
     */
    public void setNoOnclickListener(int resId, onNoOnclickListener onNoOnclickListener) {
        noStr = mContext.getString(resId);
        this.noOnclickListener = onNoOnclickListener;
    }

    public void setYesOnclickListener(int resId, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(resId);
        this.yesOnclickListener = onYesOnclickListener;
    }

    public SelfGooglePlayDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    public void setHelpMessageclickListener(onHelpMessageclickListener helpMessageclickListener) {
        this.helpMessageclickListener = helpMessageclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must precede initView, because findViewById only finds views once this layout is the
        // dialog's content.
        setContentView(R.layout.free_exercise_dialog_layout);
        // 按空白处不能取消对话框
        setCanceledOnTouchOutside(false);
        // 初始化界面控件
        initView();
        // 初始化界面数据
        initData();
        // 初始化界面控件的事件
        initEvent();
        // setColor needs the views that initView assigns, so it runs last here; callers can only
        // use it safely once the dialog has been created.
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
        // The layouts around the buttons repeat the button handlers, so a tap on a button's layout
        // fires the same callback as a tap on its text.
        yes_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        no_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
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
        // findViewById is generic here, so each result is cast to its field's type; a view of a
        // different type under the same id would throw ClassCastException.
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        messageTv =  findViewById(R.id.message);
        yes_layout = findViewById(R.id.yes_layout);
        no_layout = findViewById(R.id.no_layout);
        main_rl = findViewById(R.id.free_mian_rl);

    }

    /**
     * Chooses between two palettes from the stored dark-mode flag. False gives color_main_back
     * text on dialog_shape_white_bg, and true gives prox_white text on dialog_shape_back_bg. Only
     * the message color and the main background change; button styling comes from the layout.
     */
    public void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));

            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));

            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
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
     * Unlike setYesOnclickListener, setYes and setNo store null as given, which makes initData
     * leave the layout's default label in place.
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

    /**
     * 生成带下划线和颜色的帮助文字
     */
    private SpannableString getHelpMessage() {
        String s = mContext.getResources().getString(R.string.verify_your_email_help);
        SpannableString spannableString = new SpannableString(s);
        int end = s.length();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // Both spans cover index 0 to the string length, so the whole help string is underlined
        // and colored. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end from taking on
        // the styling.
        spannableString.setSpan(underlineSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.selDoubleButtonDialog_msg_color)), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 确定按钮被点击了的监听器
     */
    public interface onYesOnclickListener {
        /**
         * Fired by the confirm button and by its layout. The dialog never dismisses itself, so the
         * implementer decides whether to call dismiss().
         */
        public void onYesClick();
    }

    /**
     * 取消按钮被点击了的监听器
     */
    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public interface onHelpMessageclickListener {
        public void onHelpClick();
    }

    public static enum BufferType {NORMAL, SPANNABLE, EDITABLE}
}
