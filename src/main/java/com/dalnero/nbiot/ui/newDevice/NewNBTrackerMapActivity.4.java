package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.adapter.HistoryListAdapter;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.LightTextView;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.skyfishjy.library.RippleBackground;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NewNBTrackerMapActivity extends BaseFragmentActivity implements LocationListener, OnMapReadyCallback
        , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener{



    //location

    private int locationPerson = -1;
    private ImageView locationPersonImg_1;
    private ImageView locationPersonImg_2;

    private ProgressBar mTrackLoadingBar;
    private RippleBackground mTrackLoadingRipple;
    private ImageView mTrackStartImg;
    private ImageView mTrackLoadingImg;
    private RippleBackground mTrackStopRipple;
    private ImageView mTrackStopImg;
    private RippleBackground mTrackEnteringRipple;
    private ImageView mTrackEnteringImg;

    private LinearLayout bottomLayout;

    private BleProfileService mService;
    private DeviceModel mainDevice;
    private String imei;
    private String mac;
    private String loadDate;
    private TextView tvNoData, tvDate;
    private TextView Safeplace_data_tv;
    private ImageView nb_sharing_data;
    private Context mContext;

    private Animation mAnimation;
    private AlphaAnimation alphaAnimation;
    private RotateAnimation rotateAnimation;

    // Map UI components
    private MapView mMapView;
    private TextView mCubeName;
    private TextView mCubeSafeState, mCubeAddress;

    private TextView mCubeTimeStamp;

    private FrameLayout findLayout;
    private TextView findButton;
    private ImageView mBackButton, mSettingsButton;
    private CircleImageView circleImageView;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private ImageView map_nb_locate_2;
    private RelativeLayout rlMapIcon;
    private FrameLayout ivLocate;
    private LinearLayout rl_map_icon_2;
    RelativeLayout map_main_top_rl;
    private LinearLayout rlBottom;
    private LinearLayout llHistroyBottom;
    private TextView txtHistroyBotton;

    private RelativeLayout rlHistoryRoute;
    private RelativeLayout rlProgressbar;
    private LinearLayout rlMapLayout2;

    private SeekBar seekBarHistory;
    private boolean isNoUpdataSeekBar = false;
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();

    private LinearLayout bottomSheet;
    private BottomSheetBehavior<LinearLayout> mBehavior;
    private LinearLayout llBottomBar;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private HistoryListAdapter historyListAdapter;
    private ImageView ivLiveMode;
    private FrameLayout flLiveMode;
    private LinearLayout llNextDay;

    /**
     * Looks up every view and sets up listeners and animations. mainDevice and mContext must
     * already be set, since the device name, firmware and dp padding are read from them.
     */
    void initView(){

        mCubeName = (TextView) this.findViewById(R.id.map_nb_cube_name);
        mCubeName.setText(mainDevice.getName());
        mCubeSafeState = (TextView) this.findViewById(R.id.map_nb_cube_safe_state);

        rl_map_icon_2 = (LinearLayout) findViewById(R.id.rl_map_icon_2);
        map_main_top_rl = (RelativeLayout) findViewById(R.id.map_main_top_rl);
        mCubeAddress = (LightTextView) this.findViewById(R.id.map_nb_addrss);
        mCubeTimeStamp = (LightTextView) this.findViewById(R.id.map_nb_lost_timestamp);
        findLayout = (FrameLayout) this.findViewById(R.id.map_nb_find_layout);
        findButton = (TextView) this.findViewById(R.id.map_nb_findbutton);

        circleImageView = this.findViewById(R.id.iv_nb_dev_image);
        gifImageView = findViewById(R.id.gif_nb_iamge_view);
        // The cast expects the GIF view's drawable to be a GifDrawable; it is kept hidden until it
        // is needed.
        gifDrawable = (GifDrawable)gifImageView.getDrawable();
        gifImageView.setVisibility(View.INVISIBLE);

        map_nb_locate_2 = findViewById(R.id.map_nb_locate_2);
        rlMapIcon = findViewById(R.id.rl_map_icon);
        mBackButton = (ImageView) this.findViewById(R.id.map_nb_backbutton);
        mSettingsButton = (ImageView) this.findViewById(R.id.map_nb_settingsbutton);
        ivLocate = this.findViewById(R.id.fl_nb_locate);

        mCubeAddress.setText("");
        mCubeTimeStamp.setText("");

        // Blink effect: fades from fully opaque to transparent in 500 ms and back, repeating
        // without end.
        mAnimation = new AlphaAnimation(1.0f, 0.0f);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        bottomLayout = (LinearLayout)findViewById(R.id.item_nb_new_layout);
        // dp2px keeps the 8 dp top and 16 dp bottom padding the same physical size on every screen
        // density.
        bottomLayout.setPadding(0, dp2px(mContext,8), 0, dp2px(mContext,16));
        showImageBackground();

        rlBottom = (LinearLayout) findViewById(R.id.ll_nb_bottom);
        llHistroyBottom = (LinearLayout) findViewById(R.id.nb_history_layout);
        txtHistroyBotton = (TextView) findViewById(R.id.map_nb_history_button);
        rlMapLayout2 = (LinearLayout) findViewById(R.id.rl_map_icon_2);
        rlHistoryRoute = (RelativeLayout)findViewById(R.id.nb_map_route_layout);
        rlProgressbar = (RelativeLayout)findViewById(R.id.ll_history_progressbar);
        Safeplace_data_tv = (TextView)findViewById(R.id.safeplace_data_tv);
        nb_sharing_data= (ImageView)findViewById(R.id.nb_sharing_data);


        seekBarHistory = findViewById(R.id.history_seekbar);
        seekBarHistory.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                Log.i("NewNBTrackerMapActivity","seekBarHistory progress "+i+" size "+locations.size()+" max "+seekBarHistory.getMax());

                // Every progress change, from the user or from setProgress, moves the history
                // marker, so code that sets the progress also moves the map.
                showMapHistoryMarkProgress(i);
                if(!isNoUpdataSeekBar){
                    isNoUpdataSeekBar = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tvDate = findViewById(R.id.tv_date);

        bottomSheet = findViewById(R.id.bottom_sheet);
        llBottomBar = findViewById(R.id.ll_bottom_bar);
        llNextDay = findViewById(R.id.ll_next_day);
        tvNoData = findViewById(R.id.tv_no_data);

        ClassicsHeader classicsHeader = findViewById(R.id.recycler_header);
        classicsHeader.setEnableLastTime(false);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        llBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBehavior.getState();
            }
        });
        mBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                LogUtils.i("BottomSheetBehavior",newState+"");
                // Expanded and dragging hide the map icon row and the history progress bar so they
                // do not sit over the sheet; collapsed shows the icons again but leaves the
                // progress bar as it was.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    rlMapLayout2.setVisibility(View.VISIBLE);
                    rlProgressbar.setVisibility(View.GONE);
                    rl_map_icon_2.setVisibility(View.GONE);
                }else if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                    rlMapLayout2.setVisibility(View.VISIBLE);
                    rl_map_icon_2.setVisibility(View.VISIBLE);
                }else if (newState == BottomSheetBehavior.STATE_DRAGGING){
                    rlMapLayout2.setVisibility(View.VISIBLE);
                    rlProgressbar.setVisibility(View.GONE);
                    rl_map_icon_2.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);

        mManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mManager);
        // Nested scrolling is off so the list does not fight the bottom sheet and the refresh
        // layout for drag gestures.
        recyclerView.setNestedScrollingEnabled(false);


        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {

                LogUtils.i("NewNBTrackerMapActivity","refreshLayout: onRefresh");

                // Without an IMEI there is nothing to fetch, so the refresh spinner is closed and
                // the list and seek bar are reset to an empty history (max 0, progress 0) so they
                // cannot point at stale entries.
                if (TextUtils.isEmpty(imei)){
                    refreshLayout.finishRefresh(true);
                    locations.clear();
                    historyListAdapter.notifyData(locations);
                    // The seek bar range follows the number of locations, and progress is set to
                    // that same count so the thumb rests on the last point.
                    seekBarHistory.setMax(locations.size());
                    seekBarHistory.setProgress(locations.size());
                    return;
                }

                // With an IMEI the history for loadDate is requested again; loadDate is passed
                // exactly as it is held, whatever its value.
                getDeviceLocationHistory(imei,loadDate,true);
            }
        });


        alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        // One full turn around the view's centre every second, restarting at 0° so the spin runs
        // on without a break.
        rotateAnimation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF
                ,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        flLiveMode = findViewById(R.id.fl_nb_live);
        ivLiveMode = this.findViewById(R.id.map_nb_live_button);


        mTrackLoadingRipple = this.findViewById(R.id.tracker_loading_ripple);
        mTrackStartImg = this.findViewById(R.id.tracker_idle);
        mTrackLoadingImg = this.findViewById(R.id.tracker_loading_img);
        mTrackLoadingBar = this.findViewById(R.id.tracker_loading);
        mTrackStopRipple = this.findViewById(R.id.tracker_stop_ripple);
        mTrackStopImg = this.findViewById(R.id.tracker_stop);
        mTrackEnteringRipple = this.findViewById(R.id.tracker_ready_ripple);
        mTrackEnteringImg = this.findViewById(R.id.tracker_ready);
        mTrackStartImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLiveTrackerDialogNew();
                LogUtils.i("mTrackStartImg","onClick");
            }
        });
        mTrackStopImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTrackerExitStatIcon();
                // With an empty hardware string no stop command is sent, although the exit icon
                // was already shown on the line above.
                if(!TextUtils.isEmpty(mainDevice.hardware)) {
                    // These hardware names always get the V2 trace command, whatever their
                    // firmware; every other model picks the command from its firmware version
                    // below.
                    if (mainDevice.hardware.equals("CUBE_GPS_V2") || mainDevice.hardware.equals("CUBE_GPS_PRO") ||
                            mainDevice.hardware.equals("CUBE_GPS_PRO_2") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W") || mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")) {
                        // The byte 0 and the trailing 0 are the same arguments sent on every stop
                        // path; only the command method differs by model and firmware.
                        mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 0, 0);
                    } else {
                        // The version is turned into a number by removing "v" and every dot, so
                        // "v1.85" becomes 185 and "1.9" becomes 19. The string must contain only
                        // digits after that, or Integer.parseInt throws and the stop command is
                        // never sent.
                        String mCubeBTVer = mainDevice.firmware;
                        mCubeBTVer = mCubeBTVer.replace("v", "");
                        mCubeBTVer = mCubeBTVer.replace(".", "");
                        int mCubeBTVer_int;
                        mCubeBTVer_int = Integer.parseInt(mCubeBTVer);
                        LogUtils.i("111111111111", mCubeBTVer_int + "");

                        int dotNumber = Constant.countStrTest(mainDevice.firmware, ".");

                        String dotBase = "1.81";
                        dotBase = dotBase.replace("v", "");
                        dotBase = dotBase.replace(".", "");

                        Integer.parseInt(dotBase);
                        // Only firmware strings with exactly one dot are compared against 185;
                        // with two dots the older trace command is always sent, and any other dot
                        // count sends nothing at all.
                        if (dotNumber == 1) {
                            // 185 compares against the digits of a one-dot version, so "1.85" and
                            // "v2.10" (210) use the V2 command, while "1.84" (184) falls back to
                            // setNBTraceCommand.
                            if (mCubeBTVer_int >= 185) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 0, 0);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 0, 0);
                            }
                        }

                        if (dotNumber == 2) {
                            mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 0, 0);
                        }


                    }
                }
            }
        });

        initCustomTimePicker();

        // 0 marks the first locate icon as the active one; the field starts at -1 until the views
        // are set up.
        locationPerson = 0;
        locationPersonImg_1 = findViewById(R.id.map_nb_locate);
        locationPersonImg_2 = findViewById(R.id.map_nb_locate_2);
    }

    /**
     * Position -1 means no row, so nothing scrolls; otherwise the row is put at the very top with
     * zero offset, not just scrolled into view.
     */
    void setPositionToTop(int position) {
        if (position != -1) {
            recyclerView.scrollToPosition(position);
            // The cast assumes the layout manager set in initView is still a LinearLayoutManager.
            @SuppressWarnings("ConstantConditions") LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    LinearLayoutManager mManager;

    /**
     * Scroller that lines the target row up with the top edge of the list instead of stopping as
     * soon as the row comes into view.
     */
    public class TopSmoothScroller extends LinearSmoothScroller {
        TopSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }

        @Override
        protected int getHorizontalSnapPreference() {
            // -1 is SNAP_TO_START for the horizontal axis as well.
            return -1;
        }
    }

    /**
     * The instant scrollToPositionWithOffset runs right after the smooth scroll is started, so the
     * row ends at the top even if the animated scroll does not get there.
     */
    private void smoothMoveToPosition(int n) {
        TopSmoothScroller topSmoothScroller = new TopSmoothScroller(mContext);
        topSmoothScroller.setTargetPosition(n);
        mManager.startSmoothScroll(topSmoothScroller);
        mManager.scrollToPositionWithOffset(n,0);
    }



    /**
     * The MapView lifecycle has to be forwarded by hand: onCreate must get the saved state before
     * anything else is called on the view, and it is resumed here right away.
     */
    private void initMap(Bundle savedInstanceState) {
        mMapView = (MapView) this.findViewById(R.id.map_nb);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        // Initialization failure is only logged; getMapAsync still runs, and onMapReady is the
        // callback that delivers the map.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(this);
    }








}
