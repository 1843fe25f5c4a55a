/*
 * Lists the people a device is shared with, lets the user remove them, and creates new share
 * links. On each start a flag is set, and the next pre-draw pass reloads the list from the
 * device-info endpoint into the adapter's backing list. Tapping the share row shows a wait dialog
 * and registers a new random share id with the server. If the server accepts it, a Branch short
 * link carrying that id is built and handed to the system share chooser. Every failure branch, and
 * the share sheet itself, closes the wait dialog.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.ShareListAdapter;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.belveria.baselibrary.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceShareActivity extends BaseActivity {

    /**
     * Backing list given to the adapter; it is refilled in place by refreshList and shrunk by
     * reference on deletion, so the adapter and this field always hold the same object.
     */
    private List<DeviceModel.ShareBean> sharedList = new ArrayList<DeviceModel.ShareBean>();
    private ListView lvShare;
    private Context mContext;
    private ShareListAdapter shareListAdapter;
    private String imei;
    private String deviceId;
    private String deviceName;
    /**
     * Set in onStart and consumed by the pre-draw listener, so each start causes one reload rather
     * than one per frame.
     */
    private boolean isRefreshList;

    /**
     * Id of the most recent share request; showBranchDialog reads it later as link metadata, so a
     * second tap before the first link is built replaces it.
     */
    private String shareid;
    private BranchUniversalObject branchUniversalObject;
    /**
     * Text handed to the share chooser: the formatted share_2 string, a newline, then the short
     * URL.
     */
    private String shareMessage = "";

    private static String TAG = "DeviceShareActivityABC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share);
        mContext = DeviceShareActivity.this;
        applyInsets(findViewById(R.id.root));
        // initView must run first because initData attaches the adapter and pre-draw listener to
        // lvShare.
        initView();
        initData();
    }

    private void initView() {
        lvShare = findViewById(R.id.lv_share);

        LinearLayout shareLayout = findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i(TAG, "DeviceShareActivity click");
                // The dialog stays up across both network steps; createShareUrl and the Branch
                // callback close it on each failure, and showShareSheetFragment closes it on
                // success.
                showWaitDialog();
                createShareUrl();
            }
        });
    }

    private void initData() {
        // imei drives the list reload and error reporting, deviceId goes to createShare, and
        // deviceName is formatted into the share text.
        imei = getIntent().getStringExtra("imei");
        deviceId = getIntent().getStringExtra("deviceId");
        deviceName = getIntent().getStringExtra("deviceName");
        shareListAdapter = new ShareListAdapter(activity, sharedList);
        lvShare.setAdapter(shareListAdapter);

        shareListAdapter.setOnDeviceDelListener(new ShareListAdapter.onDeviceDelListener() {
            @Override
            public void onDeviceDelete(int position) {
                // The entry is read when the tap happens and removed by reference when the reply
                // arrives, so a reload in between does not remove a different entry.
                final DeviceModel.ShareBean removedBean = sharedList.get(position);
                // The server is asked to delete by the entry's id; the local list changes only
                // after a 200 reply.
                Api.removeShareDeviceById(mContext, removedBean.id, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.code() == 200) {
                            if (response.isSuccessful()) {
                                sharedList.remove(removedBean);
                                // The same list object is passed back so the adapter redraws the
                                // shortened list.
                                shareListAdapter.notifyData(sharedList);
                            }
                        }
                    }
                });
            }
        });

        // Reload the shared list on the first draw after the activity starts
        ViewTreeObserver vto =  lvShare.getViewTreeObserver();
        // The listener is never removed, so it runs before every draw; returning true lets each
        // frame draw, and only the flag decides whether a reload happens.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(isRefreshList) {
                    isRefreshList = false;
                    refreshList();
                }
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any return to the started state, such as after another activity fully covered this one,
        // schedules a reload on the next draw.
        isRefreshList = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void refreshList() {
        LogUtils.i(TAG," shareWith: " + "refreshList");
        // The imei and time-zone offset go both in the query string and in the JSON body below.
        String url = "nb/api/device/getDeviceInfoByImei" + "?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
        String ret = "";
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put("imei", imei);
            wrapper.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            ret = wrapper.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.getDeviceInfoByImeiAPI(mContext, url, ret, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG," shareWith: "+ response.body().toString());
                String body;
                if (response.code() == 200) {
                    if (response.isSuccessful()) {
                        try {
                            body = response.body();
                            JSONObject obj = new JSONObject(body);
                            // getJSONArray throws if "shareWith" is absent, which happens before
                            // clear(), so the old entries stay shown; a bad element later in the
                            // loop leaves a partly rebuilt list and no adapter refresh.
                            JSONArray array = obj.getJSONArray("shareWith");
                            sharedList.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Each element is turned back into a string and parsed by Gson
                                // into a ShareBean.
                                DeviceModel.ShareBean shareBean = new Gson().fromJson(object.toString(), DeviceModel.ShareBean.class);
                                LogUtils.i(TAG," shareWith: "+ object.toString());
                                LogUtils.i(TAG," shareWith: "+ shareBean.email);
                                LogUtils.i(TAG," shareWith: "+ shareBean.id);
                                sharedList.add(shareBean);
                            }

                            shareListAdapter.notifyData(sharedList);
                        } catch (JSONException e) {
                        }
                    }
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.i(TAG," shareWith: " + "onFailure: " + response.message());
            }
        });
    }

    private void createShareUrl() {
        // A fresh id is made on every tap, so each share request gets its own link.
        shareid = getRandomString();

        SharedDeviceBean shareDeviceBean = new SharedDeviceBean();
        shareDeviceBean.shareId = shareid;
        shareDeviceBean.deviceId = deviceId;
        Api.createShare(mContext, shareid, deviceId, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

                if (response.code() == 200) {
                    if (response.isSuccessful()) {

                        String configContent;
                        try {
                            configContent = response.body();
                            SharedDeviceBean bean = new Gson().fromJson(configContent, SharedDeviceBean.class);
                            // Gson returns null for an empty body, so both a missing body and
                            // result == false end the flow here without a link.
                            if (bean != null && bean.result) {
                                LogUtils.i(TAG, "DeviceShareActivity click createShare showBranchDialog bean != null && bean.result");
                                showBranchDialog();
                            }else{
                                cancelWaitDialog();
                            }

                        } catch (JsonSyntaxException e) {
                            cancelWaitDialog();
                        }
                    } else {
                        cancelWaitDialog();
                    }

                } else {
                    cancelWaitDialog();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                cancelWaitDialog();

            }
        });
    }

    private void showBranchDialog() {

        // Display UniversalObject
        branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("cube")
                .setTitle(getString(R.string.app_name))
                .setContentDescription(getString(R.string.share_2))
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata().addCustomMetadata("share", shareid));

        LinkProperties linkProperties = new LinkProperties()
                .addControlParameter("custom_data", "yes");

        // Share Link
        branchUniversalObject.generateShortUrl(activity, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    // share_2 is formatted with the device name here, while the content
                    // description above uses the same resource unformatted.
                    shareMessage = String.format(getString(R.string.share_2), deviceName) + "\n" + url;
                    Log.i(TAG, "BranchSDKA generateShortUrl  " + url);
                    showShareSheetFragment(shareMessage);
                }else{
                    Log.i(TAG, "BranchSDKA error "+ error.getMessage());
                    // Link-building failures are sent to the server with the Branch error message
                    // before the dialog closes.
                    reportShareStatus(imei, error.getMessage());
                    cancelWaitDialog();
                }
            }
        });


    }

    private void showShareSheetFragment(String shareMessage) {
        // The wait dialog is closed before the chooser opens so it is not left behind this screen.
        cancelWaitDialog();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        shareIntent.setType("text/plain");
        // A null title leaves the chooser with its default heading.
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Builds a 10-character id; each character is drawn by SecureRandom.nextInt(62) from the
     * 62-letter alphabet, giving 62^10, about 8.4 × 10^17, possible ids.
     */
    public static String getRandomString() {

        int i;
        int len = 10;
        String str;
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();

        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (i = 0; i < len; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));

        }
        str = sb.toString();

        return str;
    }

    /**
     * Both back controls close the screen; any other view id is ignored.
     */
    public void doClick(android.view.View v) {

        switch (v.getId()) {
            case R.id.share_backprox_button:
            case R.id.share_backprox_button_bg:
                finish();
                break;
        }

    }

    private void reportShareStatus(String imei, String error) {
        // The error text is percent-encoded into the URL and is also sent as the "Error" field in
        // the JSON body.
        String url = "api/log/appStatus" + "?imei=" + imei + "&"+ "Share" + "=" + Uri.encode(error);
        String jsonParam = "";
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put("imei", imei);
            wrapper.put("Error", error);
            jsonParam = wrapper.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is ignored; the report is sent and not checked.
        Api.updateDeviceInfo(mContext, url, jsonParam, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }
        });

    }

}
