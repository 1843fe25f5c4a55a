/*
 * Shows a modal dialog with a title, a text field and two buttons, and lets the caller read the
 * typed text back through getCurrPassword. Callers register yes and no callbacks. onCreate
 * inflates the inputverifycode layout, looks up the views, wires the two buttons and applies the
 * light or dark palette from the stored flag. The dialog neither validates the input nor dismisses
 * itself, so the yes callback is the place to read getCurrPassword and close the dialog.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

public class SelfInputVerifyCodeDialog extends Dialog {

    private Context mContext;
    // 确定按钮和取消按钮的显示内容
    private TextView yes, no, title;
    // 确定与取消的点击监听器
    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;
    private LinearLayout main_top_rl;
    /**
     * Stays null until onCreate runs initView, which is why getCurrPassword checks it.
     */
    private EditText currPasswordEdit;

    private RelativeLayout main_rl;

    // 设置确定按钮和取消被点击的接口
    public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {

        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {

        this.noOnclickListener = onNoOnclickListener;
    }

    public SelfInputVerifyCodeDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must precede initView, because findViewById only sees views once this layout is the
        // content. The layout must contain edit_currentpassword as an EditText.
        setContentView(R.layout.inputverifycode);
        // 按空白处不能取消对话框
        setCanceledOnTouchOutside(false);
        // 初始化界面控件
        initView();
        // 初始化界面数据
        initData();
        // 初始化界面控件的事件
        initEvent();
        // Runs after initView because it uses title, main_rl and main_top_rl.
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
    }

    /*
     * 初始化界面数据
     */
    private void initData() {

    }

    /*
     * 初始化界面控件
     */
    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        title = findViewById(R.id.title);
        main_rl = findViewById(R.id.mian_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
        currPasswordEdit = findViewById(R.id.edit_currentpassword);
    }

    /**
     * Chooses between the two palettes from the stored flag: light gives color_main_back text on
     * dialog_shape_white_bg, dark gives prox_white on dialog_shape_back_bg. Only the title and
     * both containers change.
     */
    public void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            title.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            title.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }
    /**
     * Returns "" before the dialog has been created, and afterwards the field's text trimmed at
     * both ends. For example, "  1234 " gives "1234", and a field of spaces gives "".
     */
    public String getCurrPassword() {
        if (currPasswordEdit == null) {
            return "";
        } else {
            return currPasswordEdit.getText().toString().trim();
        }
    }
    /**
     * 确定按钮被点击了的监听器
     */
    public interface onYesOnclickListener {
        /**
         * Fired only by the yes text view. It receives no value, so the implementer reads the
         * input through getCurrPassword.
         */
        void onYesClick();
    }

    /**
     * 取消按钮被点击了的监听器
     */
    public interface onNoOnclickListener {
        void onNoClick();
    }
}
