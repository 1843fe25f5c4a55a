/*
 * Shows a picture notice (the "wait is over" news for trackers) with a "how to" link and one
 * confirm button. Callers set both listeners and the button label before the first show; onCreate
 * inflates the layout, mirrors the night mode flag, fills the label, wires both views and applies
 * the colours. Neither view closes the dialog by itself; the listeners do.
 */
package com.dalnero.cube.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

/**
 * 图片提示框，单按钮 + "如何使用" 链接
 */
public class SelfSingleImageDialog extends Dialog {

    private static final String TAG = "SelfSingleImageDialog";
    private Context mContext;
    private TextView yes;
    private TextView howTo;
    private LinearLayout main_top_rl;
    private String yesStr;
    /**
     * Null until a caller sets it; the click handlers check for null, so a click with no listener
     * does nothing.
     */
    private onYesOnclickListener yesOnclickListener;
    private onHowToOnclickListener howToOnclickListener;

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    public interface onHowToOnclickListener {
        public void onHowToClick();
    }

    /**
     * The Activity is kept as mContext for resolving the button label and the background
     * drawables.
     */
    public SelfSingleImageDialog(Activity activity) {
        super(activity, R.style.MyDialog);
        this.mContext = activity;
    }

    /**
     * The label is resolved from the resource id at once, but onCreate reads yesStr only once, so
     * a call after the first show changes the stored text and not the button.
     */
    public void setYesOnclickListener(int id, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(id);
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setHowToOnclickListener(onHowToOnclickListener onHowToOnclickListener) {
        this.howToOnclickListener = onHowToOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_signle_image_dialog_layout);
        setCanceledOnTouchOutside(false);
        // Masking uiMode keeps only the night bits; a value other than YES or NO matches neither
        // case and leaves the saved flag as it was, so the colours below follow whatever was saved
        // before.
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
        // The lookups must follow setContentView, because the views exist only after the layout is
        // inflated.
        yes = findViewById(R.id.yes);
        howTo = findViewById(R.id.how_to);
        main_top_rl = findViewById(R.id.main_top_rl);
        // A null label leaves the text the layout gives the button.
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        // Taps on the link and on the button go to separate listeners, so one can be set without
        // the other.
        howTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (howToOnclickListener != null) {
                    howToOnclickListener.onHowToClick();
                }
            }
        });
        // Only the top container's background follows the flag; this dialog sets no text colours.
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }
}
