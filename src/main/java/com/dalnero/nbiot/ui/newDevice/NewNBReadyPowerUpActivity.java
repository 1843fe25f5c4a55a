/*
 * Step in adding a new device where the user can go back or continue to scanning. The back button
 * and its background image both close the screen. Tapping the nb_ready_category_7 text opens
 * NewNBReadyScanActivity with the product type "GPS Tracker" and then closes this screen.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;

public class NewNBReadyPowerUpActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = "DeviceStripeCurrentPlanActivity";

	private Context mContext;

	private TextView nb_ready_txt;
	private TextView nb_ready_category_2;

	private String devicetype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nb_ready_category_new);
		mContext = this;
		applyInsets(findViewById(R.id.root));
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {

		ImageButton backprox_button = findViewById(R.id.nb_ready_category_backprox_button);
		backprox_button.setOnClickListener(this);
		ImageView nb_power_button_bg = findViewById(R.id.nb_ready_category_backprox_button_bg);
		nb_power_button_bg.setOnClickListener(this);
		TextView nb_ready_category_7 = findViewById(R.id.nb_ready_category_7);
		nb_ready_category_7.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.nb_ready_category_backprox_button:
			case R.id.nb_ready_category_backprox_button_bg:
				finish();
				break;
			case R.id.nb_ready_category_7:
				Intent i7 = new Intent();
				i7.setClass(mContext, NewNBReadyScanActivity.class);
				// The scan screen receives the product type under this extra key.
				i7.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "GPS Tracker");
				startActivity(i7);
				// Finishing after starting the scan screen means pressing back there skips this
				// screen.
				finish();
				break;
		}
	}

	private void initData() {

	}

}
