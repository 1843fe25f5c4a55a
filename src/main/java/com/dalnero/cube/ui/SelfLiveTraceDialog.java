/*
 * Shows a modal dialog offering three live-trace choices and a cancel button, each choice being a
 * layout that forwards a tap to its own callback. Callers set up to four callbacks through setters
 * and then show the dialog. onCreate inflates free_exercise_sure_livetrace_dialog_layout, looks up
 * the views, wires the four click handlers and applies the stored light or dark palette. A choice
 * with no callback ignores taps, and nothing here dismisses the dialog, so each callback decides
 * whether to close it.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

public class SelfLiveTraceDialog extends Dialog {

    private final static String TAG = "SelfRingtoneDialog";


    private Context mContext;


    // 取消按钮的显示内容

    private TextView no;
    // 取消的点击监听器
    private onNoOnclickListener onNoclickListener;


    /**
     * Each field has its own interface type, so a callback for one option cannot be assigned to
     * another. The accessors numbered 1, 2 and 3 map to the livetrace_10, livetrace_30 and
     * livetrace_60 layouts in that order.
     */
    private onLiveTrace10OnClickListener onRingtone1OnclickListener;
    private onLiveTrace30OnClickListener onRingtone2OnclickListener;
    private onLiveTrace60OnClickListener onRingtone3OnclickListener;


    private RelativeLayout livetrace_10_layout, livetrace_30_layout, livetrace_60_layout;


    private RelativeLayout main_rl;
    private LinearLayout main_top_rl;
    private TextView title,txt_msg;

    // 设置取消被点击的接口
    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
        // Passing null clears the callback, after which taps on the cancel view do nothing.
        this.onNoclickListener = onNoOnclickListener;
    }


    /**
     * The getters return the registered callback, or null if none is set, so a caller can check
     * before replacing one.
     */
    public onLiveTrace10OnClickListener getOnRingtone1OnclickListener() {
        return onRingtone1OnclickListener;
    }

    public void setOnRingtone1OnclickListener(onLiveTrace10OnClickListener onRingtone1OnclickListener) {
        this.onRingtone1OnclickListener = onRingtone1OnclickListener;
    }

    public onLiveTrace30OnClickListener getOnRingtone2OnclickListener() {
        return onRingtone2OnclickListener;
    }

    public void setOnRingtone2OnclickListener(onLiveTrace30OnClickListener onRingtone2OnclickListener) {
        this.onRingtone2OnclickListener = onRingtone2OnclickListener;
    }

    public onLiveTrace60OnClickListener getOnRingtone3OnclickListener() {
        return onRingtone3OnclickListener;
    }

    public void setOnRingtone3OnclickListener(onLiveTrace60OnClickListener onRingtone3OnclickListener) {
        this.onRingtone3OnclickListener = onRingtone3OnclickListener;
    }

    public SelfLiveTraceDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_sure_livetrace_dialog_layout);
        // 按空白处不能取消对话框
        setCanceledOnTouchOutside(false);
        // 初始化界面控件
        initView();
        // 初始化界面数据
        initData();
        // 初始化界面控件的事件
        initEvent();
        setColor();
    }

    /**
     * 初始化界面控件的事件
     */
    private void initEvent() {


        // 取消按钮被点击了的时候
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onNoclickListener != null) {
                    onNoclickListener.onNoClick();
                }
            }
        });

        // Each option layout fires only its own callback, so the caller can tell the three choices
        // apart without a value being passed.
        livetrace_10_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone1OnclickListener != null) {
                    onRingtone1OnclickListener.onLiveTraceClick();
                }
            }
        });
        livetrace_30_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone2OnclickListener != null) {
                    onRingtone2OnclickListener.onLiveTraceClick();
                }
            }
        });
        livetrace_60_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRingtone3OnclickListener != null) {
                    onRingtone3OnclickListener.onLiveTraceClick();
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

        // The cancel control is looked up as a TextView and the options as RelativeLayouts, so the
        // layout must declare those types under these ids.
        no = findViewById(R.id.no);

        livetrace_10_layout = findViewById(R.id.livetrace_10);
        livetrace_30_layout = findViewById(R.id.livetrace_30);
        livetrace_60_layout = findViewById(R.id.livetrace_60);
        main_rl = findViewById(R.id.main_rl);
        main_top_rl = findViewById(R.id.main_top_rl);
        title = findViewById(R.id.title);
        txt_msg = findViewById(R.id.txt_msg);
    }

    /**
     * Light mode gives color_main_back text on dialog_shape_white_bg; dark mode gives prox_white
     * text on dialog_shape_back_bg. Both text views and both containers change.
     */
    public void setColor() {
        if (!SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            title.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            txt_msg.setTextColor(mContext.getResources().getColor(R.color.color_main_back));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_white_bg));
        } else {
            title.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            txt_msg.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            main_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
            main_top_rl.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_shape_back_bg));
        }
    }


    /**
     * This and the two overrides after it only delegate to Dialog, so state saving and showing
     * behave as in the base class.
     */
    @Override
    public Bundle onSaveInstanceState() {

        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void show() {

        super.show();

    }

    /**
     * 取消按钮被点击了的监听器
     */
    public interface onNoOnclickListener {
        /**
         * Called on taps on the cancel view only. It does not close the dialog, so the implementer
         * calls dismiss() if needed.
         */
        public void onNoClick();
    }

    /**
     * 实时追踪时长选项被点击了的监听器
     */
    public interface onLiveTrace10OnClickListener {
        /**
         * The three option interfaces declare the same method, yet stay separate types, so each
         * option keeps its own typed setter.
         */
        public void onLiveTraceClick();
    }

    public interface onLiveTrace30OnClickListener {
        public void onLiveTraceClick();
    }

    public interface onLiveTrace60OnClickListener {
        public void onLiveTraceClick();
    }
}
