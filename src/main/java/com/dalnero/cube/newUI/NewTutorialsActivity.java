/*
 * Menu of tutorials whose doClick sends each item to its screen. The first three items open
 * NewTutorialsTxtActivity with a "cancel sub" index that picks the texts it shows. The last two
 * open the battery and network tutorial screens, and each back control just finishes. _instance
 * points to the live screen between onCreate and onDestroy.
 */
package com.dalnero.cube.newUI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.NetSelectReplaceBatteryActivity;
import com.dalnero.cube.activity.NetSelectTutorialActivity;

public class NewTutorialsActivity extends BaseActivity {
	protected static final String TAG = "NewTutorialsActivity";
	/**
	 * Null whenever no instance is between onCreate and onDestroy.
	 */
	public static NewTutorialsActivity _instance;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_netselect_tutorials_new);
		 mContext = this;
		 applyInsets(findViewById(R.id.root));
		 _instance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_instance = null;
	}

	public void doClick(View v) {
		Intent intent ;
		switch (v.getId()) {
		case R.id.back_button:
		case R.id.back_button_bg:
			finish();
			break;
		case R.id.tutorials_1:
		case R.id.layout_tutorials_1:
			intent = new Intent(mContext, NewTutorialsTxtActivity.class);
			intent.putExtra("cancel sub", 0);
			startActivity(intent);
			break;
		// Item 2 sends index 2, which falls into the text screen's reset branch, while item 3
		// below sends 1, the LED status branch.
		case R.id.tutorials_2:
		case R.id.layout_tutorials_2:
			intent = new Intent(mContext, NewTutorialsTxtActivity.class);
			intent.putExtra("cancel sub", 2);
			startActivity(intent);

			break;
		case R.id.tutorials_3:
		case R.id.layout_tutorials_3:
			intent = new Intent(mContext, NewTutorialsTxtActivity.class);
			intent.putExtra("cancel sub", 1);
			startActivity(intent);
			break;
		case R.id.tutorials_4:
		case R.id.layout_tutorials_4:
			intent = new Intent(mContext, NetSelectReplaceBatteryActivity.class);
			startActivity(intent);
			break;
		case R.id.tutorials_5:
		case R.id.layout_tutorials_5:
			intent = new Intent(mContext, NetSelectTutorialActivity.class);
			startActivity(intent);
			break;

		}
	}
}
