/*
 * Shows the GPS Pro "ready" screen and moves on to NewNBReadyScanActivity. The back image button
 * and its background image both close the screen. The text gps_pro_ready_category_7 starts the
 * scan screen with the product type "GPS Pro" and then finishes this one. initData is called after
 * initView and does nothing.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;

public class GPSProNBReadyPowerUpActivity  extends BaseActivity implements View.OnClickListener{

    private final static String TAG = "DeviceStripeCurrentPlanActivity";

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_pro_ready_category);
        View root = findViewById(R.id.root);
        applyInsets(root);

        // Kept for building the Intent in onClick, where this would refer to the listener.
        mContext = this;

        initView();

        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        ((ImageButton)findViewById(R.id.gps_pro_ready_category_backprox_button)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.gps_pro_ready_category_backprox_button_bg)).setOnClickListener(this);
        ((TextView)findViewById(R.id.gps_pro_ready_category_7)).setOnClickListener(this);


    }

    private void initData() {

    }

    @Override
    public void onClick(View v) {
        // The two back views share one case by falling through to the same finish call.
        switch (v.getId()){
            case R.id.gps_pro_ready_category_backprox_button:
            case R.id.gps_pro_ready_category_backprox_button_bg:
            {
                finish();
            }
            break;

            case R.id.gps_pro_ready_category_7:
            {
                Intent intent = new Intent();
                intent.setClass(mContext, NewNBReadyScanActivity.class);
                // The product type travels to the next screen under this extra key as a plain
                // string.
                intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "GPS Pro");
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so Back on the scan
                // screen skips it.
                finish();
            }
            break;
            default:
        }
    }


}
