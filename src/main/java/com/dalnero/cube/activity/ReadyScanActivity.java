package com.dalnero.cube.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.newUI.NewConnectingActivity;
import com.dalnero.cube.utility.LogUtils;

/**
 * "Get ready" step of adding a Bluetooth tag: tells the user to wake the tag of the chosen product
 * (EXTRA_PRODUTTYPE "Cube" / "Cube Pro" / "Cube Shadow", from NewNetSelectProductActivity), then
 * opens NewConnectingActivity with the same extra. The scan itself runs there: it broadcasts
 * addnewdevice_startscan to BleProfileService and follows its addnewdevice_* events.
 * _instance lets the connecting screens close this one once the tag is added.
 */
public class ReadyScanActivity extends BaseActivity {
    private static final String TAG = "ReadyScanActivity";
    private static final int REQUEST_ENABLE_BT = 1201;

    public static ReadyScanActivity _instance = null;

    private Context mContext;
    private String mPTtype;
    private TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_scan);
        mContext = this;
        _instance = this;
        applyInsets(findViewById(R.id.root));

        mPTtype = getIntent().getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");
        if (mPTtype == null) {
            mPTtype = "Cube";
        }
        LogUtils.i(TAG, "product type " + mPTtype);

        txtTitle = findViewById(R.id.readyscan_title);
        txtTitle.setText(getResources().getString(R.string.readyscan_title).replace("%s", mPTtype));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.readyscan_back:
                finish();
                break;
            case R.id.readyscan_next:
                startScan();
                break;
            default:
                break;
        }
    }

    /**
     * Bluetooth off → ask Android to turn it on first; the scan screen opens once it is on.
     */
    private void startScan() {
        if (!MyApplication.isBLEEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(mContext, NewConnectingActivity.class);
        intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", mPTtype);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            startScan();
        }
    }
}
