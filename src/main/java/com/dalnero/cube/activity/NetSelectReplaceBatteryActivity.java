/*
 * Shows a fixed two-entry device list (CUBE with hardware Dia_001, CUBE Pro with Dia_002), and
 * when the user taps an entry it opens ReplaceBatteryActivity with a product type derived from
 * that entry's hardware string. onCreate builds the adapter entries, binds the adapter to the list
 * and installs the item listener. The listener reads the tapped entry back from the adapter and
 * maps its hardware value to a product name in the intent extra. A static _instance refers to this
 * activity from onCreate until onDestroy clears it.
 */
package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.SelectDeviceAdapter;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;

//选择设备
public class NetSelectReplaceBatteryActivity extends BaseActivity {
	protected static final String TAG = "NetReplaceBattery";
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after
	 * destruction.
	 */
	public static NetSelectReplaceBatteryActivity _instance;

	private Context mContext;
	private ListView mListView;
	private SelectDeviceAdapter selectDeviceAdapter;

	// Dialog
	private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netreplace_battery);

		mContext = this;
		applyInsets(findViewById(R.id.root));
		_instance = this;

		// Initialize
		mListView = (ListView) findViewById(R.id.selectdevice_listview);
		selectDeviceAdapter = new SelectDeviceAdapter(mContext);

		TextView tv_title = findViewById(R.id.select_title);
		tv_title.setText(R.string.tutorials_5);

		// 模拟GATT作为设备列表显示
		BleConnStateData bleConnStateData0 = new BleConnStateData();
		// The click handler uses the hardware string, not the name, to choose the product type.
		bleConnStateData0.setName("CUBE");
		bleConnStateData0.setHardware("Dia_001");

		selectDeviceAdapter.addItem(bleConnStateData0);
		BleConnStateData bleConnStateData1 = new BleConnStateData();
		bleConnStateData1.setName("CUBE Pro");
		bleConnStateData1.setHardware("Dia_002");

		selectDeviceAdapter.addItem(bleConnStateData1);
		mListView.setAdapter(selectDeviceAdapter);

		ListViewClickItem listViewClickItem = new ListViewClickItem();
		mListView.setOnItemClickListener(listViewClickItem);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_instance = null;
	}

	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.pt_netselectpt_back:
			case R.id.pt_netselectpt_back_bg:
			case R.id.pt_netselectpt_layout:
				// All three back-related views just close this screen; any other view id is
				// ignored.
				finish();
				break;

			default:
				break;
		}
	}

	protected class ListViewClickItem implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 点击处理
			BleConnStateData bleConnStateData = (BleConnStateData) selectDeviceAdapter.getItem(position);
			Intent intent = new Intent(mContext, ReplaceBatteryActivity.class);
			intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube");
			// Entries from this list carry only Dia_001 or Dia_002, so a tap yields "Cube" or
			// "Cube Pro". For example, the CUBE Pro row (Dia_002) matches this first test and
			// replaces the default "Cube" under the same extra key.
			if ("Dia_002".equals(bleConnStateData.getHardware()) ||
					"cube pro-531".equals(bleConnStateData.getHardware())) {
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube Pro");
			} else if ("Dia_003".equals(bleConnStateData.getHardware()) ||
					"shadow-531".equals(bleConnStateData.getHardware())) {
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube Shadow");
			} else {
				intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube");
			}
			startActivity(intent);
		}
	}

}
