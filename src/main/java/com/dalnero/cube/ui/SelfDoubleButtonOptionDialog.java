/*
 * Two-button confirmation dialog with a title, a message and a "don't show again" checkbox, themed
 * light or dark. The text setters only store strings, and onCreate copies them into the views.
 * They must therefore be called before the dialog is first shown; later calls do not change what
 * is on screen. Button taps go to the optional yes/no listeners, and toggling the checkbox saves
 * its state to shared preferences at once.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

public class SelfDoubleButtonOptionDialog extends Dialog {

    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;
    private TextView yes, no, titleTv, messageTv;

    private String titleStr;
    private String messageStr;
    private String yesStr, noStr;
    private Context mContext;
    private RelativeLayout main_rl;
    private LinearLayout main_top_rl;
    private CheckBox checkBox;

    private final static String TAG = "SelfDoubleButtonOptionDialog";

    /**
     * A null label keeps whatever label was set earlier, while the listener is replaced every
     * time, null included.
     */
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

    /**
     * The int overloads treat the argument as a string resource id and resolve it immediately
     * through the context.
     */
    public void setNoOnclickListener(int str, onNoOnclickListener onNoOnclickListener) {
        noStr = mContext.getString(str);
        this.noOnclickListener = onNoOnclickListener;
    }

    public void setYesOnclickListener(int str, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(str);
        this.yesOnclickListener = onYesOnclickListener;
    }

    public SelfDoubleButtonOptionDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    /**
     * Works only after onCreate has found the views, that is after the dialog has been shown;
     * before that the button field is still null.
     */
    public void setYesButtonBold() {
        yes.getPaint().setFakeBoldText(true);
    }

    public void setNoButtonBold() {
        no.getPaint().setFakeBoldText(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_double_option_dialog_layout);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
        // Runs last because it recolors views that initView has just looked up.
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
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change is written to the "szeureka_bleinstall" preferences under the "GPS
                // DIALOG NO LONGER SHOW" key. commit writes synchronously, so the value is stored
                // before the listener returns.
                SharedPreferences configInfo = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
                configInfo.edit().putBoolean("GPS DIALOG NO LONGER SHOW", isChecked).commit();
            }
        });
    }

    /**
     * A null field leaves the layout's own default text in place.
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
        checkBox = findViewById(R.id.gps_dialog_check);
    }

    public void setColor() {
        // The shared dark-mode flag picks the palette: light mode uses color_main_back text on
        // white shapes, and dark mode uses prox_white text on the back shapes.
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

    public void setTitle(String str) {
        this.titleStr = str;
    }

    /**
     * Overrides Dialog.setTitle(int) only to store the resolved text for the custom title view;
     * the window's own title is not set.
     */
    @Override
    public void setTitle(int str) {
        this.titleStr = mContext.getResources().getString(str);
    }

    public void setMessage(String str) {
        this.messageStr = str;
    }

    public void setMessage(int str) {
        this.messageStr = mContext.getResources().getString(str);
    }

    public void setYes(String str) {
        this.yesStr = str;
    }

    public void setYes(int str) {
        this.yesStr = mContext.getResources().getString(str);
    }

    public void setNo(String str) {
        this.noStr = str;
    }

    public void setNo(int str) {
        this.noStr = mContext.getResources().getString(str);
    }

    /**
     * Left-aligns the message; like the bold setters, it needs the views to exist already.
     */
    public void setMessageGravity() {
        messageTv.setGravity(Gravity.START);
    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public interface onYesOnclickListener {
        public void onYesClick();
    }
}
