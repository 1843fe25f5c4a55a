/*
 * Shows the firmware-update progress: a title line and a horizontal progress bar (0..100). The
 * caller sets the title before show and then reports each step with setProgress(percent, text),
 * whose text replaces the title line (e.g. "Updating CUBE 42%"). Outside taps and the back key
 * do not close it; the caller dismisses it when the update ends.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;

/**
 * 升级进度框
 */
public class Self_ProgressDialog extends Dialog {

    private static final String TAG = "Self_ProgressDialog";
    private Context mContext;
    private TextView titleTv;
    private ProgressBar progressBar;
    private String titleStr;
    private int progress = 0;

    public Self_ProgressDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_progress_dialog_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        titleTv = findViewById(R.id.title);
        progressBar = findViewById(R.id.progress);
        progressBar.setMax(100);
        if (titleStr != null) {
            titleTv.setText(titleStr);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Stores the text for the title line; shown at once if the dialog is already up.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.titleStr = String.valueOf(title);
        if (titleTv != null) {
            titleTv.setText(titleStr);
        }
    }

    /**
     * Progress reports may arrive before the first show; they are kept and applied in onCreate.
     */
    public void setProgress(int percent, String str) {
        LogUtils.i(TAG, "setProgress: " + percent);
        this.progress = percent;
        if (str != null) {
            this.titleStr = str;
        }
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        if (titleTv != null && str != null) {
            titleTv.setText(str);
        }
    }
}
