/*
 * Shows the notification messages for this phone, fetched page by page from the server and cached
 * per user. Each onResume posts a ready event that the EventBus handler turns into a fresh fetch
 * from page 1. Each page that arrives is merged into the shared locations list by _id, handed to
 * the adapter and saved to shared preferences. The callback then posts either a request for the
 * next page or an over event that closes the wait dialog. A generation counter lets responses from
 * an earlier fetch chain be ignored once a new one starts.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.MessageNotificationListAdapter;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.fragment.SpaceItemDecoration;
import com.dalnero.cube.utility.ComparatorGeocoderBean;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.DeviceMessageModel;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.NetworkUtil;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's item click listener, but its click handler does nothing.
 */
public class NBNotificationMessageActivity extends BaseActivity implements OnItemClickListener {

    private Context mContext;
    private static String TAG = "NBNotMessageActivity";

    /**
     * Also the paging threshold: another page is requested while recordCount exceeds pageIndex *
     * PAGE_SIZE.
     */
    private static final int PAGE_SIZE = 100;


    private int messageTotal;
    /**
     * 1-based page number sent to the server; reset to 1 on each ready event and advanced only
     * after a page arrives that leaves more records to fetch.
     */
    private int pageIndex = 1;
    private int pageSum;
    /**
     * Bumped on each ready event; a callback compares the value it captured with this one and
     * drops its response if they differ, so an older page chain cannot add to or extend the
     * current one.
     */
    private int requestGeneration;

    /**
     * When false, the request also sends isRead=false as a filter; set in initData from whether
     * locations is empty.
     */
    private boolean isRead = true;

    private TextView mNoMessage;

    /**
     * Shared by the fetch callback, the adapter and the delete listener; entries are only appended
     * or updated in this class, never removed.
     */
    private List<DeviceMessageModel> locations = new ArrayList<>();
    private SwipeRecyclerView listView;
    private MessageNotificationListAdapter notificationListAdapter;
    private Pagination pagination;

    private DeviceModelDao deviceModelDao;

