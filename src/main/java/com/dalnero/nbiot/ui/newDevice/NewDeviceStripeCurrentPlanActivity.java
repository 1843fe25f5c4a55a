/*
 * All plan texts and visibilities come from one DeviceModel held in mainDevice. onCreate fills it
 * from the local DAO by imei and draws it, and every onResume swaps in the server's copy and draws
 * again. refreshStripeUI is the only method that sets view text or visibility, and onClick reads
 * the same mainDevice to build the cancel request. The static _instance is set in onCreate and
 * cleared in onDestroy, so it is non-null only while a screen of this type exists.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.newUI.NewDeviceStripeChoosePlanActivity;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.device.DeviceStripeCancelPlanActivity;
import com.dalnero.nbiot.ui.device.DevicesStripeInvoicesActivity;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

/**
 * The tracker's data plan as the server has it: status, current plan (price, renewal or end
 * date) and the next plan if one is scheduled. Started with the tracker's mac, imei and the
 * default card id (from the home banners, the tracker settings and the delete-tracker screen).
 * The local device row is shown at once, then replaced by the server copy
 * (nb/api/device/getDeviceInfoByImei) on every resume, e.g. after a cancel.
 * From here: change plan (NewDeviceStripeChoosePlanActivity), cancel plan
 * (DeviceStripeCancelPlanActivity), invoices (DevicesStripeInvoicesActivity).
 * _instance lets the success screen close this one.
 */
public class NewDeviceStripeCurrentPlanActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceStripeCurrentPlanActivity";

    /**
     * _instance is static and holds the most recently created screen; it is null once that screen
     * is destroyed, so a caller must check it before use.
     */
    public static NewDeviceStripeCurrentPlanActivity _instance = null;

    private Context mContext;
    /**
     * mac and defaultCardID are only passed on to the change-plan screen and, for mac, to the
     * cancel screen; imei is the key for both device lookups.
     */
    private String mac, imei, defaultCardID;
    private DeviceModelDao deviceModelDao;
    /**
     * mainDevice is null when no local row matches and the server has not answered yet;
     * refreshStripeUI and the cancel click both handle that case.
     */
    private DeviceModel mainDevice;

    private View rlCurrent, rlNext;
    private TextView txtStatus, txtNoPlan, txtCurrentTitle, txtCurrentPrice, txtCurrentMsg,
            txtNextTitle, txtNextMsg, txtCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_stripe_current_plan);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        _instance = this;

        mac = getIntent().getStringExtra("mac");
        imei = getIntent().getStringExtra("imei");
        defaultCardID = getIntent().getStringExtra("defaultCardID");

        // initView must come before refreshStripeUI, which writes to the views that initView looks
        // up. The DAO lookup needs imei, which is read from the intent first.
        initView();
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);
        refreshStripeUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so the first start shows the local row and then
        // asks the server once.
        refreshStripeDeviceModel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    private void initView() {
        txtStatus = findViewById(R.id.nb_currentplan_status);
        txtNoPlan = findViewById(R.id.nb_currentplan_none);

        rlCurrent = findViewById(R.id.nb_currentplan_layout_1);
        txtCurrentTitle = findViewById(R.id.nb_currentplan_title);
        txtCurrentPrice = findViewById(R.id.nb_currentplan_price);
        txtCurrentMsg = findViewById(R.id.nb_currentplan_msg);

        rlNext = findViewById(R.id.nb_currentplan_layout_2);
        txtNextTitle = findViewById(R.id.nb_currentplan_next_title);
        txtNextMsg = findViewById(R.id.nb_currentplan_next_msg);

        txtCancel = findViewById(R.id.nb_currentplan_cancel);

        findViewById(R.id.nb_currentplan_back).setOnClickListener(this);
        findViewById(R.id.nb_currentplan_change).setOnClickListener(this);
        findViewById(R.id.nb_currentplan_invoices).setOnClickListener(this);
        txtCancel.setOnClickListener(this);
    }

    /**
     * Same texts as the success screen: localized plan names, price by plan, status by the
     * Stripe status string.
     */
    private void refreshStripeUI() {
        // With no device row both blocks are null, which gives the no-plan state and hides the
        // next-plan block.
        DeviceModel.CurrentSubscription current = mainDevice == null ? null : mainDevice.nbCurrentSubscription;
        DeviceModel.NextSubscriptionBean next = mainDevice == null ? null : mainDevice.nbNextSubscription;

        if (current == null) {
            // 没有订阅
            rlCurrent.setVisibility(View.GONE);
            txtNoPlan.setVisibility(View.VISIBLE);
            txtStatus.setText("");
            txtCancel.setVisibility(View.GONE);
        } else {
            LogUtils.i(TAG, "refreshStripeUI: " + current.toString());
            rlCurrent.setVisibility(View.VISIBLE);
            txtNoPlan.setVisibility(View.GONE);
            txtCurrentTitle.setText(planName(current.planCd));
            // The price follows the plan code: "Monthly Plan" gets the monthly string, and any
            // other code, null included, gets the other string.
            if ("Monthly Plan".equals(current.planCd)) {
                txtCurrentPrice.setText(R.string.stripe_currentsub_7);
            } else {
                txtCurrentPrice.setText(R.string.stripe_currentsub_3);
            }
            // Both flags are boxed, so null counts as false. Either flag makes the plan count as
            // ending; for example, isCanceled=null with cancelAtPeriodEnd=true gives
            // canceled=true.
            boolean canceled = (current.isCanceled != null && current.isCanceled)
                    || (current.cancelAtPeriodEnd != null && current.cancelAtPeriodEnd);
            // An empty endDate gives "" instead of calling the date formatter. The text is filled
            // by a literal replace of "%s", not by String.format, so any other placeholder in the
            // string stays as written.
            String endDate = TextUtils.isEmpty(current.endDate) ? "" : TimeUtil.dateToMonthDayYear(current.endDate);
            if (canceled) {
                txtCurrentMsg.setText(getResources().getString(R.string.stripe_currentsub_4).replace("%s", endDate));
            } else {
                txtCurrentMsg.setText(getResources().getString(R.string.currentplan_renew).replace("%s", endDate));
            }
            txtStatus.setText(statusText(current.status));
            // Only a running plan that is not already ending can be cancelled.
            boolean canCancel = !canceled && current.planCd != null && current.id != null
                    && ("active".equalsIgnoreCase(current.status) || "trialing".equalsIgnoreCase(current.status));
            txtCancel.setVisibility(canCancel ? View.VISIBLE : View.GONE);
        }

        if (next == null) {
            rlNext.setVisibility(View.GONE);
        } else {
            rlNext.setVisibility(View.VISIBLE);
            // Same plan-code split as the current block: "Monthly Plan" gets the monthly title,
            // and any other code gets the other title.
            if ("Monthly Plan".equals(next.planCd)) {
                txtNextTitle.setText(R.string.stripe_currentsub_6);
            } else {
                txtNextTitle.setText(R.string.stripe_currentsub_2);
            }
            // A missing startDate fills the placeholder with "", as endDate does above.
            String startDate = TextUtils.isEmpty(next.startDate) ? "" : TimeUtil.dateToMonthDayYear(next.startDate);
            txtNextMsg.setText(getResources().getString(R.string.stripe_currentsub_12).replace("%s", startDate));
        }
    }

    private String planName(String planCd) {
        if ("Annual Plan".equals(planCd)) {
            return getResources().getString(R.string.strpe_year);
        } else if ("Monthly Plan".equals(planCd)) {
            return getResources().getString(R.string.strpe_monthly);
        }
        // Codes other than the two known plans are shown as sent, and null is shown as empty text.
        return planCd == null ? "" : planCd;
    }

    private String statusText(String status) {
        if ("active".equalsIgnoreCase(status)) {
            return getResources().getString(R.string.stripe_currentsub_16);
        } else if ("canceled".equalsIgnoreCase(status)) {
            return getResources().getString(R.string.stripe_currentsub_17);
        } else if ("incomplete_expired".equalsIgnoreCase(status)) {
            return getResources().getString(R.string.stripe_currentsub_18);
        } else if ("incomplete".equalsIgnoreCase(status)) {
            return getResources().getString(R.string.stripe_currentsub_19);
        } else if ("past_due".equalsIgnoreCase(status)) {
            return getResources().getString(R.string.stripe_currentsub_20);
        }
        // Status strings are matched ignoring case. "trialing" and any other unlisted status are
        // shown as the raw string, and null as empty.
        return status == null ? "" : status;
    }

    /**
     * The server copy of the tracker replaces the local row (as the cancel/migrate screens do).
     */
    private void refreshStripeDeviceModel() {
        // Without an imei no server lookup is made, and the screen keeps showing the local state.
        if (TextUtils.isEmpty(imei)) {
            return;
        }
        Api.getDeviceInfoByImei(mContext, imei, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " getDeviceInfoByImei code==: " + response.code());
                // Non-200 replies are dropped, and so are replies that arrive after the screen
                // began finishing, so views of a closing screen are not touched.
                if (response.code() != 200 || isFinishing()) {
                    return;
                }
                try {
                    DeviceModel deviceModel = new Gson().fromJson(response.body(), DeviceModel.class);
                    // A parsed object without imei, such as a reply of {}, is not taken as the
                    // device, so neither mainDevice nor the local row is replaced by it.
                    if (deviceModel != null && deviceModel.imei != null) {
                        mainDevice = deviceModel;
                        // The server copy is handed to the DAO as well as kept in mainDevice, so
                        // later local lookups by imei see it.
                        deviceModelDao.add(deviceModel);
                        refreshStripeUI();
                    }
                } catch (JsonSyntaxException e) {
                    LogUtils.e(TAG, "getDeviceInfoByImei " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.nb_currentplan_back:
                finish();
                break;
            case R.id.nb_currentplan_change:
                intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.setClass(mContext, NewDeviceStripeChoosePlanActivity.class);
                startActivity(intent);
                break;
            case R.id.nb_currentplan_cancel:
                // The cancel view is only shown while a current plan exists, but mainDevice can be
                // replaced by a server reply in between, so the plan is checked again here.
                if (mainDevice == null || mainDevice.nbCurrentSubscription == null) {
                    break;
                }
                intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                // The current plan code and its raw endDate are passed under the extra names
                // newPlanCd and endTimeStamp.
                intent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
                intent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
                intent.setClass(mContext, DeviceStripeCancelPlanActivity.class);
                startActivity(intent);
                break;
            case R.id.nb_currentplan_invoices:
                // The invoices screen is started without any extras.
                intent = new Intent();
                intent.setClass(mContext, DevicesStripeInvoicesActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
