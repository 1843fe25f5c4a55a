/*
 * Shows a non-cancellable dialog that offers a version update, then tracks the update to a
 * finished or failed state. The constructor stores the context and version text and calls builder,
 * which inflates the layout, keeps its views in fields and wires the clicks. setProgress and
 * setProgressFailed rely on those fields, so they only work after construction. Tapping the
 * version view switches to the progress view and asks the registered listener to start. The caller
 * then reports progress through setProgress or setProgressFailed.
 */
package com.belveria.baselibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belveria.baselibrary.R;
import com.belveria.baselibrary.util.ScreenUtil;

public class PercentProgressDialog extends Dialog {
    private LinearLayout llButtons,llDfu;
    private Context activity;
    private TextView tvNo,tvYes,tvTitle,tvContent,tvUs;
    public ProgressBar progressBar;
    private int progress = 0;
    private OnSureListenner onSureListenner;

    /**
     * The click handler reads this field when tapped, so setting it after construction still takes
     * effect. Until it is set, tapping the version view does nothing.
     */
    public void setOnSureListenner(OnSureListenner onSureListenner) {
        this.onSureListenner = onSureListenner;
    }

    private String newVersion;
    public PercentProgressDialog(Context activity,String newVersion) {
        super(activity);
        this.activity = activity;
        this.newVersion = newVersion;
        builder();
        
    }
    public void setProgress(int progress){
        this.progress = progress;
        progressBar.setProgress(progress);
        // Only exactly 100 switches to the finished state; any other value only updates the bar.
        if(progress==100){
            progressBar.setVisibility(View.GONE);
            tvContent.setText(activity.getText(R.string.dialog_progress1));
            tvYes.setVisibility(View.GONE);
            llButtons.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same end state as reaching 100 but with the failure text: the bar is hidden and the buttons
     * come back.
     */
    public void setProgressFailed(){
        progressBar.setVisibility(View.GONE);
        tvContent.setText(activity.getText(R.string.dialog_progress2));
        tvYes.setVisibility(View.GONE);
        llButtons.setVisibility(View.VISIBLE);
    }

    public void builder(){
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_percent, null);
        tvContent = view.findViewById(R.id.tv_content);
        progressBar = view.findViewById(R.id.progressBar);
        llButtons = view.findViewById(R.id.ll_buttons);
        tvTitle = view.findViewById(R.id.tv_title);
        tvYes = view.findViewById(R.id.tv_yes);
        tvNo = view.findViewById(R.id.tv_no);
        llDfu = view.findViewById(R.id.ll_dfu);

        tvUs = view.findViewById(R.id.tv_us);
        tvUs.setText(newVersion);
        tvUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if(onSureListenner!=null){
                    progressBar.setVisibility(View.VISIBLE);
                    llButtons.setVisibility(View.GONE);
                    llDfu.setVisibility(View.GONE);
                    onSureListenner.onSure(0);
                    // Set after onSure returns, so it replaces any text that a setProgress(100) or
                    // setProgressFailed call made synchronously inside onSure wrote.
                    tvContent.setText(activity.getText(R.string.dialog_progress3));
                }

            }
        });
        progressBar.setVisibility(View.GONE);
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                dismiss();
            }
        });
        // The Back key and outside touches can't close it, so tapping No or a direct dismiss call
        // is needed to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Width is 70% of the reported screen width; for example, 1080 gives 756.
        int width = (int) (ScreenUtil.getScreenWidth(activity)*0.7f);
        addContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public interface OnSureListenner{
        void onSure(int progress);
    }
}
