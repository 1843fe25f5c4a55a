package com.dalnero.nbiot.ui.newDevice;

import com.dalnero.nbiot.ui.device.DeviceStripePlanSuccessActivity;

/**
 * Success screen after a plan is bought, changed or moved. Its callers (choose plan, payment,
 * checkout page, migrate, ready scan) pass exactly the extras the older
 * DeviceStripePlanSuccessActivity reads (mac, imei, defaultCardID, newPlanCd, endTimeStamp,
 * deviceBind, display_rebate), and that screen already closes the new flow's screens and goes on
 * to NBRenameActivity for a newly bound tracker, so this name is that screen.
 */
public class NewDeviceStripePlanSuccessActivity extends DeviceStripePlanSuccessActivity {
}
