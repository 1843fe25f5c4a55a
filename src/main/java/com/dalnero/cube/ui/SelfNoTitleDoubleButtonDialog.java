/*
 * Shows a title-less dialog with a message and two text buttons, general enough to serve as a
 * confirmation prompt. Its setters only fill fields, and onCreate turns them into the screen. That
 * step inflates the layout, mirrors the system night mode into a shared-preferences flag, binds
 * views, fills in the text, wires the buttons and applies the light or dark colours. Everything
 * except the listeners and setColor is applied once, so callers configure the dialog completely
 * before the first show.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

/**
 * 无标题自定义对话框，双按钮型，可作为需确认提示框
 */

public class SelfNoTitleDoubleButtonDialog extends Dialog {

    private static final String TAG = "SelfNoTitleDoubleButtonDialog";
    private Context mContext;
    private TextView messageTv;
    private TextView yes, no;
    /**
     * Null until a setMessage call; initData skips a null message and keeps the layout's default
     * text.
     */
    private String messageStr;
    private String yesStr, noStr;
    /**
     * A tap on yes or no calls the matching listener only if it is non-null at that moment;
     * otherwise the tap has no effect.
     */
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;
    private RelativeLayout main_rl;
    LinearLayout main_top_rl;
    private View my_view_1, my_view_2;

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    /**
     * Passing null as the label keeps the previous label but still installs the given listener, so
     * this can swap just the handler.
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
     * Resolves the id through the context immediately, so the label is fixed to the locale active
     * at this call.
     */
    public void setNoOnclickListener(int id, onNoOnclickListener onNoOnclickListener) {
        noStr = mContext.getString(id);
        this.noOnclickListener = onNoOnclickListener;
    }

    public void setYesOnclickListener(int id, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(id);
        this.yesOnclickListener = onYesOnclickListener;
    }

    /**
     * Keeps the caller's context because every int setter resolves resources through it, possibly
     * long before onCreate.
     */
    public SelfNoTitleDoubleButtonDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_no_title_double_dialog_layout);
        // The dialog can't be dismissed by tapping outside it; the buttons don't close it either,
        // so listeners must call dismiss themselves.
        setCanceledOnTouchOutside(false);
        // Night mode is taken from the application context configuration; the bitwise AND with
        // UI_MODE_NIGHT_MASK strips the other uiMode bits before the switch.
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
            // No flag is written here, so the colour choice keeps the previously saved value.
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                //未定义
                break;
        }
        // The order is fixed: initView binds views that initData, initEvent and setColor all
        // dereference, and setColor must come after the flag update in the switch.
        initView();
        initData();
        initEvent();
        setColor();
    }

    private void initEvent() {
        yes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        no.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    private void initData() {
        if (messageStr != null) {
            // When the message contains this resource's text, the first match is made bold; e.g.
            // message "Use X now" with type "X" gives start 4 and end 5.
            String type = mContext.getResources().getString(R.string.location_permission_type);
            if (messageStr.contains(type)) {
                SpannableString messageSpanString = new SpannableString(messageStr);
                int start = messageStr.indexOf(type);
                int end = start + type.length();
                // The exclusive-exclusive flag keeps characters later inserted at the span edges
                // from inheriting the bold style.
                messageSpanString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageTv.setText(messageSpanString);
            } else {
                messageTv.setText(messageStr);
            }
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);

        }
    }

    /**
     * The ids here differ from the delete variant, so this layout must contain my_view_1 and
     * my_view_2 with matching types.
     */
    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        messageTv = findViewById(R.id.message);
        main_rl = findViewById(R.id.main_rl);
        my_view_1 = findViewById(R.id.my_view_1);
        my_view_2 = findViewById(R.id.my_view_2);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    /**
     * Light mode gives message and both extra views the same colour; dark mode switches
     * backgrounds and uses another colour for those two views. Valid only once views are bound in
     * onCreate.
     */
    public void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            my_view_1.setBackgroundColor(mContext.getResources().getColor(R.color.color_main_back));
            my_view_2.setBackgroundColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            my_view_1.setBackgroundColor(mContext.getResources().getColor(R.color.selSignleButtonDialog_ok_color));
            my_view_2.setBackgroundColor(mContext.getResources().getColor(R.color.selSignleButtonDialog_ok_color));
        }
    }

    //--Set--
    public void setMessage(String message) {
        // Stored only; a value set after the first show never reaches the view.
        this.messageStr = message;
    }

    public void setMessage(int id) {
        this.messageStr = mContext.getResources().getString(id);
    }

    /**
     * Expects a colour resource id and recolours only the yes button; the button is null before
     * onCreate, so call this after show.
     */
    public void setTextColor(int textColor){
        yes.setTextColor(mContext.getResources().getColor(textColor));
    }

    public void setYes(String yesStr) {
        this.yesStr = yesStr;
    }

    public void setYes(int id) {
        this.yesStr = mContext.getResources().getString(id);
    }

    public void setNo(String noStr) {
        this.noStr = noStr;
    }

    public void setNo(int id) {
        this.noStr = mContext.getResources().getString(id);
    }
}
