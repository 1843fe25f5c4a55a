/*
 * Shows a modal dialog with a message and a single confirm button, laid out without a title.
 * Callers set the message, button label, click listener and window offset first. onCreate then
 * inflates the layout, records the current night mode in SharedPreferencesHelper, fills the views,
 * wires the click and colours the dialog from that stored flag. Text and position are copied into
 * the views only during onCreate, so changes made after the dialog is first created do not reach
 * the screen. When the message contains a particular string resource, that part is shown in bold.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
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
public class SelfNoTitleSingleButton_Error_Dialog extends Dialog {

    private static final String TAG = "SelfNoTitleSingleButtonDialog";
    private Context mContext;

    private TextView messageTv;
    private TextView yes;

    private String yesStr;
    private onYesOnclickListener yesOnclickListener;
    private String messageStr;

    private View my_view;
    private LinearLayout main_top_rl;
    private RelativeLayout main_rl;
    private TextView titleTv;
    /**
     * Window offsets written into WindowManager.LayoutParams in onCreate; left at 0, the params' x
     * and y are set to zero.
     */
    private int x = 0;
    private int y = 0;
    private Window window = null;

    public SelfNoTitleSingleButton_Error_Dialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    /**
     * A null label leaves any label set earlier in place, while the listener is always replaced,
     * even by null.
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    /**
     * Unlike the String overload, this always replaces the label with the resolved resource text.
     */
    public void setYesOnclickListener(int str,  onYesOnclickListener onYesOnclickListener){
        yesStr = mContext.getString(str);
        this.yesOnclickListener = onYesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must come before initData, initEvent and setColor, because all three
        // dereference the view fields it fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_no_title_signle_dialog_layout);
        setCanceledOnTouchOutside(false);

        // Masks uiMode down to its night bits and mirrors them into the shared flag that setColor
        // reads back. An undefined night mode matches neither case and leaves the stored flag as
        // it was.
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
        // The offsets are applied only here, once; setX or setY calls made after the dialog was
        // created do not move it.
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = x;
        wl.y = y;
        window.setAttributes(wl);
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the tap does nothing, and the dialog is not dismissed here,
                // so closing it is up to the listener.
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
    }

    private void initData() {
        if (messageStr != null) {

            // Only the first occurrence found by indexOf is bolded. For example, if the resource
            // text is 5 characters long and starts at index 7, the span covers 7 to 12, with the
            // end exclusive.
            String before = mContext.getResources().getString(R.string.location_permission_type);
            if (messageStr.contains(before)){
                SpannableString spannableString = new SpannableString(messageStr);

                int start = messageStr.indexOf(before);
                int end = start + before.length();
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                messageTv.setText(spannableString);
            }else {
                messageTv.setText(messageStr);
            }
        }

        // A null label leaves the button text the layout already has.
        if (yesStr != null) {
            yes.setText(yesStr);
        }
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        messageTv = findViewById(R.id.message);
        main_rl = findViewById(R.id.main_rl);
        my_view = findViewById(R.id.my_view);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    /**
     * Reads the flag stored in onCreate, so light or dark styling follows the night mode whenever
     * the system reported one. The method is public but dereferences the views, so it only works
     * after onCreate.
     */
    public void setColor(){
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            my_view.setBackgroundColor(mContext.getResources().getColor(R.color.color_main_back));
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        }else {
            my_view.setBackgroundColor(mContext.getResources().getColor(R.color.selSignleButtonDialog_ok_color));
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }

    /**
     * Converts the argument to a String at once, so any spans it carried are dropped; initData
     * adds its own bold span instead.
     */
    public void setMessage(CharSequence message) {
        this.messageStr = message.toString();
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

    public void setMessage(int message) {
        this.messageStr = mContext.getResources().getString(message);
    }

    public void setYes(String yes) {
        this.yesStr = yes;
    }

    public void setYes(int yes) {
        this.yesStr = mContext.getResources().getString(yes);
    }

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public void setYesOnclickListener(onYesOnclickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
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

    public void setTitle(String s) {

    }
}
