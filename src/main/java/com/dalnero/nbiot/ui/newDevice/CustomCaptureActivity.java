/*
 * Hosts a code-scanning fragment and hands the decoded text back to the activity that started this
 * one through setResult. initView makes the back button finish the screen, then builds a
 * CaptureFragment with the custom layout my_camera, attaches analyzeCallback and places it in
 * fl_my_container. A successful decode whose first character is C, T or P returns result_type 1
 * with the text. Any other first character keeps the screen open with a new fragment. A failed
 * decode returns result_type 2 with an empty string. Both outcomes use RESULT_OK, so the caller
 * can tell them apart only by result_type.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class CustomCaptureActivity extends BaseActivity  {
    private CaptureFragment captureFragment;

    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_capture);
        final View root = findViewById(R.id.activity_custom_capture);
        applyInsets(root);


        initData();

        initView();

    }

    private void initData() {

    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // analyzeCallback is a field initializer, so it already exists before onCreate runs and
        // can be attached here.
        captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);

        captureFragment.setAnalyzeCallback(analyzeCallback);
        /**
         * 替换我们的扫描控件
         */
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();

    }

    /**
     * The retry branch reassigns captureFragment and attaches this same callback object to the new
     * fragment. Each rescan therefore comes back through this code.
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            // result_type 1 marks a decoded code. onAnalyzeFailed uses 2, and the scan screen
            // reads these values.
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            resultIntent.putExtras(bundle);

            // The prefix check is case-sensitive here, so "c12345678" triggers a rescan, while
            // "C12345678" is returned. The length of the text is not checked at this point.
            String head = result.substring(0,1);
            if (head.equals("C") || head.equals("T") || head.equals("P")){
                setResult(RESULT_OK, resultIntent);
                Log.i("CustomCaptureActivity", "CustomCaptureActivity: "+result);
                finish();
            } else {
                // Unknown serial prefix: restart scanning with a fresh fragment
                captureFragment = new CaptureFragment();
                // 为二维码扫描界面设置定制化界面
                CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);
                captureFragment.setAnalyzeCallback(analyzeCallback);
                Log.i("CustomCaptureActivity", "CustomCaptureActivity: "+result);
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
            }

        }

        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference to the fragment once the activity is gone.
        captureFragment = null;
    }


}
