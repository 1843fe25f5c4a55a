package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.adapter.HistoryListAdapter;
import com.dalnero.cube.adapter.OnItemClickListener;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.DeviceHistoryListBean;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.model.SelectTimeLastLocationBean;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.ComparatorGeocodertoBan;
import com.dalnero.nbiot.utils.GeocoderHelper;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class NewNBTrackerMapActivity extends BaseFragmentActivity
        implements  LocationListener,OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener{
    private GeocoderHelper geocoderHelper;
    private String imei;
    private RecyclerView recyclerView;
    private HistoryListAdapter historyListAdapter;
    private LinearLayout llNextDay;
    private TextView tvDate;
    private SeekBar seekBarHistory;
    private boolean isNoUpdataSeekBar = false;
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();
    private TimePickerView pvCustomTime;
    private String lastLocationUpdateTime;
    private String loadDate;
    private BottomSheetBehavior<LinearLayout> mBehavior;
    private LocationHistoryBean currentHistoryBean;
    private int historyPosition = 0;
    private TextView tvNoData,Safeplace_data_tv;
    private Context mContext;
    private TextView txtHistroyBotton;
    private SmartRefreshLayout refreshLayout;

    private void initData() {
        geocoderHelper = new GeocoderHelper(mContext);
        historyListAdapter = new HistoryListAdapter(locations, mContext);
        historyListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A fully expanded sheet is collapsed so the map under it can be seen after the
                // tap.
                if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                historyPosition = position;
                currentHistoryBean = locations.get(position);
                // The button text decides the mode. When it matches history_closed, the tapped
                // entry is overlaid on the map. Otherwise the camera recentres on it.
                if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                    overlayAddItem();
                } else {
                    if (currentHistoryBean != null) {
                        //zoom to current location
                        double lat = currentHistoryBean.getLat();
                        double lng = currentHistoryBean.getLng();
                        double mapLatitude =
                                BDToGPS.wgs2GCJ(lat, lng)[0];
                        double mapLongitude =
                                BDToGPS.wgs2GCJ(lat, lng)[1];
                        displayMapCameraCenter(mapLatitude, mapLongitude);
                    }
                }
                // The flag is raised before setProgress so it is already set when the seek bar
                // reports the change made by this tap.
                isNoUpdataSeekBar = true;
                LogUtils.i("position", position + "");

                // The list is newest first and the seek bar runs oldest to newest, so the position
                // is mirrored. With 10 entries, tapping position 0 sets progress 9, and position 9
                // sets progress 0.
                seekBarHistory.setProgress(locations.size() - 1 - position);
            }
        });
        recyclerView.setAdapter(historyListAdapter);

        // The date label shows "today" only when loadDate matches today's date in getTime's
        // format. Other dates show month and day.
        if (loadDate.equals(getTime(Calendar.getInstance().getTime()))) {
            tvDate.setText(getResources().getString(R.string.today));
        } else {
            String day = TimeUtil.dateToMonthAndDay(loadDate);
            tvDate.setText(day);
        }

        if (lastLocationUpdateTime != null && !"".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
            if (loadDate.equals(TimeUtil.getTodayday())) {
                llNextDay.setVisibility(View.INVISIBLE);
            } else {
                llNextDay.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadDate.equals(TimeUtil.getTodayday())) {
                llNextDay.setVisibility(View.INVISIBLE);
            } else {
                llNextDay.setVisibility(View.VISIBLE);
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // The first history load runs on the main thread 500 ms after setup. It is skipped
        // entirely when imei is empty.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(imei)) {
                    getDeviceLocationHistory(imei, loadDate, true);
                }
            }
        }, 500);


    }



    private void getDeviceNewHistory(String imei, String startTime, String endTime, boolean isRefresh) {
        // Any request still pending under this activity's tag is cancelled first. This keeps a
        // slower earlier response from overwriting the list for a newly chosen day.
        OkGo.getInstance().cancelTag(activity);
        Api.getDeviceLocationHistoryAPI(
                activity,
                imei,
                startTime,
                endTime,
                new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        cancelWaitDialog();
                        //执行loadMore完成
                        if (isRefresh) {
                            refreshLayout.finishRefresh(true);
                        } else {
                            refreshLayout.finishLoadMore(true);
                        }
                        // Old entries are dropped as soon as any response arrives, before the
                        // status is checked. A non-200 reply therefore shows an empty list rather
                        // than the previous day's entries.
                        locations.clear();

                        if (response.code() == 200 && response.isSuccessful()) {
                            try {
                                String jsonData = response.body();
                                LogUtils.i("NewNBTrackerMapActivity", "TAG jsonObject: jsonData --- " + jsonData);
                                JSONObject jsonObject = new JSONObject(jsonData);
                                DeviceHistoryListBean deviceHistoryListBean = new Gson().fromJson(jsonObject.toString(), DeviceHistoryListBean.class);

                                if (deviceHistoryListBean.list != null && deviceHistoryListBean.list.size() > 0) {
                                    locations.addAll(deleteCELLWiFi(deviceHistoryListBean.list));
                                    // Sorting with ComparatorGeocodertoBan and then reversing
                                    // gives the opposite of that comparator's order. The seek bar
                                    // mirroring and the day labels in processData both depend on
                                    // this order.
                                    Collections.sort(locations, new ComparatorGeocodertoBan());
                                    Collections.reverse(locations);
                                    for (int i = 0; i < locations.size(); i++) {
                                        LogUtils.i("locations-----", "lat:" + locations.get(i).getLat() + "lng:" + locations.get(i).getLng());
                                        LogUtils.i("gettime-----", "刷選后:" + TimeUtil.gmtToLocalTimeInHourMinSec(locations.get(i).getTimestamp()));
                                    }
                                    LogUtils.i("locations-----", locations.toString());
                                    LogUtils.i("NewNBTrackerMapActivity", " isHistoryExecute " + Constant.isHistoryExecute(DateUtil.readEmailID(mContext)));
                                    executeHistoryList();
                                }
                                if (locations.size() > 0) {
                                    tvNoData.setVisibility(View.GONE);
                                    Safeplace_data_tv.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    processData(locations);
                                } else {
                                    recyclerView.setVisibility(View.GONE);
                                    // The last-location lookup runs only when the server returned
                                    // no entries at all. If entries came back but deleteCELLWiFi
                                    // removed every one, the list stays hidden and no fallback is
                                    // requested.
                                    if (deviceHistoryListBean.list != null && deviceHistoryListBean.list.size() > 0) {
                                    } else {
                                        // no history for the day: fall back to the last known location
                                        Api.getSelectTimeLastLocation(activity, imei, loadDate, new StringCallback() {
                                            @Override
                                            public void onSuccess(Response<String> response) {
                                                String jsonData = response.body();
                                                LogUtils.i("NewNBTrackerMapActivity", "lastLocatiom11==" + jsonData);

                                                try {
                                                    JSONObject jsonObject = new JSONObject(jsonData);
                                                    SelectTimeLastLocationBean bean = new Gson().fromJson(jsonData, SelectTimeLastLocationBean.class);
                                                    if (bean == null || (bean != null && !(bean.getLocation().size() > 0))) {
                                                        tvNoData.setVisibility(View.VISIBLE);

                                                    } else if (bean != null && bean.getLocation().size() > 0) {
                                                        LogUtils.i("NewNBTrackerMapActivity", "lastLocatiom==" + bean.toString());
                                                        // Only a last location flagged as in a safe place is
                                                        // shown. Any other last location shows the no-data
                                                        // text.
                                                        if (bean.getLocation().get(0).isInSafePlace()) {
                                                            tvNoData.setVisibility(View.GONE);
                                                            // The time and date of the last location are joined
                                                            // with " on " and then placed into the
                                                            // last_seen_at_nb_safeplace format string.
                                                            String inSafePlacetext = TimeUtil.gmtToLocalTimeInHourMinSecDay(bean.getLocation().get(0).getTimestamp()) + " on " + TimeUtil.dateToMonthAndDay(bean.getLocation().get(0).getTimestamp());

                                                            String lastSeen = getResources().getString(R.string.last_seen_at_nb_safeplace);


                                                            String desc = String.format(lastSeen, inSafePlacetext);
                                                            LocationHistoryBean locationHistoryBean = new LocationHistoryBean();
                                                            locationHistoryBean.setLat(bean.getLocation().get(0).getGps().getLat());
                                                            locationHistoryBean.setLng(bean.getLocation().get(0).getGps().getLng());
                                                            if (!TextUtils.isEmpty(bean.getLocation().get(0).getGps().getAddress())) {
                                                                locationHistoryBean.setAddress(bean.getLocation().get(0).getGps().getAddress());
                                                            }
                                                            locationHistoryBean.setSource(desc);

                                                            locationHistoryBean.setTimestamp(bean.getLocation().get(0).getTimestamp());
                                                            locations.add(locationHistoryBean);
                                                            recyclerView.setVisibility(View.VISIBLE);
                                                            historyListAdapter.notifyData(locations);

                                                            if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                                                                displayPolylineAndCluster(locations);
                                                            } else {
                                                                getLastLocationHistoryBean(locations);
                                                            }
                                                        } else {
                                                            Safeplace_data_tv.setVisibility(View.GONE);
                                                            tvNoData.setVisibility(View.VISIBLE);
                                                        }

                                                    } else {
                                                        tvNoData.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }


                                            }
                                        });
                                    }
                                }

                                historyListAdapter.notifyData(locations);
                                if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                                    displayPolylineAndCluster(locations);
                                } else {
                                    getLastLocationHistoryBean(locations);
                                }
                            } catch (JsonSyntaxException | JSONException e) {

                            }
                        } else {
                            historyListAdapter.notifyData(locations);
                        }
                        historyPosition = 0;
                        // Max and progress both equal the entry count, so the thumb starts at the
                        // far end. The list selection is reset to index 0.
                        seekBarHistory.setMax(locations.size());
                        seekBarHistory.setProgress(locations.size());
                        // The same history_closed text check is used throughout to tell which
                        // display mode is active. The camera recentres only in the mode whose text
                        // is not history_closed.
                        if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                            if (currentHistoryBean != null) {
                                //zoom to current location
                                double latitude = currentHistoryBean.getLat();
                                double longitude = currentHistoryBean.getLng();
                                double mapLatitude =
                                        BDToGPS.wgs2GCJ(latitude, longitude)[0];
                                double mapLongitude =
                                        BDToGPS.wgs2GCJ(latitude, longitude)[1];
                                displayMapCameraCenter(mapLatitude, mapLongitude);
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        Log.e("NewNBTrackerMapActivity", "getDeviceNewHistory" + response.code());
                        cancelWaitDialog();
                    }
                });
    }

    /**
     * The list is changed in place and also returned. The cost is quadratic in its length.
     */
    public static List<LocationHistoryBean> removeRepeat(List<LocationHistoryBean> list) {
        for (int i = 0; i < list.size(); i++) {
            String uuidStr = list.get(i).getTimestamp();
            // The inner loop walks backwards, so removing index j never shifts an index it has yet
            // to visit. For each timestamp, the first occurrence is kept. A null timestamp at
            // index i throws.
            for (int j = list.size() - 1; j > i; j--) {
                String uuid =  list.get(j).getTimestamp();
                if (uuidStr.equals(uuid)) {
                    list.remove(j);
                }
            }
        }
        return list;
    }

    /**
     * Removes entries with a repeated timestamp from data and copies the result into locations.
     *
     * @param data history entries
     */
    private void removeDuplicate(List<LocationHistoryBean> data) {
        // Kept entries stay in their original order, and the first entry with each timestamp wins.
        // Both data and locations end up holding the same filtered entries.
        List<String> timestamps = new ArrayList<>(data.size());
        List<LocationHistoryBean> tmpDataList = new ArrayList<>(data.size());
        for (LocationHistoryBean locationHistoryBean : data) {
            if (!timestamps.contains(locationHistoryBean.getTimestamp())) {
                timestamps.add(locationHistoryBean.getTimestamp());
                tmpDataList.add(locationHistoryBean);
            }
        }
        data.clear();
        data.addAll(tmpDataList);
        locations.clear();
        locations.addAll(data);
    }

    private void getDeviceLocationHistory(String imei, String day, boolean isRefresh) {

        // The day is widened to its full local span, from 00:00:00 to 23:59:59. Both bounds are
        // converted to GMT before the request, so the server query follows the device's time zone.
        String startDay = day + " 00:00:00";
        String endDay = day + " 23:59:59";
        String starttime = TimeUtil.localToGMTTime(startDay);
        String endTime = TimeUtil.localToGMTTime(endDay);
        LogUtils.i("time222", "starttime" + starttime + "endDay" + endTime);
        SharedDeviceBean shareDeviceBean = new SharedDeviceBean();
        shareDeviceBean.imei = imei;
        shareDeviceBean.startTime = starttime;
        shareDeviceBean.endTime = endTime;
        getDeviceNewHistory(imei, starttime, endTime, isRefresh);

    }

    /**
     * process history: marks the first entry of each day with its day and month
     *
     * @param bean history entries
     */
    private void processData(ArrayList<LocationHistoryBean> bean) {
        LocationHistoryBean item;
        Calendar calendar = Calendar.getInstance();
        // currentDay starts at 0. Because DAY_OF_MONTH is never 0, the first entry with a
        // timestamp is always labelled.
        int localDay, currentDay = 0;
        for (int i = 0; i < bean.size(); i++) {
            item = bean.get(i);
            String histroyTime = item.getTimestamp();
            // Entries with no timestamp are skipped. They neither get a label nor reset the day
            // being tracked.
            if (!TextUtils.isEmpty(histroyTime)) {
                long historyTimeStamp = TimeUtil.gmtToLocalTimeStamp(histroyTime);
                calendar.setTimeInMillis(historyTimeStamp);
                localDay = calendar.get(Calendar.DAY_OF_MONTH);
                // A label such as "5" plus the month text is set only where the local day of month
                // changes from the previous labelled entry. Only the day of month is compared, so
                // two adjacent entries exactly one month apart would not both be labelled.
                if (localDay != currentDay) {
                    currentDay = localDay;
                    int month = calendar.get(Calendar.MONTH) + 1;
                    String monthChar = com.belveria.baselibrary.util.DateUtil.getMonthChar(month);
                    bean.get(i).setMonth(currentDay + " " + monthChar);
                }
            }
        }
    }


    private void getAddressInfo(LocationHistoryBean data) {
        //add to queue
        geocoderHelper.addGeocoderTasks(data.getLat(), data.getLng(), new GeocoderHelper.OnResult() {
            @Override
            public void onFailed(String msg) {
            }

            @Override
            public void onSucess(String address) {
            }
        });
    }




    private void initCustomTimePicker() {
        // Calendar months run from 0 to 11, so the month passed to Calendar.set is shifted by one
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        String lastLocationUpdate = lastLocationUpdateTime;

        // When a last update time is known, the picker opens on that local date. Otherwise it
        // opens on the current date and time.
        if (lastLocationUpdate != null && !"".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdate))) {
            String day = TimeUtil.gmtToLocalTimedd(lastLocationUpdate);
            String month = TimeUtil.gmtToLocalTimeMM(lastLocationUpdate);
            String years = TimeUtil.gmtToLocalTimeYYYY(lastLocationUpdate);
            LogUtils.i("showabc", "initCustomTimePickerA: year " + years + " month " + month + " day " + day);
            int year = Integer.parseInt(years);
            int mont = Integer.parseInt(month);
            int dayN = Integer.parseInt(day);
            // Calendar months are zero-based, so a parsed month of 3 becomes 2 here.
            selectedDate.set(year, mont - 1, dayN);

        }else {
            LogUtils.i("showabc", "initCustomTimePickerA: none " );
        }

        Calendar startDate = Calendar.getInstance();
        // Calendar months are zero-based, so this lower bound is 1 February 2000.
        startDate.set(2000, 1, 1);

        //时间选择器 ，自定义布局
        pvCustomTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                 loadDate = getTime(date);
                if (loadDate.equals(getTime(Calendar.getInstance().getTime()))) {
                    tvDate.setText(getResources().getString(R.string.today));

                } else {
                    String day = TimeUtil.dateToMonthAndDay(loadDate);
                    tvDate.setText(day);
                }

                if (lastLocationUpdateTime != null && !"".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                    // When a last update time is known, "next day" is hidden only on that date.
                    // Otherwise it is hidden only on today's date.
                    if (loadDate.equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (loadDate.equals(TimeUtil.getTodayday())) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                }

                // Each confirmed pick reloads history as a refresh for the new day.
                getDeviceLocationHistory(imei, loadDate, true);


            }
        })
                .setDate(selectedDate)
                .setRangDate(startDate, selectedDate)
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView tvFinish = v.findViewById(R.id.tv_finish);
                        ImageView ivCancel = v.findViewById(R.id.iv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData delivers the wheel's date to onTimeSelect before the
                                // picker closes. The cancel button only closes it, so loadDate is
                                // left unchanged.
                                pvCustomTime.returnData();
                                pvCustomTime.dismiss();
                            }
                        });
                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvCustomTime.dismiss();
                            }
                        });
                    }
                })
                .setContentTextSize(18)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("", "", "", "", "", "")
                .setLineSpacingMultiplier(1.2F)
                .setTextXOffset(0, 0, 0, 40, 0, -40)
                .isCenterLabel(false)
                .setDividerColor(0xFF24AD9D)
                .build();
    }


}
