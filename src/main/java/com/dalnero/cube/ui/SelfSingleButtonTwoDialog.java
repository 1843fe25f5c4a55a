/*
 * Shows a modal dialog with a title, a message and one confirm button, styled for light or dark
 * night mode. Callers set the texts, the button listener and an optional window offset before the
 * dialog is first shown. onCreate then inflates the layout, saves the current night mode into
 * SharedPreferencesHelper, copies the stored strings into the views, wires the button, picks
 * colours from the saved flag and applies the offset. Texts and offsets are copied only there, so
 * setting them after creation leaves the screen unchanged. setYesColor instead writes to the view
 * directly and needs it to exist.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

/**
 * 提示框
 */
public class SelfSingleButtonTwoDialog extends Dialog {

    private Context mContext;

    private TextView titleTv;
    private TextView messageTv;
    private TextView yes;


    private String yesStr;
    private onYesOnclickListener yesOnclickListener;
    private String messageStr;
    private String titleStr;

    private View myview;
    private LinearLayout main_top_rl;
    private RelativeLayout main_rl;
    /**
     * Offsets written into the window's layout params in onCreate; left at 0, the params' x and y
     * are set to zero.
     */
    private int x = 0;
    private int y = 0;
    private Window window = null;

    public SelfSingleButtonTwoDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    /**
     * A null label keeps any label set earlier, while the listener is replaced unconditionally.
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }


    public void setYesOnclickListener(int str,  onYesOnclickListener onYesOnclickListener){
        yesStr = mContext.getString(str);
        this.yesOnclickListener = onYesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_signle_dialog_two_layout);
        setCanceledOnTouchOutside(false);

        // The night bits of uiMode are saved as a flag that setColor reads back a few lines later.
        // An undefined mode matches no case, so setColor then uses whatever flag was stored
        // before.
        int i = MyApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        LogUtils.i("当前模式",i+"");
        switch (i) {
            case Configuration.UI_MODE_NIGHT_NO:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
        break;
            case Configuration.UI_MODE_NIGHT_YES:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
        break;
        }

        initView();
        initData();

        initEvent();
        setColor();
        /**设置Dialog的坐标**/
        window = getWindow();
        // Applied once during creation, so later setX or setY calls do not move a dialog that
        // already exists.
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = x;
        wl.y = y;
        window.setAttributes(wl);
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens without a listener, and the dialog is not dismissed here.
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

        myview = findViewById(R.id.my_view);
        main_rl = findViewById(R.id.main_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    /**
     * The method is public but dereferences the view fields, so it only works after onCreate has
     * run initView.
     */
    public void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            titleTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        }else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            titleTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }

    public void setTitle(String title) {
        this.titleStr = title;
    }

    /**
     * Overrides Dialog.setTitle(int) to store the text for the custom title view rather than the
     * window title. setTitle(String) is a separate overload with the same effect.
     */
    @Override
    public void setTitle(int title) {
        this.titleStr = mContext.getResources().getString(title);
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

    public void setYes(String yes) {
        this.yesStr = yes;
    }

    public void setYes(int yes) {
        this.yesStr = mContext.getResources().getString(yes);
    }

    /**
     * Writes straight to the button view, which initView assigns only during onCreate, so call it
     * after the dialog has been shown at least once.
     */
    public void setYesColor(int yesColor) {
        yes.setTextColor(yesColor);
    }

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public void show() {
        super.show();
    }
}
