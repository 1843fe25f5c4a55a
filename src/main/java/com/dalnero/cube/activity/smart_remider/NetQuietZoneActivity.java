/*
 * Shows and edits the per-device list of quiet-zone entries, with a master switch that gates
 * adding and swiping. The list is loaded from SharedPrefsStrListUtil under the key userName + mac
 * into beanList and handed to SmartAlertAdapter. Each add, edit, toggle or delete rewrites the
 * whole list back under that key and then sends a local broadcast carrying the device address and
 * entry id. New and edited entries come back from LocationMapActivity through onActivityResult
 * with REQUEST_LOCATION_BEAN. The switch state is a separate boolean preference keyed by mac and
 * read each time it is needed. onCreate runs initView before initData because initData enables the
 * views that initView finds.
 */
package com.dalnero.cube.activity.smart_remider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.SmartAlertAdapter;
import com.dalnero.cube.model.SmartReminderBean;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.nbiot.view.ListViewForScrollView;

import java.util.List;

public class NetQuietZoneActivity extends BaseActivity implements SmartAlertAdapter.DeleteButtonListener {

    private Context mContext;
    /**
     * Device address from the "devAddress" extra; it scopes both the stored list key and the
     * switch preference key, and is sent with every broadcast.
     */
    private String mac;
    /**
     * Fixed to " quiet zone" in onCreate; with mac appended it forms the list key, and it is also
     * passed on as the login-email extra.
     */
    private String userName;
    private ListViewForScrollView mListView;
    private SmartAlertAdapter smartAlertAdapter;


    private TextView textView;
    private ImageView imageView;
    private RelativeLayout rl;

    /**
     * Request code shared by the add and edit launches; onActivityResult handles only this code.
     */
    private static final int REQUEST_LOCATION_BEAN = 2;

    /**
     * In-memory copy of the stored list; each change edits it first and then persists the whole
     * list from it.
     */
    private List<SmartReminderBean> beanList;

