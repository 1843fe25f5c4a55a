/*
 * Shows and edits the per-device list of smart-zone entries, with the same flow as the quiet-zone
 * screen but without a master switch. The list is loaded from SharedPrefsStrListUtil under
 * userName + mac into beanList and handed to SmartAlertAdapter. Adding, editing, toggling and
 * deleting each rewrite the whole list under that key and send a SMARTALERT_UPDATE local broadcast
 * with the entry id. Adds and edits open LocationMapActivity and come back through
 * onActivityResult with REQUEST_LOCATION_BEAN.
 */
package com.dalnero.cube.activity.smart_remider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.SmartAlertAdapter;
import com.dalnero.cube.model.SmartReminderBean;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.nbiot.view.ListViewForScrollView;

import java.util.List;

public class SmartReminderActivity extends BaseActivity implements SmartAlertAdapter.DeleteButtonListener {

    private Context mContext;
    private String mac;
    private String userName;
    private ListViewForScrollView mListView;
    private SmartAlertAdapter smartAlertAdapter;

    /**
     * Request code shared by the add and edit launches; onActivityResult handles only this code.
     */
    private static final int REQUEST_LOCATION_BEAN = 2;

    /**
     * In-memory copy of the stored list; each change edits it first and then persists the whole
     * list from it.
     */
    private List<SmartReminderBean> beanList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartalert);

        mContext = this;
        applyInsets(findViewById(R.id.root));

        Intent intent = getIntent();
        mac = intent.getStringExtra("devAddress");
        userName = intent.getStringExtra("com.dalnero.cube.EXTRA_LOGIN_EMAIL");
        // This assignment replaces the value read from the intent, so the list key and the
        // login-email extra use " smart zone" whatever the intent carried.
        userName = " smart zone";
        initView();
        initData();
    }

    /**
     * Loads the stored list and binds it to the adapter; initView must run first so that mListView
     * is set.
     */
    private void initData() {
        beanList = SharedPrefsStrListUtil.getDataList(mContext, userName + mac);

        for (int i = 0; i< beanList.size(); i++) {
            Log.i("SmartBean","SmartBean: " + beanList.get(i).toString());
        }

        smartAlertAdapter = new SmartAlertAdapter(mContext, beanList);
        smartAlertAdapter.setDeleteButtonListener(this);

        mListView.setAdapter(smartAlertAdapter);
    }

    private void initView() {
        mListView = findViewById(R.id.smartalert_listview);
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
                    Log.i("SmartReminderBean","SmartReminderBean: ");
                    // The bundle under "EXTRA_SMARTBEAN" is reused as the broadcast payload;
                    // unlike the quiet-zone screen, the broadcast carries only the id and bundle,
                    // with no device address.
                    Bundle bundle = data.getBundleExtra("EXTRA_SMARTBEAN");
                    SmartReminderBean bean = (SmartReminderBean) bundle.getParcelable("EXTRA_SMARTBEAN");
                    smartAlertAdapter.updateItem(bean);

                    updateBeanList(bean);

                    Intent intent = new Intent();
                    intent.setAction("com.dalnero.cube.service.BROADCAST_REQUEST_SMARTALERT_UPDATE");
                    // getIdTimeStamp must parse as an int, or Integer.valueOf throws
                    // NumberFormatException.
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
            case R.id.smartalert_backprox_button:
            case R.id.smartalert_backprox_button_bg:
                finish();
                break;

            case R.id.addsmartalert_img:
            case R.id.add_smartalert:
            case R.id.add_smartalert_layout:
                // No switch gates this path. The bundle holds a null bean, whereas onClickItem
                // passes the existing bean.
                Intent intent = new Intent();
                intent.putExtra("devAddress", mac);
                intent.putExtra("com.dalnero.cube.EXTRA_LOGIN_EMAIL", userName);
                intent.putExtra("com.dalnero.cube.EXTRA_TITLE", getString(R.string.quiet_zone_notification));
                intent.setClass(mContext, LocationMapActivity.class);

                Bundle bundle = new Bundle();
                bundle.putParcelable("EXTRA_SMARTBEAN", null);
                intent.putExtra("EXTRA_SMARTBEAN", bundle);
                startActivityForResult(intent, REQUEST_LOCATION_BEAN);
                break;

            default:
        }
    }

    @Override
    public void onDeleteItem(String id) {
        // The delete uses the same SMARTALERT_UPDATE action with the id alone, so it differs from
        // an update only by lacking the bean bundle; id must parse as an int.
        smartAlertAdapter.removeDevice(id);
        removeBeanList(id);
        Intent intent = new Intent();
        intent.setAction("com.dalnero.cube.service.BROADCAST_REQUEST_SMARTALERT_UPDATE");
        intent.putExtra("EXTRA_SMARTBEAN_ID", Integer.valueOf(id));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onCheckedChanged(String id, boolean isChecked) {
        Log.i("SmartReminderActivity","onCheckedChanged: " + id);
        // Acts on the first matching id only; an unknown id, or a bean whose isEnable is neither 0
        // nor 1, leads to no change.
        for (int i = 0; i < beanList.size(); i++) {
            SmartReminderBean bean = beanList.get(i);
            if ( !id.equals(bean.getIdTimeStamp()) ) {
                continue;
            }

            // only act when the stored state actually flips
            if ( !(bean.getIsEnable() == 0 && isChecked || bean.getIsEnable() == 1 && !isChecked) ) {
                break;
            }

            if ( isChecked ) {
                bean.setIsEnable(1);
            } else {
                bean.setIsEnable(0);
            }
            // The bean is written back at its index and the list is re-saved before the broadcast.
            updateBeanList(i, bean);
            Intent intent = new Intent();
            intent.setAction("com.dalnero.cube.service.BROADCAST_REQUEST_SMARTALERT_UPDATE");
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
        SmartReminderBean bean = smartAlertAdapter.getBean(id);
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putParcelable("EXTRA_SMARTBEAN", bean);
        intent.putExtra("EXTRA_SMARTBEAN", bundle);
        intent.putExtra("devAddress", mac);
        intent.putExtra("com.dalnero.cube.EXTRA_LOGIN_EMAIL", userName);
        intent.putExtra("com.dalnero.cube.EXTRA_TITLE", getString(R.string.quiet_zone_notification));
        intent.setClass(mContext, LocationMapActivity.class);
        startActivityForResult(intent, REQUEST_LOCATION_BEAN);
    }

    /**
     * Linear search by getIdTimeStamp: i stops at the first match, or ends equal to size when
     * there is none, which makes the call an append. Example: with ids [a, b], bean b gives i = 1
     * and a replace, while bean c gives i = 2 and an add.
     */
    private void updateBeanList(SmartReminderBean bean) {
        Log.i("SmartReminderActivity","updateBeanList: " + bean.toString());
        int i;
        for (i = 0; i < beanList.size(); i++) {
            SmartReminderBean smartReminderBean = beanList.get(i);
            if (bean.getIdTimeStamp().equals(smartReminderBean.getIdTimeStamp())) {
                break;
            }
        }
        if (i < beanList.size()) {
            beanList.set(i, bean);
        } else {
            beanList.add(bean);
        }
        // Remove-then-rewrite leaves the stored list equal to beanList after this call.
        SharedPrefsStrListUtil.remove(mContext, userName + mac);
        SharedPrefsStrListUtil.setDataList(mContext, userName + mac, beanList);
    }

    /**
     * No search: position must be within the list or set throws.
     */
    private void updateBeanList(int position, SmartReminderBean newBean) {
        Log.i("SmartReminderActivity","updateBeanList: " + newBean.toString());
        beanList.set(position, newBean);
        SharedPrefsStrListUtil.remove(mContext, userName + mac);
        SharedPrefsStrListUtil.setDataList(mContext, userName + mac, beanList);
    }

    private void removeBeanList(String id) {
        // Breaking right after remove keeps the iterator from advancing over the changed list,
        // which would throw ConcurrentModificationException.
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
     * Height is the sum of at most the first seven rows plus half the last measured row. Example:
     * 10 rows of 100 px give 750, 3 rows give 350, and none give 0.
     */
    public void setHeight() {
        int count = beanList.size();
        View itemView = null;
        int height = 0;
        for (int i = 0; i < count; i++) {
            itemView = smartAlertAdapter.getView(i, null, mListView);
            itemView.measure(0, 0);
            height += itemView.getMeasuredHeight();
            // The check follows the addition, so rows 0 to 6 are counted.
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
}
