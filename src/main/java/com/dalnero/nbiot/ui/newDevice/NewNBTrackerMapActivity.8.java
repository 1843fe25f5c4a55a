package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfGooglePlayDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.model.MyItem;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.skyfishjy.library.RippleBackground;
import java.util.List;

public class NewNBTrackerMapActivity extends BaseFragmentActivity  implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {

    private Context mContext;
    private SelfNoTitleSingleButtonDialog liveDialog;
    private ProgressBar mTrackLoadingBar;
    private ImageView mTrackStartImg;
    private ImageView mTrackLoadingImg;
    private RippleBackground mTrackLoadingRipple;
    private RippleBackground mTrackStopRipple;
    private ImageView mTrackStopImg;
    private RippleBackground mTrackEnteringRipple;
    private ImageView mTrackEnteringImg;
    private DeviceModel mainDevice;
    private BleProfileService mService;
    private String mac;
    private String imei;
    private DeviceModel.LocationBean oldLastLocation;
    Circle circle;
    private MyItem mSOSMyItem;

    private List<DeviceModel.SafePlaceBean> oldList;
    private FrameLayout flLiveMode;
    private ImageView ivLiveMode;
    private GoogleMap googleMap;
    private RotateAnimation rotateAnimation;
    private boolean isRotateRunning = false;
    private boolean isLivingState = false;
    private boolean isLivedState = false;
    private AlphaAnimation alphaAnimation;
    private SelfGooglePlayDialog googlePlayDialog;
    private TextView mCubeSafeState;
    private MyHandler mHandler;
    private NBDeviceBean.TRACEICON traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;

    private void overlayAlertLocationAddItem() {
        // All four fields must be present, because parseDouble below throws on null and the
        // timestamp is part of the key.
        if (mainDevice.alertLocation != null && mainDevice.alertLocation.latitude != null && mainDevice.alertLocation.longitude != null && mainDevice.alertLocation.updateTime != null) {
            // The key joins imei and alert timestamp, so each alert of each device is tracked
            // separately; a new updateTime for the same device yields a new key and is shown
            // again.
            String dataTime = mainDevice.imei + mainDevice.alertLocation.updateTime;
            // skip alerts that were already handled
            if (SharedPreferencesHelper.getInstance().getBoolean(dataTime)) {
                return;
            }

            double wslat = Double.parseDouble(mainDevice.alertLocation.latitude);
            double wslng = Double.parseDouble(mainDevice.alertLocation.longitude);
            // convert WGS-84 coordinates to GCJ-02 for the map
            double lat = BDToGPS.wgs2GCJ(wslat, wslng)[0];
            double lng = BDToGPS.wgs2GCJ(wslat, wslng)[1];
            MyItem offsetItem = new MyItem(lat, lng, "");
            String title ="AlertLocation: "+mainDevice.alertLocation.msg+ ";ID:" + dataTime;
            offsetItem.setTitle(title);
            offsetItem.setSafePlace(false);
            offsetItem.setAlerterPlace(true);
            // Kept so the SOS marker can be reached after it is drawn.
            mSOSMyItem = offsetItem;
            String add = DateUtil.UTC2LocalTimeHHMinDay(mainDevice.alertLocation.updateTime);
            offsetItem.setSnippet(add);

            showAlertMapMark(offsetItem, lat, lng);
        }
    }

    private void overlaySafePlaceAddItem() {
        List<DeviceModel.SafePlaceBean> safePlaces = mainDevice.getSafePlaces();
        // The list is stored even when null or empty, so oldList always reflects the last list
        // read from the device.
        oldList = safePlaces;
        if (safePlaces != null && safePlaces.size() > 0) {

            for (DeviceModel.SafePlaceBean bean : oldList) {
                // Each safe place must carry parseable lat and lng strings; a null or malformed
                // value throws and stops the rest of the loop.
                double wslat = Double.parseDouble(bean.lat);
                double wslng = Double.parseDouble(bean.lng);
                double lat = BDToGPS.wgs2GCJ(wslat, wslng)[0];
                double lng = BDToGPS.wgs2GCJ(wslat, wslng)[1];


                // With the flag off, no safe place marker is drawn, though coordinates are still
                // converted for each entry.
                if (mainDevice.enableSafePlaceFlag) {
                    MyItem offsetItem = new MyItem(lat, lng, "");
                    String title = getString(R.string.safeplace_state_1) + bean.wifi_name;
                    offsetItem.setTitle(title);
                    offsetItem.setSafePlace(true);
                    offsetItem.setAlerterPlace(false);
                    offsetItem.setSnippet(bean.address);
                    showSafePlaceMapMark(offsetItem, lat, lng);
                }
            }
        }
    }

