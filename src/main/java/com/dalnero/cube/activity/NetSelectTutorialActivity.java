/*
 * Shows a fixed three-entry device list (CUBE/Dia_001, CUBE Pro/Dia_002, CUBE Shadow/Dia_003) on
 * the same layout as the battery-replacement picker, titled with tutorials_6, and opens
 * TutorialActivity for the tapped entry. onCreate fills the adapter, binds it to the list and
 * installs the click listener. The listener looks up the tapped entry from the adapter and turns
 * its hardware string into a product-type extra. The static _instance refers to this activity from
 * onCreate until onDestroy clears it.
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
public class NetSelectTutorialActivity extends BaseActivity {
	protected static final String TAG = "NetReplaceBattery";
	/**
	 * Assigned in onCreate and reset to null in onDestroy.
	 */
	public static NetSelectTutorialActivity _instance;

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
		tv_title.setText(R.string.tutorials_6);

		// 模拟GATT作为设备列表显示
		BleConnStateData bleConnStateData0 = new BleConnStateData();
		bleConnStateData0.setName("CUBE");
		bleConnStateData0.setHardware("Dia_001");

		selectDeviceAdapter.addItem(bleConnStateData0);
		BleConnStateData bleConnStateData1 = new BleConnStateData();
		bleConnStateData1.setName("CUBE Pro");
		bleConnStateData1.setHardware("Dia_002");

		selectDeviceAdapter.addItem(bleConnStateData1);
		BleConnStateData bleConnStateData2 = new BleConnStateData();
		bleConnStateData2.setName("CUBE Shadow");
		// Dia_003 is the value the click handler maps to "Cube Shadow".
		bleConnStateData2.setHardware("Dia_003");

		selectDeviceAdapter.addItem(bleConnStateData2);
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
				// Only the two back views close the screen; other ids fall through to the no-op
				// default.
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
			Intent intent = new Intent(mContext, TutorialActivity.class);
			intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube");
			// The hardware string picks the extra: Dia_002 or cube pro-531 gives "Cube Pro",
			// Dia_003 or shadow-531 gives "Cube Shadow", and anything else, such as Dia_001, gives
			// "Cube". For the CUBE Shadow row, Dia_003 fails the first test and matches the
			// second, and its putExtra replaces the default set just above.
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
