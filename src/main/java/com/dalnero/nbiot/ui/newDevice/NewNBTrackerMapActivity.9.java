package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfLiveTraceDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.utils.StringsubstrUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.skyfishjy.library.RippleBackground;

/**
 * Map screen for an NB tracker. It draws the live-trace state icons and sends the trace commands
 * through BleProfileService.
 */
public class NewNBTrackerMapActivity extends BaseFragmentActivity implements
        LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener {

    private Context mContext;
    private ImageView mTrackStartImg, mTrackStopImg, mTrackEnteringImg;
    /**
     * Last trace state actually drawn, compared with traceicon to skip redundant redraws.
     */
    private NBDeviceBean.TRACEICON traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;
    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;
    private ProgressBar mTrackLoadingBar;
    private ImageView mTrackLoadingImg;
    private RippleBackground mTrackLoadingRipple, mTrackStopRipple, mTrackEnteringRipple;
    private SelfNoTitleDoubleButtonDialog liveTrackerDialog;
    private SelfLiveTraceDialog liveTrackerDialogNew;
    private String mac;
    private String imei;
    private DeviceModel mainDevice;
    private BleProfileService mService;
    private DeviceModel.LocationBean traceLocationOld;
    private DeviceModel.LocationBean traceLocationNew;

    //show the loading state of the track icon
    private void showTrackerDBG() {
        mTrackLoadingRipple.startRippleAnimation();
        mTrackStartImg.setVisibility(View.GONE);
        mTrackLoadingImg.setVisibility(View.VISIBLE);
        mTrackLoadingBar.setVisibility(View.VISIBLE);
        mTrackLoadingRipple.setVisibility(View.VISIBLE);

        mTrackStopRipple.stopRippleAnimation();
        mTrackStopImg.setVisibility(View.GONE);
        mTrackStopRipple.setVisibility(View.GONE);

        mTrackEnteringRipple.stopRippleAnimation();
        mTrackEnteringImg.setVisibility(View.GONE);
        mTrackEnteringRipple.setVisibility(View.GONE);
    }

    private void showTrackerStateIcon() {
        // Returns before anything is drawn when the service, device or firmware is not yet known,
        // leaving the icons as they were.
        if (mService == null || mainDevice == null || mainDevice.firmware == null) {
            return;
        }
        int isUpFirmwareInt = 0;
        try {
            // Strips "v" and the dots and reads the rest as one number, so "v1.46" gives 146. A
            // string that does not parse leaves 0, which counts as old firmware below.
            isUpFirmwareInt = Integer.parseInt(mainDevice.firmware.replace("v", "").replace(".", ""));
        } catch (NumberFormatException e) {
        }
        LogUtils.i("showTrackerStateIcontraceicon", "deviceVersion:" + isUpFirmwareInt);
        // Firmware below 146 whose hardware is not accepted by isVersoion has no trace icon, so
        // every tracking icon is hidden. Resetting traceIconBack makes the next supported state
        // redraw in full.
        if (isUpFirmwareInt < 146 && !StringsubstrUtil.isVersoion(mainDevice.hardware)) {
            mTrackLoadingRipple.stopRippleAnimation();
            mTrackStopRipple.stopRippleAnimation();
            mTrackLoadingRipple.setVisibility(View.GONE);
            mTrackStopRipple.setVisibility(View.GONE);

            mTrackEnteringRipple.stopRippleAnimation();
            mTrackEnteringImg.setVisibility(View.GONE);
            mTrackEnteringRipple.setVisibility(View.GONE);
            traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;
            return;
        }
        traceicon = mService.getNBTraceIcon(mainDevice.mac);
        LogUtils.i("showTrackerStateIcontraceicon", traceicon + "");
        // No trace state reported, so every tracking icon is hidden.
        if (traceicon == NBDeviceBean.TRACEICON.ICON_NULL) {
            mTrackStartImg.setVisibility(View.GONE);
            mTrackLoadingRipple.setVisibility(View.GONE);
            mTrackLoadingRipple.stopRippleAnimation();
            mTrackStopRipple.stopRippleAnimation();
            mTrackStopRipple.setVisibility(View.GONE);

            mTrackEnteringRipple.stopRippleAnimation();
            mTrackEnteringImg.setVisibility(View.GONE);
            mTrackEnteringRipple.setVisibility(View.GONE);
            // Resetting to ICON_NULL makes any later state count as a change and redraw all its
            // views.
            traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_IDLE) {//stop
            // Each branch redraws only when the state differs from the last drawn one, so calling
            // this repeatedly does not restart the ripple animation. traceIconBack is updated
            // either way.
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.stopRippleAnimation();
                mTrackStopRipple.stopRippleAnimation();
                mTrackStartImg.setVisibility(View.VISIBLE);
                mTrackLoadingImg.setVisibility(View.GONE);
                mTrackLoadingBar.setVisibility(View.GONE);
                mTrackLoadingRipple.setVisibility(View.VISIBLE);
                mTrackStopRipple.stopRippleAnimation();
                mTrackStopImg.setVisibility(View.GONE);
                mTrackStopRipple.setVisibility(View.GONE);

                mTrackEnteringRipple.stopRippleAnimation();
                mTrackEnteringImg.setVisibility(View.GONE);
                mTrackEnteringRipple.setVisibility(View.GONE);
            }
            traceIconBack = traceicon;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING) {//entering track
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.startRippleAnimation();
                mTrackStartImg.setVisibility(View.GONE);
                mTrackLoadingImg.setVisibility(View.VISIBLE);
                mTrackLoadingBar.setVisibility(View.VISIBLE);
                mTrackLoadingRipple.setVisibility(View.VISIBLE);
                mTrackStopRipple.stopRippleAnimation();
                mTrackStopImg.setVisibility(View.GONE);
                mTrackStopRipple.setVisibility(View.GONE);

                mTrackEnteringRipple.stopRippleAnimation();
                mTrackEnteringImg.setVisibility(View.GONE);
                mTrackEnteringRipple.setVisibility(View.GONE);
            }
            traceIconBack = traceicon;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERINGED) {//in track
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.stopRippleAnimation();
                mTrackStopRipple.stopRippleAnimation();
                mTrackStartImg.setVisibility(View.GONE);
                mTrackLoadingImg.setVisibility(View.GONE);
                mTrackLoadingBar.setVisibility(View.GONE);
                mTrackLoadingRipple.setVisibility(View.GONE);
                mTrackStopImg.setVisibility(View.GONE);
                mTrackStopRipple.setVisibility(View.GONE);

                mTrackEnteringRipple.startRippleAnimation();
                mTrackEnteringImg.setVisibility(View.VISIBLE);
                mTrackEnteringRipple.setVisibility(View.VISIBLE);
            }
            traceIconBack = traceicon;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {//exiting track
            // Exiting reuses the loading look of the entering state.
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.startRippleAnimation();
                mTrackStartImg.setVisibility(View.GONE);
                mTrackLoadingImg.setVisibility(View.VISIBLE);
                mTrackLoadingBar.setVisibility(View.VISIBLE);
                mTrackLoadingRipple.setVisibility(View.VISIBLE);
                mTrackStopRipple.stopRippleAnimation();
                mTrackStopImg.setVisibility(View.GONE);
                mTrackStopRipple.setVisibility(View.GONE);
            }
            traceIconBack = traceicon;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {//track
            LogUtils.i("NewNBTrackerMapActivity", "traceIconBack" + traceIconBack + "traceicon" + traceicon);
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.stopRippleAnimation();
                mTrackStopRipple.stopRippleAnimation();
                mTrackStartImg.setVisibility(View.GONE);
                mTrackLoadingImg.setVisibility(View.GONE);
                mTrackLoadingBar.setVisibility(View.GONE);
                mTrackLoadingRipple.setVisibility(View.GONE);

                mTrackStopRipple.startRippleAnimation();
                mTrackStopImg.setVisibility(View.VISIBLE);
                mTrackStopRipple.setVisibility(View.VISIBLE);

                mTrackEnteringRipple.stopRippleAnimation();
                mTrackEnteringImg.setVisibility(View.GONE);
                mTrackEnteringRipple.setVisibility(View.GONE);

            }
            traceIconBack = traceicon;
        }

    }

    private void showLiveTrackerDialog() {
        // Any dialog still open is dismissed before a new one is built, so only one prompt is on
        // screen and its listeners refer to the current instance.
        if (liveTrackerDialog != null) {
            liveTrackerDialog.dismiss();
            liveTrackerDialog = null;
        }
        liveTrackerDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        liveTrackerDialog.setMessage(R.string.track_dialog);
        liveTrackerDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {

                showTrackerLoadingStatIcon();
                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 0);
                liveTrackerDialog.dismiss();
                // The loading icon is shown before the command is sent, and the trace restarts
                // from the last known location, as in the timed options of
                // showLiveTrackerDialogNew.
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });
        liveTrackerDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                liveTrackerDialog.dismiss();
            }
        });

        liveTrackerDialog.show();
    }

    private void showLiveTrackerDialogNew() {
        // Same rule as showLiveTrackerDialog, so only one interval dialog is open at a time.
        if (liveTrackerDialogNew != null) {
            liveTrackerDialogNew.dismiss();
            liveTrackerDialogNew = null;
        }
        liveTrackerDialogNew = new SelfLiveTraceDialog(mContext);
        liveTrackerDialogNew.setOnRingtone1OnclickListener(new SelfLiveTraceDialog.onLiveTrace10OnClickListener() {
            @Override
            public void onLiveTraceClick() {
                // The dialog is dismissed first, so it is gone even if the command path below
                // throws.
                liveTrackerDialogNew.dismiss();
                LogUtils.i("onLiveTraceClick", "onLiveTraceClick");
                showTrackerLoadingStatIcon();
                // With empty hardware, no command is sent, but the icon still shows loading and
                // the overlay is still reset below.
                if (!TextUtils.isEmpty(mainDevice.hardware)) {
                    if (mainDevice.hardware.equals("CUBE_GPS_V2") || mainDevice.hardware.equals("CUBE_GPS_PRO") || mainDevice.hardware.equals("CUBE_GPS_PRO_2")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W") || mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                        // These hardware names always take the V2 command, whatever their
                        // firmware.
                        mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                    } else {
                        String upfirmware = mainDevice.firmware;
                        String upmewFirmware = upfirmware.replace("v", "").replace(".", "");
                        // Here the firmware string is read with no catch, so a value that is not
                        // all digits after stripping "v" and the dots throws
                        // NumberFormatException. This branch is reached only for hardware outside
                        // the list above.
                        int isUpFirmwareInt = Integer.parseInt(upmewFirmware);
                        LogUtils.i("111111111111", isUpFirmwareInt + "");

                        // The dot count tells the two-part form from the three-part form, and each
                        // is compared against its own threshold. With any other count, no trace
                        // command is sent.
                        int countStr = Constant.countStrTest(upfirmware, ".");
                        int isKYFirmwareInt = Integer.parseInt("1.81".replace("v", "").replace(".", ""));
                        // firmware 1.85 and newer takes the V2 trace command
                        if (countStr == 1) {
                            // For example, "v1.90" has one dot and gives 190, which is 185 or
                            // more, so the V2 command is sent. "1.80" gives 180 and gets the older
                            // command.
                            if (isUpFirmwareInt >= 185) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                            }
                        }
                        if (countStr == 2) {
                            if (isUpFirmwareInt >= 185000) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                            }
                        }
                    }
                }
                // Clearing the old point and starting from the device's last location makes the
                // new trace begin at its current position, not at a previous session's end.
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });
        liveTrackerDialogNew.setOnRingtone2OnclickListener(new SelfLiveTraceDialog.onLiveTrace30OnClickListener() {
            @Override
            public void onLiveTraceClick() {
                liveTrackerDialogNew.dismiss();
                showTrackerLoadingStatIcon();
                if (!TextUtils.isEmpty(mainDevice.hardware)) {
                    if (mainDevice.hardware.equals("CUBE_GPS_V2") || mainDevice.hardware.equals("CUBE_GPS_PRO") || mainDevice.hardware.equals("CUBE_GPS_PRO_2")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W") || mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                        mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 30);
                    } else {
                        String upfirmware = mainDevice.firmware;
                        String upmewFirmware = upfirmware.replace("v", "").replace(".", "");
                        int isUpFirmwareInt = Integer.parseInt(upmewFirmware);
                        LogUtils.i("111111111111", isUpFirmwareInt + "");
                        int countStr = Constant.countStrTest(upfirmware, ".");
                        int isKYFirmwareInt = Integer.parseInt("1.81".replace("v", "").replace(".", ""));
                        // firmware 1.85 and newer in x.yz form takes the V2 trace command
                        if (countStr == 1) {
                            if (isUpFirmwareInt >= 185) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 30);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 30);
                            }
                        }
                        if (countStr == 2) {
                            mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 30);
                        }
                    }
                }
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });
        liveTrackerDialogNew.setOnRingtone3OnclickListener(new SelfLiveTraceDialog.onLiveTrace60OnClickListener() {
            @Override
            public void onLiveTraceClick() {
                liveTrackerDialogNew.dismiss();
                showTrackerLoadingStatIcon();
                // In this handler the overlay reset sits inside the hardware check, so with empty
                // hardware the old trace lines are kept.
                if (!TextUtils.isEmpty(mainDevice.hardware)) {
                    if (mainDevice.hardware.equals("CUBE_GPS_V2") || mainDevice.hardware.equals("CUBE_GPS_PRO") || mainDevice.hardware.equals("CUBE_GPS_PRO_2")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W") || mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                        mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 60);
                    } else {
                        String upfirmware = mainDevice.firmware;
                        String upmewFirmware = upfirmware.replace("v", "").replace(".", "");
                        int isUpFirmwareInt = Integer.parseInt(upmewFirmware);
                        LogUtils.i("111111111111", isUpFirmwareInt + "");

                        int countStr = Constant.countStrTest(upfirmware, ".");
                        int isKYFirmwareInt = Integer.parseInt("1.81".replace("v", "").replace(".", ""));
                        // firmware 1.85 and newer in x.yz form takes the V2 trace command
                        if (countStr == 1) {
                            if (isUpFirmwareInt >= 185) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 60);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 60);
                            }
                        }
                        if (countStr == 2) {
                            mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 60);
                        }
                    }
                    traceLocationOld = null;
                    traceLocationNew = mainDevice.lastLocation;
                    overlayAddItem();
                }
            }
        });
        liveTrackerDialogNew.setNoOnclickListener(new SelfLiveTraceDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                liveTrackerDialogNew.dismiss();
            }
        });
        liveTrackerDialogNew.show();
    }

    private void openVibrator() {
        // Waits 10 ms, then vibrates for 100 ms. The -1 below means the pattern plays once and
        // does not repeat.
        long[] pattern = {10, 100}; // OFF/ON/OFF/ON...
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }
}
