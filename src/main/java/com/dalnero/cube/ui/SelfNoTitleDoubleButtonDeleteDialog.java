/*
 * Builds a title-less confirmation dialog with a message and two clickable text buttons from the
 * delete variant of the layout. Callers first store the message, labels and listeners through the
 * setters. onCreate then inflates the layout, saves the system night mode to shared preferences,
 * binds the views, copies in the stored strings, attaches click handlers and colours everything
 * from the saved dark-mode flag. The string fields are read only once, at creation, but the
 * listener fields are read at each tap.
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

public class SelfNoTitleDoubleButtonDeleteDialog extends Dialog {

    private static final String TAG = "SelfNoTitleDoubleButtonDialog";
    private Context mContext;
    private TextView messageTv;
    private TextView yes, no;
    /**
     * Stored until onCreate, where initData copies it into the view; null leaves whatever text the
     * layout already holds.
     */
    private String messageStr;
    private String yesStr, noStr;
    /**
     * Looked up when a button is tapped, not when the handler is attached, so replacing a listener
     * after showing still takes effect; null makes that button do nothing.
     */
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;
    private RelativeLayout main_rl;
    private LinearLayout main_top_rl;

    private View view_1,view_2;

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    /**
     * A null label keeps any label set earlier, while the listener is always replaced; the label
     * reaches the button only if this runs before the first show.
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
     * Unlike the String overload, the label is always overwritten, and an id that isn't a string
     * resource makes getString throw.
     */
    public void setNoOnclickListener(int id, onNoOnclickListener onNoOnclickListener) {
        noStr = mContext.getString(id);
        this.noOnclickListener = onNoOnclickListener;
    }

    public void setYesOnclickListener(int id, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(id);
        this.yesOnclickListener = onYesOnclickListener;
    }

    public SelfNoTitleDoubleButtonDeleteDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_no_title_double_delete_dialog_layout);
        // Taps outside the window don't cancel the dialog, and the click handlers never dismiss
        // it, so a listener has to call dismiss to close it after a choice.
        setCanceledOnTouchOutside(false);
        // Masking uiMode keeps only the night bits, so the switch sees exactly UI_MODE_NIGHT_YES,
        // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED.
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
            // An undefined mode leaves the stored flag as it was, so setColor then uses whatever
            // value was saved before.
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                //未定义
                break;
        }
        // Views must be bound before initData and setColor use them, and setColor runs after the
        // switch so its colours follow the flag just saved.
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
            // Only the first occurrence of this resource text is bolded: for a message "Allow X
            // access" with type "X", indexOf gives start 6 and end 7, so just that character turns
            // bold.
            String type = mContext.getResources().getString(R.string.location_permission_type);
            if (messageStr.contains(type)) {
                SpannableString messageSpanString = new SpannableString(messageStr);
                int start = messageStr.indexOf(type);
                int end = start + type.length();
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
     * Public, but it uses views bound in initView, so calling it before onCreate throws; calling
     * it later re-reads the stored flag and recolours the open dialog.
     */
    public void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            view_1.setBackgroundColor(mContext.getResources().getColor(R.color.color_main_back));
            view_2.setBackgroundColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            view_1.setBackgroundColor(mContext.getResources().getColor(R.color.selSignleButtonDialog_ok_color));
            view_2.setBackgroundColor(mContext.getResources().getColor(R.color.selSignleButtonDialog_ok_color));
        }
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        main_rl = findViewById(R.id.main_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
        view_1 = findViewById(R.id.view_1);
        view_2 = findViewById(R.id.view_2);
        messageTv = findViewById(R.id.message);
    }

    //--Set--
    public void setMessage(String message) {
        this.messageStr = message;
    }

    public void setMessage(int id) {
        this.messageStr = mContext.getResources().getString(id);
    }

    public void setYes(String yesStr) {
        this.yesStr = yesStr;
    }

    public void setYes(int id) {
        this.yesStr = mContext.getResources().getString(id);
    }

    /**
     * Takes a colour resource id, not a colour value, and tints only the yes button; that button
     * is bound in onCreate, so this must follow show.
     */
    public void setTextColor(int textColor){
        yes.setTextColor(mContext.getResources().getColor(textColor));
    }

    public void setNo(String noStr) {
        this.noStr = noStr;
    }

    public void setNo(int id) {
        this.noStr = mContext.getResources().getString(id);
    }
}