    /**
     * Runs on the main thread and drives the fetch loop by event code. READY restarts at page 1
     * under a new generation, shows the wait dialog and logs the start; GET_NOTIFICATION fetches
     * the page the callback already advanced to; OVER closes the dialog. Without a network
     * connection no fetch is made, and READY shows no dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event) {
        Log.d(TAG, "onMessageEvent: " + event.code);
        if (event.code.equals("request MSG_NB_GET_NOTIFICATION_READY")) {
            pageIndex = 1;
            // Incremented before the request, so this chain's callbacks capture the new value and
            // any response still in flight from a previous chain is discarded.
            requestGeneration++;
            if (NetworkUtil.hasNetWorkConnection(mContext)) {
                showWaitDialog();
                getPhoneIDNotification();
                reportN91Stat();
            }
        } else if (event.code.equals("request MSG_NB_GET_NOTIFICATION")) {
            if (NetworkUtil.hasNetWorkConnection(mContext)) {
                getPhoneIDNotification();
            }
        } else if (event.code.equals("request MSG_NB_GET_NOTIFICATION_OVER")) {
            cancelWaitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_message);
        mContext = this;
        initView();
        initData();
        // Registered after the views and adapter exist; onResume runs after onCreate, so the ready
        // event it posts reaches this subscriber.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        NBMessageEvent event = new NBMessageEvent();
        event.code = "request MSG_NB_GET_NOTIFICATION_READY";
        // Each return to the screen refetches from page 1, and the results are merged into the
        // existing list rather than replacing it.
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so events stop reaching this activity once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    private void initData() {
        deviceModelDao = new DeviceModelDao(mContext);
        // The list is empty at this point, so isRead below becomes true and the adapter starts
        // with no entries.
        locations.clear();
        DateUtil.readEmailID(mContext);
        mNoMessage = findViewById(R.id.nb_nomessage);




        listView = findViewById(R.id.notifi_recyclerView);
        listView.addItemDecoration(new SpaceItemDecoration(5));
        listView.setLayoutManager(new LinearLayoutManager(mContext));// 布局管理器。
        listView.setLongPressDragEnabled(false);// 拖拽排序。
        listView.setItemViewSwipeEnabled(false);// 滑动删除。
        notificationListAdapter = new MessageNotificationListAdapter(mContext,listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(notificationListAdapter);
        notificationListAdapter.notifyDataSetChanged(locations);

        notificationListAdapter.setList(locations);

        pagination = new Pagination();
        isRead = locations.size() == 0;
        // The matching message is only marked read, not removed from the list, and the whole list
        // is then saved under the user's email. Every entry with that _id is updated, and the list
        // is saved once per match.
        notificationListAdapter.setDeleteButtonListener(new MessageNotificationListAdapter.DeleteButtonListener() {
            @Override
            public void onClickItem(String name, String _id) {
                for (int i = 0; i < locations.size(); i++) {
                    DeviceMessageModel model  = locations.get(i);
                    if (model._id.equals(_id)) {
                        model.isRead = true;
                        locations.set(i,model);
                        String userEmail = DateUtil.readEmailID(mContext);
                        SharedPrefsStrListUtil.setNotiMsgList(mContext, userEmail, locations);
                    }
                }
            }
        });
    }


    private void initView() {
        ImageButton cancelBtn =  findViewById(R.id.nb_message_button);
        ImageView cancelRel =  findViewById(R.id.nb_message_button_bg);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBNotificationMessageActivity.this.finish();
            }
        });
        cancelRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBNotificationMessageActivity.this.finish();
            }
        });
    }


    /**
     * Requests one page, pageIndex, of messages for this device's unique id. On success it merges
     * the page into locations, refreshes the adapter, saves the list and posts the next event. A
     * response that is not a 200, or whose body fails to parse, posts OVER instead.
     */
    private void getPhoneIDNotification() {

        Log.d(TAG, "onMessageEvent: getPhoneIDNotification " + pageIndex);


        // Stays empty if building the JSON fails, and the empty body is still sent.
        String jsonData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phoneIdentifier", MyApplication.getUniqueId());
            jsonObject.put("page", pageIndex);
            jsonObject.put("pageSize", PAGE_SIZE);
            // Only added when isRead is false; otherwise the server gets no read filter.
            if (!isRead) jsonObject.put("isRead", isRead);
            jsonData = jsonObject.toString();
        } catch (JSONException ex) {
            // Ignore
        }

