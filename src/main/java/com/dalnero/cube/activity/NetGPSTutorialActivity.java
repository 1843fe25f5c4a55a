/*
 * Shows the GPS tutorial layout, and either of its two back views closes the screen.
 */
package com.dalnero.cube.activity;

import android.os.Bundle;
import android.view.View;

import com.dalnero.cube.R;

public class NetGPSTutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_start);
        final View rootView = findViewById(R.id.root);
        applyInsets(rootView);

    }

    /**
     * Only the back views act; every other id is ignored.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.iv_back_bg:
                finish();
                break;
            default:
                break;
        }
    }
}
