/*
 * Shows one tutorial chosen by the "cancel sub" index from the intent. initView fills the title
 * and up to four text lines, shows or hides the image to match, and makes both back controls
 * finish the screen.
 */
package com.dalnero.cube.newUI;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;

public class NewTutorialsTxtActivity extends BaseActivity {
	private static String TAG = "NewTutorialsTxtActivity";
	private int tutorialsIndex;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorials_txt);
		mContext = this;
		applyInsets(findViewById(R.id.root));
		// A missing extra defaults to 0, which is the cancel-subscription page.
		tutorialsIndex = getIntent().getIntExtra("cancel sub", 0);
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		// Index 0 sets four lines and hides the image. Index 1 sets three lines and makes the
		// fourth visible with its layout text. Any other value shows one line and the image, with
		// the rest hidden.
		if (tutorialsIndex == 0) {
			 ((TextView) findViewById(R.id.tv_tutorials_title)).setText(R.string.tutorials_cancel_sub);
			 ((TextView) findViewById(R.id.tv_tutorials_1)).setText(R.string.tutorials_cancel_sub_1);
			 ((TextView) findViewById(R.id.tv_tutorials_2)).setText(R.string.tutorials_cancel_sub_2);
			 ((TextView) findViewById(R.id.tv_tutorials_3)).setText(R.string.tutorials_cancel_sub_3);
			 ((TextView) findViewById(R.id.tv_tutorials_4)).setText(R.string.tutorials_cancel_sub_4);
			 ((ImageView) findViewById(R.id.img_tutorials)).setVisibility(View.GONE);
		} else if (tutorialsIndex == 1) {
			((TextView) findViewById(R.id.tv_tutorials_title)).setText(R.string.tutorilas_led_status);
			((TextView) findViewById(R.id.tv_tutorials_1)).setText(R.string.tutorilas_led_status_1);
			((TextView) findViewById(R.id.tv_tutorials_2)).setText(R.string.tutorilas_led_status_2);
			((TextView) findViewById(R.id.tv_tutorials_3)).setText(R.string.tutorilas_led_status_3);
			((TextView) findViewById(R.id.tv_tutorials_4)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.img_tutorials)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.tv_tutorials_title)).setText(R.string.tutorials_reset);
			((TextView) findViewById(R.id.tv_tutorials_1)).setText(R.string.tutorials_reset_1);
			((TextView) findViewById(R.id.tv_tutorials_2)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_tutorials_3)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_tutorials_4)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.img_tutorials)).setVisibility(View.VISIBLE);
		}
		
		((ImageButton) findViewById(R.id.nb_message_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImageView) findViewById(R.id.nb_message_button_bg)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
	}

}