        // Captured now and checked in onSuccess; a READY event between request and response makes
        // this response stale.
        final int generation = requestGeneration;
        Api.updateDeviceInfo(mContext, "nb/api/message/getByUser", jsonData, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (generation != requestGeneration) return;

                LogUtils.i(TAG, "getPhoneIDNotificationB code: " + response.code());
                if (response.code() == 200 && response.isSuccessful()) {
                    LogUtils.i(TAG, "getPhoneIDNotificationB jsonData: " + response.isSuccessful());
                    cancelWaitDialog();
                    // Resets the stored push message counter as soon as a successful response
                    // arrives, before the body is parsed.
                    SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG_CNT", 0);
                    try {
                        //获取返回的json字符串
                        String jsonData = response.body();
                        LogUtils.i(TAG, "getPhoneIDNotificationB jsonData: " + jsonData);
                        //创建JsonObject对象
                        JSONObject jsonObject = new JSONObject(jsonData.toString());
                        //创建Gson对象

                        Gson gson = new Gson();

                        JSONObject object = jsonObject.getJSONObject("pagination");
                        // Overwrites the pagination field on every page; its recordCount decides
                        // below whether another page is fetched.
                        pagination = gson.fromJson(object.toString(), Pagination.class);

                        JSONArray jsonArray = jsonObject.getJSONArray("list");

                        for(int x = 0; x < jsonArray.length(); x++) {
                            JSONObject temp = jsonArray.getJSONObject(x);

                            DeviceMessageModel item = getMessageBen(temp);
                            if (item.msg != null) {
                                // Name and image come from the local device table, matched by mac;
                                // with no matching device they keep whatever values the model
                                // already had.
                                DeviceModel deviceModel = deviceModelDao.queryByMac(item.msg.mac);
                                item.mac = item.msg.mac;
                                if (deviceModel != null) item.name = deviceModel.name;
                                if (deviceModel != null) item.deviceImageURL = deviceModel.deviceImageURL;
                                if (item.msg.aps != null && item.msg.aps.alert != null) {
                                    // Strips every '(' and ')' from the alert text, so "Left
                                    // (home)" becomes "Left home".
                                    String content = item.msg.aps.alert.replace("(", "").replace(")", "");
                                    item.msg.aps.alert = content;
                                }
                            } else {
                                // Messages without msg get empty strings for mac and image instead
                                // of device data.
                                item.mac = "";
                                item.deviceImageURL = "";
                            }
                            // Skips messages whose _id is already in the list.
                            addOneItem(item);
                        }

                        // Reports the size of the whole merged list, not the size of this page.
                        reportN91Stat(locations.size());

                        notificationListAdapter.setList(locations);
                        String userEmail = DateUtil.readEmailID(mContext);
                        SharedPrefsStrListUtil.setNotiMsgList(mContext, userEmail, locations);

                        LogUtils.i(TAG, "getPhoneIDNotificationA list.size: " + locations.size());
                        LogUtils.i(TAG, "getPhoneIDNotificationA pagination: " + pagination.toString());

                        // With recordCount 250: page 1 gives 250 > 100, so page 2 is requested;
                        // 250 > 200 leads to page 3; 250 > 300 is false, so OVER is posted.
                        if (pagination.recordCount > pageIndex * PAGE_SIZE) {
                            pageIndex++;
                            NBMessageEvent event = new NBMessageEvent();
                            event.code = "request MSG_NB_GET_NOTIFICATION";
                            EventBus.getDefault().post(event);
                        } else {
                            NBMessageEvent event = new NBMessageEvent();
                            event.code = "request MSG_NB_GET_NOTIFICATION_OVER";
                            EventBus.getDefault().post(event);
                        }
                    } catch (JSONException exception) {
                        // A parse error ends the chain through OVER, so the wait dialog still
                        // closes.
                        NBMessageEvent event = new NBMessageEvent();
                        event.code = "request MSG_NB_GET_NOTIFICATION_OVER";
                        EventBus.getDefault().post(event);
                    }

                } else {
                    NBMessageEvent event = new NBMessageEvent();
                    event.code = "request MSG_NB_GET_NOTIFICATION_OVER";
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onError(Response<String> response) {
                // No OVER event is posted here, so paging stops with whatever pages were already
                // merged.
                cancelWaitDialog();
                super.onError(response);
            }
        });
    }

    /**
     * Reads each top-level field in its own try, so a missing or mistyped key leaves only that
     * field at its default and prints a stack trace. msg and aps follow the same rule. If the msg
     * object is absent, item.msg is never assigned; if aps is absent, msg is kept and its aps is
     * left unassigned.
     */
    DeviceMessageModel getMessageBen(JSONObject jsonObject) {

        DeviceMessageModel item = new DeviceMessageModel();

        try {
            item._id = jsonObject.getString("_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.message = jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.subject = jsonObject.getString("subject");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.phoneIdentifier = jsonObject.getString("phoneIdentifier");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.user = jsonObject.getString("user");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.imei = jsonObject.getString("imei");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.__v = jsonObject.getInt("__v");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.sendDate = jsonObject.getString("sendDate");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            item.isRead = jsonObject.getBoolean("isRead");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        DeviceMessageModel.MsgBean msg = new DeviceMessageModel.MsgBean();

        try {
            JSONObject temp = jsonObject.getJSONObject("msg");

            try {
                msg.mac = temp.getString("mac");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                msg.latitude = temp.getDouble("latitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                msg.longitude = temp.getDouble("longitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                msg.accuracy = temp.getString("accuracy");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Assigned before aps is read, so mac and coordinates survive a missing aps object,
            // which jumps to the outer catch.
            item.msg = msg;

            DeviceMessageModel.MsgBean.ApsBean aps = new DeviceMessageModel.MsgBean.ApsBean();

            JSONObject tempAps = temp.getJSONObject("aps");
            try {
                aps.alert = tempAps.getString("alert");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                aps.sound = tempAps.getString("sound");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                aps.badge = tempAps.getInt("badge");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            item.msg.aps = aps;


        } catch (JSONException e) {
        }


        return item;
    }

    /**
     * Sorts the given list in place with ComparatorGeocoderBean, then reverses it, so the result
     * runs opposite to the comparator's order; for example A,B,C in ascending order becomes C,B,A.
     * A null list, or one with fewer than two entries, comes back unchanged, and the same list
     * object is returned.
     */
    private List<DeviceMessageModel> ChronologicalOrder(List<DeviceMessageModel> object) {

        if (object != null) {
            if (object.size() >= 2) {
                Collections.sort(object,new ComparatorGeocoderBean());
                Collections.reverse(object);

                for (int i = 0; i < object.size(); i++) {
                    Log.e("ChronologicalOrder", "ChronologicalOrder: " + object.get(i).toString());
                }
            }
        }

        return object;
    }

    /**
     * Gson target for the response's pagination object; the fields are boxed, so keys absent from
     * the JSON stay null.
     */
    public class Pagination {
        @SerializedName("page")
        public Integer page;
        @SerializedName("pageSize")
        public Integer pageSize;
        @SerializedName("recordCount")
        public Integer recordCount;

        @Override
        public String toString() {
            return "Pagination{" +
                    "page=" + page +
                    ", pageSize=" + pageSize +
                    ", recordCount=" + recordCount +
                    '}';
        }
    }

    @Override
    public void onItemClick(View clickView, int adapterPosition) {
    }

    /**
     * Sends the current cached message count to the server log as a query parameter; the response
     * is ignored.
     */
    public void reportN91Stat(int left) {
        String url = "api/log/nbState?messageSize=" + left;
        Api.updateNBHistoryLog(mContext, url, new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {

            }

        });
    }

    /**
     * Marks the start of a fetch chain in the server log; called once for each READY event that
     * has a network connection.
     */
    public void reportN91Stat() {
        String url = "api/log/nbState?StartgetMeasge";
        Api.updateNBHistoryLog(mContext, url, new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
            }

        });
    }

    /**
     * locations is never cleared between fetches, so refetches on each onResume add only entries
     * whose _id is not already present. The list grows across pages and resumes.
     */
    private void addOneItem(DeviceMessageModel item) {

        for (int i = 0; i < locations.size(); i++) {
            DeviceMessageModel temp = locations.get(i);

            // Items are deduplicated by _id. An item with an empty _id is never matched, so it is
            // always appended.
            if (TextUtils.isEmpty(temp._id) || TextUtils.isEmpty(item._id)) continue;

            if (temp._id.equals(item._id)) {
                //已存在
                LogUtils.i(TAG, item.toString());
                return;
            }
        }

        // Appended at the end, so server order is kept within a page and later pages follow
        // earlier ones. Each call scans the whole list, so merging a page costs time proportional
        // to the page size times the list size.
        locations.add(item);
    }


    /**
     * Closes the swipe menu on any menu item click and does nothing else.
     */
    private OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            menuBridge.closeMenu();
        }
    };

}