    private ToggleButton mQuietZoneToggleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quietzone);

        mContext = this;
        applyInsets(findViewById(R.id.root));

        Intent intent = getIntent();
        mac = intent.getStringExtra("devAddress");
        userName = " quiet zone";
        initView();
        initData();
    }

    /**
     * Loads the stored list, then sets the add controls and adapter swipe from the saved switch
     * state. With no saved state the default is false, so adding and swiping start disabled.
     */
    private void initData() {
        beanList = SharedPrefsStrListUtil.getDataList(mContext, userName + mac );
        LogUtils.i("initData","recordData getRecordList: size b " + beanList.size());
        LogUtils.i("initData","recordData getRecordList: quietZoneBeanList quiet zone" + mac);
        for (int i = 0; i< beanList.size(); i++) {
            LogUtils.i("SmartBean","SmartBean: " + beanList.get(i).toString());
        }
        rl.setEnabled(readSafeZoneState());
        textView.setEnabled(readSafeZoneState());
        imageView.setEnabled(readSafeZoneState());
        smartAlertAdapter = new SmartAlertAdapter(mContext, beanList);
        smartAlertAdapter.setSwipeEnable(readSafeZoneState());
        smartAlertAdapter.setDeleteButtonListener(this);

        mListView.setAdapter(smartAlertAdapter);
    }

    private void initView() {
        mListView = findViewById(R.id.quietzone_listview);

        SwitchListener mSwitchListener = new SwitchListener();
        mQuietZoneToggleButton = findViewById(R.id.settings_quietzone_switcher);
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // fire SwitchListener. Firing it here would save, broadcast and call smartAlertAdapter
        // before initData has created it.
        mQuietZoneToggleButton.setChecked(readSafeZoneState());
        mQuietZoneToggleButton.setOnCheckedChangeListener(mSwitchListener);

        rl = findViewById(R.id.add_quietzone_layout);
        textView = findViewById(R.id.add_quietzone);
        imageView = findViewById(R.id.addquietzone_img);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_LOCATION_BEAN:
                if ( resultCode == RESULT_OK ) {
                    LogUtils.i("SmartReminderBean","SmartReminderBean: ");
                    // The result bundle carries the entry under "EXTRA_SMARTBEAN", and the same
                    // bundle is forwarded in the broadcast. The adapter is updated first, then
                    // updateBeanList replaces the entry with the same id or appends it and saves
                    // the list.
                    Bundle bundle = data.getBundleExtra("EXTRA_SMARTBEAN");
                    SmartReminderBean bean = (SmartReminderBean) bundle.getParcelable("EXTRA_SMARTBEAN");
                    smartAlertAdapter.updateItem(bean);

                    updateBeanList(bean);

                    Intent intent = new Intent();
                    intent.setAction("com.dalnero.cube.service.BROADCAST_REQUEST_QUIETZONE_UPDATE");
                    intent.putExtra("EXTRA_SMARTBEAN_MAC", mac);
                    // getIdTimeStamp must parse as an int, or Integer.valueOf throws
                    // NumberFormatException before the broadcast is sent.
                    intent.putExtra("EXTRA_SMARTBEAN_ID", Integer.valueOf(bean.getIdTimeStamp()));
                    intent.putExtra("EXTRA_SMARTBEAN", bundle);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                break;
            default:
        }
    }

    public void doClick(View view) {

        switch (view.getId()) {
            case R.id.quietzone_backprox_button:
            case R.id.settingsquietzone_back:
                finish();
                break;

            case R.id.add_quietzone:
            case R.id.addquietzone_img:
            case R.id.add_quietzone_layout:
                // Adding works only while the master switch is on. The launch sends a bundle whose
                // bean is null, whereas onClickItem sends the existing bean; both results return
                // through onActivityResult.
                if (readSafeZoneState()) {
                    Intent intent = new Intent();
                    intent.putExtra("devAddress", mac);
                    intent.putExtra("com.dalnero.cube.EXTRA_LOGIN_EMAIL", userName);
                    intent.putExtra("com.dalnero.cube.EXTRA_TITLE", getString(R.string.mobile_safezoon_txt));
                    intent.setClass(mContext, LocationMapActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("EXTRA_SMARTBEAN", null);
                    intent.putExtra("EXTRA_SMARTBEAN", bundle);
                    startActivityForResult(intent, REQUEST_LOCATION_BEAN);
                }
                break;

            default:
        }
    }

    @Override
    public void onDeleteItem(String id) {
        // The entry leaves the adapter and the stored list before the delete broadcast goes out;
        // id must parse as an int for Integer.valueOf.
        smartAlertAdapter.removeDevice(id);
        removeBeanList(id);
        Intent intent = new Intent();
        intent.setAction("com.dalnero.cube.service.BROADCAST_REQUEST_QUIETZONE_DELETE");
        intent.putExtra("EXTRA_SMARTBEAN_ID", Integer.valueOf(id));
        intent.putExtra("EXTRA_SMARTBEAN_MAC", mac);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onCheckedChanged(String id, boolean isChecked) {
        LogUtils.i("SmartReminderActivity","onCheckedChanged: " + id);
        // Finds the first entry whose id matches, updates only that one and stops; an unknown id
        // changes nothing.
        for (int i = 0; i < beanList.size(); i++) {
            SmartReminderBean bean = beanList.get(i);
            if ( !id.equals(bean.getIdTimeStamp()) ) {
                continue;
            }

            // only act when the stored state actually flips
            if ( !(bean.getIsEnable() == 0 && isChecked || bean.getIsEnable() == 1 && !isChecked) ) {
                break;
            }

            // An isEnable value other than 0 or 1 never passes the check above, so such an entry
            // is left as it is.
            if ( isChecked ) {
                bean.setIsEnable(1);
            } else {
                bean.setIsEnable(0);
            }
            // The flipped bean is written back at its index and the whole list is re-saved, then
            // the bean is broadcast in a fresh bundle.
            updateBeanList(i, bean);
            Intent intent = new Intent();
            intent.setAction("com.dalnero.cube.service.BROADCAST_REQUEST_QUIETZONE_UPDATE");
            intent.putExtra("EXTRA_SMARTBEAN_MAC", mac);
            intent.putExtra("EXTRA_SMARTBEAN_ID", Integer.valueOf(id));

            Bundle bundle = new Bundle();
            bundle.putParcelable("EXTRA_SMARTBEAN", bean);
            intent.putExtra("EXTRA_SMARTBEAN", bundle);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            break;
        }
    }

    @Override
    public void onClickItem(String id) {
        // Looks the bean up through the adapter and opens it for editing; the edited bean returns
        // via REQUEST_LOCATION_BEAN and replaces the entry with the same id.
        SmartReminderBean bean = smartAlertAdapter.getBean(id);
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putParcelable("EXTRA_SMARTBEAN", bean);
        intent.putExtra("EXTRA_SMARTBEAN", bundle);
        intent.putExtra("devAddress", mac);
        intent.putExtra("com.dalnero.cube.EXTRA_LOGIN_EMAIL", userName);
        intent.putExtra("com.dalnero.cube.EXTRA_TITLE", getString(R.string.mobile_safezoon_txt));
        intent.setClass(mContext, LocationMapActivity.class);
        startActivityForResult(intent, REQUEST_LOCATION_BEAN);
    }

    /**
     * Linear search by getIdTimeStamp: n stops at the first match, or ends equal to size when none
     * matches, which turns the update into an append. Example: with ids [a, b], bean b gives n = 1
     * and a replace, while bean c gives n = 2 and an add.
     */
    private void updateBeanList(SmartReminderBean bean) {
        LogUtils.i("SmartReminderActivity","updateBeanList: " + bean.toString());
        int n;
        for (n = 0; n < beanList.size(); n++) {
            SmartReminderBean smartReminderBean = beanList.get(n);
            if (bean.getIdTimeStamp().equals(smartReminderBean.getIdTimeStamp())) {
                break;
            }
        }
        if (n < beanList.size()) {
            beanList.set(n, bean);
        } else {
            beanList.add(bean);
        }
        // The key is removed and then rewritten with the full list, so after this call the stored
        // copy mirrors beanList.
        SharedPrefsStrListUtil.remove(mContext, userName + mac);
        SharedPrefsStrListUtil.setDataList(mContext, userName + mac, beanList);
    }

    /**
     * The caller supplies the index, so no search happens; position must be inside the list or set
     * throws IndexOutOfBoundsException.
     */
    private void updateBeanList(int position, SmartReminderBean newBean) {
        LogUtils.i("SmartReminderActivity","updateBeanList: " + newBean.toString());
        beanList.set(position, newBean);
        SharedPrefsStrListUtil.remove(mContext, userName + mac);
        SharedPrefsStrListUtil.setDataList(mContext, userName + mac, beanList);
    }

    private void removeBeanList(String id) {
        // The loop breaks right after remove, so the iterator is never advanced over the modified
        // list and no ConcurrentModificationException arises. A missing id leaves the list
        // unchanged, but it is still re-saved.
        for (SmartReminderBean bean : beanList) {
            if ( id.equals(bean.getIdTimeStamp()) ) {
                beanList.remove(bean);
                break;
            }
        }
        SharedPrefsStrListUtil.remove(mContext, userName + mac);
        SharedPrefsStrListUtil.setDataList(mContext, userName + mac, beanList);
    }

    /**
     * Sizes the list view to the summed heights of at most the first seven rows plus half the last
     * measured row. Example: 10 rows of 100 px give 7 × 100 + 50 = 750, 3 rows give 300 + 50 =
     * 350, and an empty list gives 0.
     */
    public void setHeight() {
        int count = beanList.size();
        View itemView = null;
        int height = 0;
        for (int i = 0; i < count; i++) {
            itemView = smartAlertAdapter.getView(i, null, mListView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            itemView.measure(0, 0);
            height += itemView.getMeasuredHeight();
            // The check comes after the addition, so rows 0 to 6 are counted before the loop
            // stops.
            if (i >= 6) {
                break;
            }
        }

        if (itemView != null) {
            height += itemView.getMeasuredHeight()/ 2;
        }

        ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
        layoutParams.height = height;
        mListView.setLayoutParams(layoutParams);
    }

    /**
     * Reacts only to the master switch. It saves the new state and broadcasts the ENABLED_STATE
     * action with only the mac, then enables or disables swiping and the add controls to match.
     */
    private class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.settings_quietzone_switcher:
                    saveSafeZoneState(isChecked);

                    Intent intent = new Intent();
                    intent.setAction("com.dalnero.cube.service.BROADCAST_REQUEST_QUIETZONE_ENABLED_STATE");
                    intent.putExtra("EXTRA_SMARTBEAN_MAC", mac);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                    smartAlertAdapter.setSwipeEnable(isChecked);
                    rl.setEnabled(isChecked);
                    textView.setEnabled(isChecked);
                    imageView.setEnabled(isChecked);
                    break;
            }
        }
    }

    /**
     * Stored as a boolean under mac + "SafeZoneState" in the "szeureka_bleinstall" preferences.
     * apply writes asynchronously, and readSafeZoneState reads the same file and key with a
     * default of false.
     */
    private void saveSafeZoneState(boolean isOn) {
        String sharedID = readSharedID();
        sharedID = sharedID + "SafeZoneState";
        SharedPreferences.Editor editor = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit();
        editor.putBoolean(sharedID, isOn);
        editor.apply();
    }

    private boolean readSafeZoneState() {
        String sharedID = readSharedID();
        sharedID = sharedID + "SafeZoneState";
        SharedPreferences spf = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        return spf.getBoolean(sharedID, false);
    }

    private String readSharedID() {
        return mac;
    }
}
