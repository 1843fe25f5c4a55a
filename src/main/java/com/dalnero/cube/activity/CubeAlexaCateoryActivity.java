/*
 * Lets the user pick a category for one device from a fixed list of localized names, starting with
 * the name passed in the "AlexaCategory" extra highlighted and scrolled into view. A tap marks the
 * row and posts a NetMessageEvent on EventBus with the device MAC, the request "request change
 * category" and the chosen name. The held category changes only when a "result change category"
 * event with result 0 comes back for the same MAC. The back button or a back press returns the
 * held category as the activity result. The BLE service is bound and EventBus registered in
 * onResume, both are released in onPause, and onStop finishes the screen.
 */
package com.dalnero.cube.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.CubeRingtoneAdapter;
import com.dalnero.cube.adapter.widget.ZListView;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.NetMessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CubeAlexaCateoryActivity extends BaseActivity implements CubeRingtoneAdapter.ClickItemListener{

    private CubeRingtoneAdapter alexaCategoryAdapter;

    protected static final String TAG = "CubeRingtoneActivity";

    private Context mContext;
    private ZListView mListView;

    private BleProfileService mService;
    private boolean mBound;
    private String mac;
    /**
     * Localized category names in display order; a category's position here is the selection index
     * handed to the adapter.
     */
    private List<String> alexaCategorylist;
    private static final int REQUEST_CATEGORY_ACTIVITY_CODE = 101;


    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)   {
            mService = ((BleProfileService.LocalBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(final ComponentName name)  {
            mService = null;
        }
    };

    /**
     * Category currently held for the device: it starts from the "AlexaCategory" extra, changes
     * only on a successful result event, and is what back returns.
     */
    private String category;

    /**
     * Must run after category is read in onCreate, since the adapter's starting selection is the
     * index of category in this list; indexOf gives -1 when category is null or matches none of
     * the names.
     */
    private void initData() {

        alexaCategorylist = new ArrayList<String>();

        alexaCategorylist.add(mContext.getString(R.string.category_select_key));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Backpack));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Bike));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Briefcase));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Car));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Camera));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Coat));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Headphones));
        alexaCategorylist.add(mContext.getString(R.string.category_select_IDBadge));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Laptop));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Luggage));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Passport));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Purse));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Remote));
        alexaCategorylist.add(mContext.getString(R.string.category_select_SpareKey));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Tablet));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Toy));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Umbrella));
        alexaCategorylist.add(mContext.getString(R.string.category_select_Wallet));

        alexaCategoryAdapter = new CubeRingtoneAdapter(mContext, alexaCategorylist, alexaCategorylist.indexOf(category));
    }



    void initView() {
        TextView title = findViewById(R.id.cuberingtone_title);
        title.setText(getString(R.string.gs_category_select));
        mListView = findViewById(R.id.ringtone_listview);

        mListView.setAdapter(alexaCategoryAdapter);

        alexaCategoryAdapter.setClickItemListener(this);

        // Scrolls so the held category's row sits at the top of the list.
        mListView.setSelectionFromTop(alexaCategorylist.indexOf(category),0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_cuberingtone);

        applyInsets(findViewById(R.id.root));
        setActionBarColor(R.color.toolbar_background_color);

        mac = getIntent().getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS");
        category = getIntent().getStringExtra("AlexaCategory");

        RelativeLayout chargeringtone = findViewById(R.id.nb_charge_ringtone_select);
        // The shared layout has a charge ringtone row that this screen hides.
        chargeringtone.setVisibility(View.GONE);

        initData();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        cancelService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupService();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop closes the picker whenever it leaves the foreground; no result is set
        // on that path, so the caller gets no category.
        finish();
    }

    /**
     * The back button and its background view both return the held category, the same as
     * onBackPressed.
     */
    public void doClick(View v){
        switch (v.getId()){
            case R.id.ringtone_backprox_button:
            case R.id.ringtone_backprox_button_bg:
                Intent intent = new Intent();
                intent.putExtra("AlexaCategory", category);
                setResult(RESULT_OK , intent);
                finish();
                break;
            default:
                break;
        }
    }

    private void setupService() {
        // With Bluetooth off nothing is started or bound, so mBound stays false and the
        // cancelService call in onPause does nothing.
        if (!MyApplication.isBLEEnabled()) {
            return;
        }
        // Undoes any earlier binding first, so a repeated resume never holds two bindings.
        cancelService();

        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);

        startLocalService(mContext, service);
        mBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    private void cancelService() {
        // mBound is set as soon as bindService succeeds, so a bind still pending at pause is
        // undone here too.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
            mService = null;
        }
    }


    @Override
    public void onClickItem(int position, String item) {

        Log.i(TAG, "onClickItem: " + item);
        // The row is highlighted at once, but category itself waits for the device's reply through
        // onMessageEvent; a back press before that reply returns the old value.
        alexaCategoryAdapter.setSelect(position);
        NetMessageEvent event = new NetMessageEvent();
        event.setMacAddress(mac);
        // The event carries the device MAC, a fixed request string and the chosen name; its reply
        // is matched in onMessageEvent by the string "result change category".
        event.setRequest("request change category");
        event.setMessage(item);
        EventBus.getDefault().post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        String request = event.getRequest();

        if (request == null) {
            return;
        }

        if(request.equals("result change category")) {
            if (event.getResult() == 0) {
                if(event.getMacAddress().equals(mac)) {
                    category = event.getMessage();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("AlexaCategory", category);
        setResult(RESULT_OK , intent);
        finish();
    }
}
