/*
 * Shows the result screen after a subscription plan purchase, for the device whose IMEI arrives as
 * an intent extra. onCreate reads the extras, initView binds the views and click listeners, and
 * initData loads the device row by IMEI. refreshStripeUI then fills the current-plan and next-plan
 * panels from the device's current and next subscription objects. On every resume, any still-open
 * earlier screens of the plan flow are finished through their static _instance fields. The back
 * controls may open the rename screen before closing this one, and two rebate texts carry a
 * clickable contact phrase that opens a mail composer.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.NetSelectProductActivity;
import com.dalnero.cube.newUI.NewDeviceStripeChoosePlanActivity;
import com.dalnero.cube.newUI.NewNetSelectProductActivity;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeCurrentPlanActivity;
import com.dalnero.nbiot.ui.newDevice.NewNBReadyScanActivity;
import com.belveria.baselibrary.util.TimeUtil;
import com.stripe.android.model.ShippingInformation;

public class DeviceStripePlanSuccessActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceStripePlanSuccessActivityABC";
    private Context mContext;
    private ImageView imgStripeCard;
    private ImageButton buttonStripeCard;
    private DeviceModelDao deviceModelDao;
    private TextView stretch_success_change_crad_tx, txtNextTitle, txtNextPrice, txtNextMsg, txtNextMsg60, txtCurrentTitle,
            txtCurrentPrice, txtCurrentMsg, txtCurrentMsg60, txtStatus, txtRebatAbove;
    /**
     * newPlanCd starts as the intent extra, is replaced by the stored current plan code when that
     * is non-null, and then by its localized label. endTimeStamp is the only date source for the
     * current-plan message.
     */
    private String newPlanCd, defaultCardID, imei, mac, endTimeStamp;
    /**
     * deviceBind decides whether leaving this screen first opens the rename screen.
     */
    private boolean deviceBind, isDisplayRebate;
    private RelativeLayout rlCurrent, rlNext;
    /**
     * Loaded once in initData; refreshStripeUI and onClick both read it, so it must be set before
     * either runs.
     */
    private DeviceModel mainDevice;
    private TextView nb_stripe_currentsub_paynow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_stripe_success);
        mContext = this;
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        defaultCardID = getIntent().getStringExtra("defaultCardID");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        newPlanCd = getIntent().getStringExtra("newPlanCd");
        endTimeStamp = getIntent().getStringExtra("endTimeStamp");
        isDisplayRebate = getIntent().getBooleanExtra("display_rebate", false);
        // initView must run before initData, because refreshStripeUI writes into the views that
        // initView looks up.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, not only on create, so flow screens that are still alive whenever
        // this screen comes back to the front are closed too.
        finishOtherActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills three areas in order: the current-plan panel (hidden when there is no current
     * subscription), the status label with the pay-now button, and the next-plan panel (hidden
     * when there is no next subscription).
     */
    private void refreshStripeUI() {
        if (mainDevice.nbCurrentSubscription == null) {
            rlCurrent.setVisibility(View.GONE);
        } else {
            LogUtils.i(TAG, "refreshStripeUI: " + mainDevice.nbCurrentSubscription.toString());
            // A non-null stored plan code wins over the intent extra; a null one keeps the extra's
            // value.
            if (mainDevice.nbCurrentSubscription.planCd != null) {
                newPlanCd = mainDevice.nbCurrentSubscription.planCd;
            }
            if (!TextUtils.isEmpty(newPlanCd)) {
                // Only the two raw codes "Annual Plan" and "Monthly Plan" are mapped to localized
                // labels; any other code is shown unchanged as the title.
                if (newPlanCd.equals("Annual Plan")) {
                    newPlanCd = getResources().getString(R.string.strpe_year);
                } else if (newPlanCd.equals("Monthly Plan")) {
                    newPlanCd = getResources().getString(R.string.strpe_monthly);
                }
            }
            txtCurrentTitle.setText(newPlanCd);
            String postfix1;
            // This runs after the swap above, so the localized monthly label is compared; any
            // other code, including null, is priced as annual.
            if (getResources().getString(R.string.strpe_monthly).equals(newPlanCd)) {
                txtCurrentPrice.setText(R.string.stripe_currentsub_7);
                postfix1 = getResources().getString(R.string.stripe_currentsub_15);
            } else {
                txtCurrentPrice.setText(R.string.stripe_currentsub_3);
                postfix1 = getResources().getString(R.string.stripe_currentsub_14);
            }
            // isCanceled is a Boolean object, so null is treated the same as false.
            boolean flag = mainDevice.nbCurrentSubscription.isCanceled != null && mainDevice.nbCurrentSubscription.isCanceled;
            if (flag) {
                // For a canceled plan, "%s" gets the formatted endTimeStamp, and the line built
                // from postfix1 is hidden.
                String format = getResources().getString(R.string.stripe_currentsub_4).replace("%s", TimeUtil.dateToMonthDayYear(endTimeStamp));
                txtCurrentMsg.setText(format);
                txtCurrentMsg60.setVisibility(View.GONE);
            } else {
                // "%s" gets the end date and "@" gets the plan label, or an empty string when it
                // is null. For a monthly plan, stripe_currentsub_15 is then put into
                // stripe_currentsub_13 on the next line.
                String format = getResources().getString(R.string.stripe_success_1).replace("%s", TimeUtil.dateToMonthDayYear(endTimeStamp)).replace("@", newPlanCd == null ? "" : newPlanCd);
                txtCurrentMsg.setText(format);
                String format2 = getResources().getString(R.string.stripe_currentsub_13).replace("%s", postfix1);
                txtCurrentMsg60.setText(format2);
            }
        }

        // status is null when there is no current subscription. No branch below matches then, so
        // the status text and pay-now button keep the state the layout gave them.
        String status = mainDevice.nbCurrentSubscription == null ? null : mainDevice.nbCurrentSubscription.status;
        // Status values are compared without regard to case, and only "incomplete" makes the
        // pay-now button visible. Every branch other than "active" also hides the rebate line.
        if ("active".equalsIgnoreCase(status)) {
            //Active
            txtStatus.setText(R.string.stripe_currentsub_16);
            nb_stripe_currentsub_paynow.setVisibility(View.GONE);
        } else if ("canceled".equalsIgnoreCase(status)) {
            //Canceled
            txtStatus.setText(R.string.stripe_currentsub_17);
            txtRebatAbove.setVisibility(View.GONE);
            nb_stripe_currentsub_paynow.setVisibility(View.GONE);
        } else if ("incomplete_expired".equalsIgnoreCase(status)) {
            //incomplete_expired
            txtStatus.setText(R.string.stripe_currentsub_18);
            nb_stripe_currentsub_paynow.setVisibility(View.GONE);
            txtRebatAbove.setVisibility(View.GONE);
        } else if ("incomplete".equalsIgnoreCase(status)) {
            //Incomplete
            txtStatus.setText(R.string.stripe_currentsub_19);
            nb_stripe_currentsub_paynow.setVisibility(View.VISIBLE);
            txtRebatAbove.setVisibility(View.GONE);
        } else if ("past_due".equalsIgnoreCase(status)) {
            //Past Due
            txtStatus.setText(R.string.stripe_currentsub_20);
            txtRebatAbove.setVisibility(View.GONE);
            nb_stripe_currentsub_paynow.setVisibility(View.GONE);
        }

        if (mainDevice.nbNextSubscription == null) {
            rlNext.setVisibility(View.GONE);
            txtRebatAbove.setVisibility(View.GONE);
        } else {
            rlNext.setVisibility(View.VISIBLE);
            // With an active status and a next subscription, the rebate line becomes INVISIBLE,
            // keeping its space, rather than GONE. Other statuses have already hidden it above.
            if ("active".equalsIgnoreCase(status)) {
                txtRebatAbove.setVisibility(View.INVISIBLE);
            }
            LogUtils.i(TAG, "refreshStripeUI: " + mainDevice.nbNextSubscription.toString());
            // Unlike the current panel, this compares the raw plan code, not the localized label.
            // Any other value, including null, gets the annual texts.
            if ("Monthly Plan".equals(mainDevice.nbNextSubscription.planCd)) {
                String format2 = getResources().getString(R.string.stripe_currentsub_13).replace("%s", getResources().getString(R.string.stripe_currentsub_15));
                txtNextMsg60.setText(format2);
                txtNextTitle.setText(R.string.stripe_currentsub_6);
                txtNextPrice.setText(R.string.stripe_currentsub_7);
            } else {
                String format2 = getResources().getString(R.string.stripe_currentsub_13).replace("%s", getResources().getString(R.string.stripe_currentsub_14));
                txtNextMsg60.setText(format2);
                txtNextTitle.setText(R.string.stripe_currentsub_2);
                txtNextPrice.setText(R.string.stripe_currentsub_3);
            }
            // The next-plan message uses the next subscription's own start date, not endTimeStamp.
            String format = getResources().getString(R.string.stripe_currentsub_12).replace("%s", TimeUtil.dateToMonthDayYear(mainDevice.nbNextSubscription.startDate));
            txtNextMsg.setText(format);
            // The price text is set in both branches above but then hidden, while keeping its
            // layout space.
            txtNextPrice.setVisibility(View.INVISIBLE);
        }
    }

    private void initData() {
        deviceModelDao = new DeviceModelDao(this);
        // The IMEI extra is the lookup key; the panels shown depend entirely on the subscription
        // fields of the returned row.
        mainDevice = deviceModelDao.queryByImei(imei);
        refreshStripeUI();

    }

    private void initView() {
        rlCurrent = findViewById(R.id.nb_stripe_success_layout_1);
        txtCurrentTitle = findViewById(R.id.nb_stripe_success_1);
        txtCurrentPrice = findViewById(R.id.nb_stripe_sucess_5);
        txtCurrentMsg = findViewById(R.id.nb_stripe_success_6);
        txtCurrentMsg60 = findViewById(R.id.nb_stripe_success_60);

        rlNext = findViewById(R.id.nb_stripe_success_layout_2);
        txtNextTitle = findViewById(R.id.nb_stripe_success_21);
        txtNextPrice = findViewById(R.id.nb_stripe_success_22);
        txtNextMsg = findViewById(R.id.nb_stripe_success_23);
        txtNextMsg60 = findViewById(R.id.nb_stripe_success_24);

        nb_stripe_currentsub_paynow = findViewById(R.id.nb_stripe_currentsub_paynow);
        txtRebatAbove = findViewById(R.id.txt_msg2);
        txtStatus = findViewById(R.id.nb_stripe_success_1_status);

        TextView txtRebat4 = findViewById(R.id.nb_stripe_rebate_4);
        stretch_success_change_crad_tx = findViewById(R.id.stretch_success_change_crad_tx);
        // Both rebate texts get the same clickable contact phrase through getClickableSpan.
        txtRebat4.setText(getClickableSpan(R.string.stripe_subrebate_8));
        // Without LinkMovementMethod, the ClickableSpan inside the text would not receive taps.
        txtRebat4.setMovementMethod(LinkMovementMethod.getInstance());

        TextView txtRebat6 = findViewById(R.id.nb_stripe_rebate_6);
        txtRebat6.setText(getClickableSpan(R.string.stripe_subrebate_10));
        txtRebat6.setMovementMethod(LinkMovementMethod.getInstance());

        TextView backproxTxt = findViewById(R.id.nb_stripe_success_7);

        ImageButton btnStripeNotCard = findViewById(R.id.nb_stripe_success_backprox_button);
        ImageView imgStripeNotCard = findViewById(R.id.nb_stripe_success_backprox_button_bg);
        btnStripeNotCard.setOnClickListener(this);
        imgStripeNotCard.setOnClickListener(this);
        buttonStripeCard = findViewById(R.id.nb_stripe_success_card);
        buttonStripeCard.setOnClickListener(this);
        imgStripeCard = findViewById(R.id.nb_stripe_success_card_bg);
        stretch_success_change_crad_tx.setOnClickListener(this);
        imgStripeCard.setOnClickListener(this);
        nb_stripe_currentsub_paynow.setOnClickListener(this);
        // The text, the image button and its background image all lead to the same back action in
        // onClick.
        backproxTxt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; the three back controls share one case by falling through.
        switch (view.getId()) {
            case R.id.nb_stripe_success_7:
            case R.id.nb_stripe_success_backprox_button_bg:
            case R.id.nb_stripe_success_backprox_button:
                // Only a freshly bound device goes to the rename screen. The mac and imei come
                // from the loaded device row rather than the extras, and this screen finishes
                // either way.
                if (deviceBind) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, NBRenameActivity.class);
                    intent.putExtra("mac", mainDevice.mac);
                    intent.putExtra("imei", mainDevice.imei);
                    intent.putExtra("nbTracker", true);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.stretch_success_change_crad_tx:
                if (TextUtils.isEmpty(defaultCardID)) {
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ShippingInformation getDefaultShippingInfo() {
        ShippingInformation shippingInformation = new ShippingInformation();
        return shippingInformation;
    }

    /**
     * Each screen's static _instance is checked for null first, so screens that were never opened
     * or were already cleared are skipped.
     */
    private final void finishOtherActivity() {
        if (NewDeviceStripeChoosePlanActivity._instance != null) {
            NewDeviceStripeChoosePlanActivity._instance.finish();
        }
        if (NewDeviceStripeCurrentPlanActivity._instance != null) {
            NewDeviceStripeCurrentPlanActivity._instance.finish();
        }
        if (NBReadyScanActivity._instance != null) {
            NBReadyScanActivity._instance.finish();
        }
        if (NetSelectProductActivity._instance != null) {
            NetSelectProductActivity._instance.finish();
        }
        if (DeviceStripeGitLabActivity._instance != null) {
            DeviceStripeGitLabActivity._instance.finish();
        }
        if (DeviceStripeMigratePlanActivity._instance != null) {
            DeviceStripeMigratePlanActivity._instance.finish();
        }
        if (NewNBReadyScanActivity._instance != null) {
            NewNBReadyScanActivity._instance.finish();
        }
        if (NewNetSelectProductActivity._instance != null) {
            NewNetSelectProductActivity._instance.finish();
        }
    }

    /**
     * Marks the first occurrence of the stripe_subrebate_11 phrase inside the given string with an
     * underline, a click handler and a white color over the same range. The phrase must occur in
     * the text, since otherwise start is -1 and setSpan rejects the range.
     */
    private SpannableString getClickableSpan(int text) {
        String mText = getResources().getString(text);
        SpannableString spanableInfo = new SpannableString(mText);
        String contact = getResources().getString(R.string.stripe_subrebate_11);
        int start = mText.indexOf(contact);
        int end = start + contact.length();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spanableInfo.setSpan(underlineSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // ACTION_SENDTO with a mailto URI limits the choice to mail apps. The subject is
                // the help string followed by the value from DateUtil.readEmailID in angle
                // brackets.
                final Intent data = new Intent(Intent.ACTION_SENDTO);
                data.setData(Uri.parse("mailto:info@support.example"));
                data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp) + " <" + DateUtil.readEmailID(mContext) + ">");
                // If no app can handle the mail intent, the failure is only logged, and the tap
                // does nothing visible.
                try {
                    startActivity(data);
                } catch (ActivityNotFoundException e) {
                    LogUtils.i(TAG, "getClickableSpan: no mail app found");
                }
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.prox_white)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

}
