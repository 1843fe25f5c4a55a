/*
 * Shows a title-less single-button notice: a message, a title view and one yes button, optionally
 * offset from its default window position. Setters store the message, label, listener, title flag
 * and x/y offsets in fields. On the first show, onCreate inflates the layout and saves the system
 * night mode as a shared-preferences flag. It then binds views, fills text, wires the button and
 * colours views from that flag, and lastly writes the offsets into the window attributes. Values
 * stored after that point are not applied, except the listener, which is read on each tap.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

public class SelfNoTitleSingleButtonDialog extends Dialog {

    private static final String TAG = "SelfNoTitleSingleButtonDialog";
    private Context mContext;
    private TextView messageTv;
    private TextView yes;
    private TextView title;
    private String messageStr;
    private String yesStr;
    private onYesOnclickListener yesOnclickListener;
    private RelativeLayout main_rl;
    private LinearLayout main_top_rl;
    /**
     * Read once in initData; changing it after the first show has no effect.
     */
    boolean isshowtitle = false;
    private View my_view;
    /**
     * x and y become the window layout-parameter offsets at the end of onCreate; at the default 0
     * the window stays where its gravity places it.
     */
    private int x = 0;
    private int y = 0;
    private Window window = null;

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    /**
     * A null label keeps the current one, while the listener is always overwritten, even with
     * null.
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    /**
     * The label is always replaced by the resolved string, which throws if the id isn't a string
     * resource.
     */
    public void setYesOnclickListener(int id, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(id);
        this.yesOnclickListener = onYesOnclickListener;
    }

    public SelfNoTitleSingleButtonDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_no_title_signle_dialog_layout);
        // Outside taps don't cancel, and the yes handler only calls the listener, so closing the
        // dialog is left to that listener.
        setCanceledOnTouchOutside(false);
        // Only the night bits of the application's uiMode reach the switch; an undefined value
        // leaves the saved flag unchanged.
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
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                //未定义
                break;
        }
        // Views must be bound first; setColor follows the switch so it reads the freshly saved
        // flag.
        initView();
        initData();
        initEvent();
        setColor();
        // getWindow is valid here because the dialog is being created; the offsets are written
        // after the content is set up.
        window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = x;
        layoutParams.y = y;
        window.setAttributes(layoutParams);
    }

    /**
     * Uses the title, message and my_view fields, so it needs onCreate to have run; calling it
     * again later recolours the open dialog from the current flag.
     */
    public void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            my_view.setBackgroundColor(mContext.getResources().getColor(R.color.color_main_back));
            title.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            messageTv.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            title.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            my_view.setBackgroundColor(mContext.getResources().getColor(R.color.selSignleButtonDialog_ok_color));
        }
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
    }

    private void initData() {
        if (messageStr != null) {
            // Bolds only the first occurrence of this resource text; for "Turn on X" with type
            // "X", start is 8 and end 9.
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
        if (isshowtitle) {
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every id must exist in the single-button layout with the cast type, since later steps use
     * these fields without null checks.
     */
    private void initView() {
        yes = findViewById(R.id.yes);
        messageTv = findViewById(R.id.message);
        my_view = findViewById(R.id.my_view);
        title = findViewById(R.id.title);
        main_rl = findViewById(R.id.main_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    // --Set--
    public void setMessage(CharSequence messge) {
        this.messageStr = messge.toString();
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

    public void setMessage(int id) {
        this.messageStr = mContext.getResources().getString(id);
    }

    public void setTileShow(boolean titleFlag) {
        this.isshowtitle = titleFlag;
    }

    public void setYes(String yesStr) {
        this.yesStr = yesStr;
    }

    public void setYes(int id) {
        this.yesStr = mContext.getResources().getString(id);
    }

    /**
     * Changes only the listener and leaves the label untouched.
     */
    public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
        this.yesOnclickListener = onYesOnclickListener;
    }

    public int getX() {
        return x;
    }

    /**
     * Takes effect only if called before the first show, because the offset is read once in
     * onCreate.
     */
    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * The first show makes Dialog run onCreate, the single point where the stored strings, title
     * flag and offsets are applied.
     */
    @Override
    public void show() {
        super.show();
    }
}