    private void showLiveStateIcon() {
        LogUtils.i("NewNBTrackerMapActivity", " ");
        if (mService != null && mainDevice != null && mainDevice.firmware != null) {
            int deviceVersion = 0;
            try {
                // Strips every "v" and every dot, so "v1.4.5" becomes 145 and "v1.5" becomes 15;
                // versions with different digit counts compare as plain integers, not by segment.
                deviceVersion = Integer.parseInt(mainDevice.firmware.replace("v", "")
                        .replace(".", ""));
            }catch (NumberFormatException e) {

            }

            LogUtils.i("deviceVersion", deviceVersion + "");

            // live mode is only offered on firmware below 146
            if (deviceVersion >= 146 || deviceVersion == 0) {
                flLiveMode.setVisibility(View.INVISIBLE);
                return;
            }

            // The service's cached live state for this mac drives the icon whenever the server
            // reports liveStatus 0 or the device is currently connected; otherwise the server's
            // liveStatus wins.
            int state = mService.getNBDeviceLiveState(mac);
            boolean isConnecting = mService.getNBConnectState(mac);
            LogUtils.i("liveStatus", state + "");
            // Both branches map 0 to idle, 1 to request sent, 2 to going live and 3 to live. The
            // isRotateRunning, isLivingState and isLivedState flags keep a repeated call from
            // restarting an animation already shown for the same state.
            if (mainDevice.liveStatus == 0 || isConnecting) {
                LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click");
                if (state == 0) {
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click last dismiss");
                    isRotateRunning = false;
                    isLivedState = false;
                    isLivingState = false;
                    flLiveMode.setClickable(true);
                    flLiveMode.clearAnimation();

                    flLiveMode.setVisibility(View.INVISIBLE);
                } else if (state == 1) {
                    isLivedState = false;
                    isLivingState = false;
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click last isRotateRunning");
                    if (!isRotateRunning) {
                        isRotateRunning = true;
                        flLiveMode.setClickable(false);
                        if (getDarkMode() || getSatellite()) {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                        } else {
                            ivLiveMode.setImageResource(R.drawable.actionsheet_single_pressed);
                        }


                        flLiveMode.setVisibility(View.VISIBLE);
                        flLiveMode.startAnimation(rotateAnimation);
                    }
                } else if (state == 2) {
                    isLivedState = false;
                    isRotateRunning = false;
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click last isLivingState");
                    if (!isLivingState) {
                        isLivingState = true;
                        flLiveMode.setClickable(false);
                        if (getDarkMode() || getSatellite()) {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                        } else {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                        }
                        flLiveMode.setVisibility(View.VISIBLE);

                        flLiveMode.startAnimation(rotateAnimation);
                    }
                } else if (state == 3) {
                    isLivingState = false;
                    isRotateRunning = false;
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click last isLivedState");
                    if (!isLivedState) {
                        isLivedState = true;
                        // In live state 3 the button stays clickable here but not in the
                        // server-driven branch below; the alpha animation replaces the rotation.
                        flLiveMode.setClickable(true);
                        flLiveMode.clearAnimation();
                        flLiveMode.setAnimation(alphaAnimation);
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_on);
                        flLiveMode.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                if (mainDevice.liveStatus == 1) {
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd can click");

                    isLivedState = false;
                    isLivingState = false;
                    if (state == 0) {
                        isRotateRunning = false;
                        flLiveMode.setClickable(true);
                        if (getDarkMode() || getSatellite()) {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                        } else {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                        }

                        flLiveMode.setVisibility(View.VISIBLE);
                        flLiveMode.clearAnimation();
                    } else if (!isRotateRunning) {
                        isRotateRunning = true;
                        flLiveMode.setClickable(false);
                        if (getDarkMode() || getSatellite()) {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                        } else {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                        }


                        flLiveMode.setVisibility(View.VISIBLE);
                        flLiveMode.startAnimation(rotateAnimation);
                    }

                } else if (mainDevice.liveStatus == 2) {

                    isLivedState = false;
                    isRotateRunning = false;

                    if (!isLivingState) {

                        isLivingState = true;
                        flLiveMode.setClickable(false);
                        // Copies the server state into the service so that later calls which read
                        // the cached state show the same icon.
                        mService.setNBDeviceLiveState(mac, 2);
                        if (getDarkMode() || getSatellite()) {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                        } else {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                        }

                        flLiveMode.setVisibility(View.VISIBLE);
                        flLiveMode.startAnimation(rotateAnimation);
                    }

                } else if (mainDevice.liveStatus == 3) {
                    isLivingState = false;
                    isRotateRunning = false;

                    if (!isLivedState) {
                        isLivedState = true;
                        // Same sync as above, for the live state.
                        mService.setNBDeviceLiveState(mac, 3);

                        flLiveMode.setClickable(false);
                        flLiveMode.clearAnimation();
                        flLiveMode.setAnimation(alphaAnimation);
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_on);

                        flLiveMode.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void showMapCircle(LatLng latLng, int radius) {
        // When the accuracy setting is off, no circle is added at all.
        boolean showCircleFlag = SharedPreferencesHelper.getInstance().getAccuracyFlag();
        if (!showCircleFlag) {
            return;
        }
        if (getDarkMode() || getSatellite()) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .strokeWidth(8)
                    .strokeColor(android.R.color.transparent)
                    .fillColor(Color.parseColor("#19FFFFFF"));

            // Circles added here are not kept, so each call adds one more circle that stays on the
            // map.
            googleMap.addCircle(circleOptions);

        } else {
            CircleOptions circleOptions = new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .strokeWidth(8)
                    .strokeColor(android.R.color.transparent)
                    .fillColor(Color.parseColor("#19000000"));

            googleMap.addCircle(circleOptions);
        }


    }

    private void showLastLocationMapCircle(LatLng latLng, int radius) {
        // Only one last-location circle exists at a time; the previous one is removed before the
        // new one is added.
        if (circle != null) {
            circle.remove();
            circle = null;
        }
        if (getDarkMode() || getSatellite()) {
            circle = googleMap.addCircle(
                    new CircleOptions()
                            .center(latLng)
                            .radius(radius)
                            .strokeWidth(4)
                            .strokeColor(getResources().getColor(R.color.white_tran))
                            .fillColor(Color.parseColor("#19FFFFFF")));

        } else {
            circle = googleMap.addCircle(
                    new CircleOptions()
                            .center(latLng)
                            .radius(radius)
                            .strokeWidth(4)
                            .strokeColor(getResources().getColor(R.color.white_tran))
                            .fillColor(Color.parseColor("#19000000")));
        }
    }

    private void showLiveDialog() {
        // Dismisses any earlier dialog first so only one live-mode prompt is open.
        if (liveDialog != null) {
            liveDialog.dismiss();
            liveDialog = null;
        }

        liveDialog = new SelfNoTitleSingleButtonDialog(mContext);

        liveDialog.setMessage(R.string.map_live_msg);

        liveDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                liveDialog.dismiss();
                LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd ready");
                Api.sendLiveModeCmd(mContext, mainDevice.imei, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Only a parsed body with result true moves the icon into the spinning
                        // state and records state 1 in the service; any other reply, or malformed
                        // JSON, leaves the icon unchanged.
                        if (response.isSuccessful()) {
                            SharedDeviceBean sharedDeviceBean;
                            try {
                                sharedDeviceBean = new Gson().fromJson(response.body(), SharedDeviceBean.class);
                                if (sharedDeviceBean != null) {
                                    if (sharedDeviceBean.result) {
                                        isRotateRunning = true;
                                        isLivingState = false;
                                        isLivedState = false;
                                        flLiveMode.startAnimation(rotateAnimation);
                                        LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd ok");
                                        // Recording state 1 lets showLiveStateIcon keep showing
                                        // the spinning icon on later refreshes.
                                        mService.setNBDeviceLiveState(mac, 1);
                                    }
                                }
                            } catch (JsonSyntaxException e) {

                            }

                        }
                    }
                });

            }
        });
        liveDialog.show();
    }


    private void googlePlayRateDialog() {
        // Returns early so a second call while the dialog is open does not stack a second rate
        // prompt.
        if (googlePlayDialog != null && googlePlayDialog.isShowing()) {
            return;
        }
        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_rate_msg);
        googlePlayDialog.setNoOnclickListener(R.string.answer_no_rate, new SelfGooglePlayDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                googlePlayDialog.dismiss();
                // The 500 ms delay posts the follow-up message after the dialog has been
                // dismissed.
                mHandler.sendEmptyMessageDelayed(1003, 500);
            }
        });
        googlePlayDialog.setYesOnclickListener(R.string.answer_yes_rate, new SelfGooglePlayDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(1005, 500);
            }
        });
        googlePlayDialog.show();
        // Stored each time the rate dialog is shown, together with the record written by
        // saveDisplayPlayRate.
        SharedPrefsStrListUtil.saveTargetRingtoneCnt(mContext, "ringtonecnt", 100);
        saveDisplayPlayRate();
    }

    private void helpMeDialog() {
        // Unlike the rate dialog, an open dialog here is replaced rather than kept.
        if (googlePlayDialog != null && googlePlayDialog.isShowing()) {
            googlePlayDialog.dismiss();
            googlePlayDialog = null;
        }
        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_help_me);
        googlePlayDialog.setNoOnclickListener(R.string.googleplay_not_now, new SelfGooglePlayDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                googlePlayDialog.dismiss();
            }
        });
        googlePlayDialog.setYesOnclickListener(R.string.googleplay_contact, new SelfGooglePlayDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(1004, 500);
            }
        });
        googlePlayDialog.show();


    }

    private void sendHelpEmail() {
        // In guest mode the subject carries no account email; otherwise the stored email ID is
        // appended in angle brackets.
        if (DateUtil.readGuestMode(mContext)) {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:support@company.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
            startActivity(data);
        } else {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:support@company.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp) + " <" + DateUtil.readEmailID(mContext) + ">");
            startActivity(data);
        }
    }

    private void showSafeState() {
        // Without the service the connection state is unknown, so the label is left as it was.
        if (mService == null) {
            return;
        }
        if (mainDevice != null) {
            // The safe-place label shows only while the device is not connected; being in a safe
            // place takes precedence over the cell-location label.
            if (mainDevice.isInSafePlace) {
                if (!mService.getNBConnectState(mainDevice.mac)) {
                    mCubeSafeState.setVisibility(View.VISIBLE);
                    mCubeSafeState.setText(R.string.safeplace_state);
                } else {
                    mCubeSafeState.setVisibility(View.INVISIBLE);
                }
            } else if (oldLastLocation != null && "CELL".equalsIgnoreCase(oldLastLocation.source)) {
                mCubeSafeState.setVisibility(View.VISIBLE);
                mCubeSafeState.setText(R.string.cell_loacation_1);
            } else {
                mCubeSafeState.setVisibility(View.INVISIBLE);
            }
        }
    }


    private String showSafePlaceString() {
        String safePlaceString = getString(R.string.last_seen_at_nb);
        // The safe-place wording replaces the default only when the device reports being in a safe
        // place.
        if (mainDevice.isInSafePlace) {
            safePlaceString = getResources().getString(R.string.last_seen_at_nb_safeplace);
        }
        return safePlaceString;
    }


    private void showTrackerLoadingStatIcon() {
        // The guard uses the icon state stored last, so repeated calls do not restart the ripple
        // animations.
        if (traceIconBack == NBDeviceBean.TRACEICON.ICON_ENTERING) return;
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
        // This stores ICON_ENTERING although the method shows the loading icon;
        // showTrackerExitStatIcon shows the same views but stores ICON_EXITING, so each guards
        // only against itself.
        traceIconBack = NBDeviceBean.TRACEICON.ICON_ENTERING;
    }

    private void showTrackerExitStatIcon() {
        // Repeated exit calls return here; a call after the loading method runs again because the
        // stored state differs.
        if (traceIconBack == NBDeviceBean.TRACEICON.ICON_EXITING) return;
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
        traceIconBack = NBDeviceBean.TRACEICON.ICON_EXITING;
    }
}
