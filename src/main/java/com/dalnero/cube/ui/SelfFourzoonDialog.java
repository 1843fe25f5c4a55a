/*
 * Dialog with a title, a message, a "yes" button and a "how to" button, themed light or dark and
 * placed at a window offset the caller chooses. Setters store the labels and the x/y values, and
 * onCreate applies them, writing the offsets into the window's layout params. Because onCreate
 * runs only once per dialog, setters called after the first show neither relabel the buttons nor
 * move the window.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

public class SelfFourzoonDialog extends Dialog {

    private onHowToOnclickListener howToclickListener;
    private onYesOnclickListener yesOnclickListener;
    private TextView yes, howTo, titleTv, messageTv;

    private String titleStr;
    private String messgeStr;
    private String yesStr, howToStr;
    private Context mContext;
    private RelativeLayout main_rl;
    private LinearLayout main_top_rl;
    /**
     * Window offsets in pixels, 0 by default, copied into WindowManager.LayoutParams x and y. How
     * they move the dialog depends on the window gravity given by the MyDialog style.
     */
    private int x = 0, y = 0;
    /**
     * Filled only in onCreate, so it is null until the dialog has been created.
     */
    private Window window = null;

    public SelfFourzoonDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    /**
     * A null label leaves the earlier one in place; the listener is replaced in every case.
     */
    public void setHowToOnclickListener(String str, onHowToOnclickListener onHowToOnclickListener) {
        if (str != null) {
            howToStr = str;
        }
        this.howToclickListener = onHowToOnclickListener;
    }

    /**
     * Resolves the string resource id at call time, so the context's locale at that moment decides
     * the text.
     */
    public void setHowToOnclickListener(int str, onHowToOnclickListener onHowToOnclickListener) {
        howToStr = mContext.getString(str);
        this.howToclickListener = onHowToOnclickListener;
    }

    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setYesOnclickListener(int str, onYesOnclickListener onYesOnclickListener) {
        yesStr = mContext.getString(str);
        this.yesOnclickListener = onYesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_fourzoon_dialog_layout);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
        setColor();
        window = getWindow();
        // setAttributes below is what makes the window manager apply the changed offsets; editing
        // lp alone does not move the window.
        WindowManager.LayoutParams lp = window.getAttributes();
        // Example: after setY(200) before the first show, the dialog sits 200 pixels along y from
        // the position its gravity gives it.
        lp.x = x;
        lp.y = y;
        window.setAttributes(lp);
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
        howTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (howToclickListener != null) {
                    howToclickListener.onHowToClick();
                }
            }
        });
    }

    /**
     * Null fields keep the layout's default texts.
     */
    private void initData() {
        if (titleStr != null) {
            titleTv.setText(titleStr);
        }
        if (messgeStr != null) {
            messageTv.setText(messgeStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (howToStr != null) {
            howTo.setText(howToStr);
        }
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        howTo = findViewById(R.id.howTo);
        titleTv = findViewById(R.id.title);
        messageTv = findViewById(R.id.message);
        main_rl = findViewById(R.id.main_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
    }

    /**
     * Reads the shared dark-mode flag each time it runs, so calling it again after the flag
     * changes repaints the open dialog.
     */
    public void setColor() {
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

    @Override
    public void setTitle(int str) {
        this.titleStr = mContext.getResources().getString(str);
    }

    public void setMessage(String str) {
        this.messgeStr = str;
    }

    public void setMessage(int str) {
        this.messgeStr = mContext.getResources().getString(str);
    }

    public void setYes(String str) {
        this.yesStr = str;
    }

    public void setYes(int str) {
        this.yesStr = mContext.getResources().getString(str);
    }

    /**
     * Takes a color value, not a resource id, and needs the views to exist, so it must be called
     * after show.
     */
    public void setYesColor(int color) {
        yes.setTextColor(color);
    }

    public int getX() {
        return x;
    }

    /**
     * Has an effect only if called before the first show, since the offset is copied into the
     * window only in onCreate.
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

    @Override
    public void show() {
        // The first call triggers onCreate, which is where the labels and offsets are applied.
        super.show();
    }

    public interface onHowToOnclickListener {
        public void onHowToClick();
    }

    public interface onYesOnclickListener {
        public void onYesClick();
    }
}
