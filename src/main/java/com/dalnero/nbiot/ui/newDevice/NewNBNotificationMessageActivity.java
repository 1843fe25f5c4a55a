/*
 * Shows the signed-in phone's device notification messages, fetched from the server one page at a
 * time. Each resume posts a ready event. The main-thread EventBus handler then restarts paging and
 * calls fetchNotifications. Each successful reply goes to parseNotificationData, which fills in
 * device names and images from the local device table by mac, drops repeated ids, refreshes the
 * adapter and saves the list for the current user. If more records remain, it posts an event that
 * fetches the next page, so pages are chained through EventBus rather than a loop. A generation
 * counter lets replies from an earlier paging run be dropped.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.MessageNotificationListAdapter;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.fragment.SpaceItemDecoration;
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
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewNBNotificationMessageActivity extends BaseActivity {

    private static final String TAG = "NBNotificationActivity";
    /**
     * Sent as pageSize and also used to work out whether another page remains.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Holds the messages from every page and every restart. The same list object is handed to the
     * adapter and saved to preferences.
     */
    private final List<DeviceMessageModel> locations = new ArrayList<>();
    // Ids of messages already added, used to skip duplicates
    private final Set<String> uniqueIds = new HashSet<>();
    /**
     * One-based page number that is sent in the request and advanced only after a page has been
     * parsed.
     */
    private int pageIndex = 1;
    // Bumped on every restart of paging; replies of an older run are dropped.
    private int requestGeneration;
    private Context mContext;
    private TextView mNoMessage;
    private com.yanzhenjie.recyclerview.SwipeRecyclerView listView;
    private DeviceModelDao deviceModelDao;
    private MessageNotificationListAdapter notificationListAdapter;
    private Pagination pagination;
    /**
     * The request gets an isRead filter only when this is false.
     */
    private boolean isRead = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_message);
        mContext = this;
        applyInsets(findViewById(R.id.root));
        deviceModelDao = new DeviceModelDao(mContext);
        setupUI();
        setupRecyclerView();
        // Registration happens here, before onResume posts its ready event, so this activity
        // receives that event.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting instead of calling directly routes the restart through onMessageEvent. Each
        // return to the screen therefore refetches from page 1.
        EventBus.getDefault().post(new NBMessageEvent("request MSG_NB_GET_NOTIFICATION_READY"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setupUI() {
        ImageButton returnButton = findViewById(R.id.nb_message_button);
        ImageView btnBg = findViewById(R.id.nb_message_button_bg);
        mNoMessage = findViewById(R.id.nb_nomessage);
        View.OnClickListener returnListener = v -> finish();
        returnButton.setOnClickListener(returnListener);
        btnBg.setOnClickListener(returnListener);
    }

    private void setupRecyclerView() {
        listView = findViewById(R.id.notifi_recyclerView);
        listView.setLayoutManager(new LinearLayoutManager(mContext));
        listView.setLongPressDragEnabled(false);
        listView.setItemViewSwipeEnabled(false);
        listView.addItemDecoration(new SpaceItemDecoration(5));

        notificationListAdapter = new MessageNotificationListAdapter(mContext, listView);
        listView.setAdapter(notificationListAdapter);
        // The adapter's delete button only marks the message read by its id; the geoFence argument
        // is not used.
        notificationListAdapter.setDeleteButtonListener((geoFence, notifyId) -> markMessageAsRead(notifyId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event) {
        switch (event.code) {
            case "request MSG_NB_GET_NOTIFICATION_READY":
                // Restarts paging; the entries already in the list and the seen ids are
                // kept, so duplicates are filtered by id instead.
                pageIndex = 1;
                requestGeneration++;
                if (NetworkUtil.hasNetWorkConnection(mContext)) {
                    // Without a connection nothing is fetched and no wait dialog is shown. The
                    // list keeps whatever it already held.
                    fetchNotifications();
                    showWaitDialog();
                }
                break;
            // Posted by parseNotificationData after it has already advanced pageIndex, so this
            // fetches the following page.
            case "request MSG_NB_GET_NOTIFICATION":
                fetchNotifications();
                break;
            // Marks the end of the page chain, and nothing further is requested.
            case "request MSG_NB_GET_NOTIFICATION_OVER":
                break;
        }
    }

    private void fetchNotifications() {
        Log.d(TAG, "Fetching notifications, page: " + pageIndex);
        JSONObject uploadJsonObject = new JSONObject();
        try {
            uploadJsonObject.put("phoneIdentifier", MyApplication.getUniqueId());
            uploadJsonObject.put("page", pageIndex);
            uploadJsonObject.put("pageSize", PAGE_SIZE);
            // isRead is only added when false, so the server receives a read filter only in that
            // case.
            if (!isRead) {
                uploadJsonObject.put("isRead", isRead);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception: " + e.getMessage());
            return;
        }

        // Captures the run this request belongs to. For example, if a ready event arrives while
        // page 2 is loading, the counter moves from 1 to 2 and the late page-2 reply, tagged 1, is
        // ignored in onSuccess.
        final int generation = requestGeneration;
        Api.updateDeviceInfo(mContext, "nb/api/message/getByUser", uploadJsonObject.toString(), new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (generation != requestGeneration) return;
                // On a non-200 reply the wait dialog is cancelled and the stored push count is
                // left unchanged.
                if (response.code() == 200 && response.isSuccessful()) {
                    cancelWaitDialog();
                    parseNotificationData(response.body());
                    // The stored push count is reset after every successfully parsed page, not
                    // just the last one.
                    SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG_CNT", 0);
                } else {
                    cancelWaitDialog();
                    Log.e(TAG, "Failed to fetch notifications: " + response.code());
                }
            }

            @Override
            public void onError(Response<String> response) {
                Toast.makeText(mContext, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                cancelWaitDialog();
                Log.e(TAG, "Network error: " + response.message());
            }
        });
    }

    /**
     * Expects an object with a pagination object and a list array. A JSONException, even partway
     * through the list, skips the adapter update and the next-page event, which ends the page
     * chain.
     */
    private void parseNotificationData(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONObject jsonPagination = jsonObject.getJSONObject("pagination");
            Gson gson = new Gson();
            // Gson maps the pagination object onto the inner Pagination class; only recordCount is
            // read afterwards.
            pagination = gson.fromJson(jsonPagination.toString(), Pagination.class);

            JSONArray list = jsonObject.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                DeviceMessageModel model = getMessageBen(item);
                if (model.msg != null) {
                    // Looks up the local device by the message's mac. Name and image are copied
                    // only when a device with that mac exists, and mac is copied in either case.
                    DeviceModel deviceModel = deviceModelDao.queryByMac(model.msg.mac);
                    model.mac = model.msg.mac;
                    if (deviceModel != null) {
                        model.name = deviceModel.name;
                        model.deviceImageURL = deviceModel.deviceImageURL;
                    }

                    if (model.msg.aps != null && model.msg.aps.alert != null) {
                        // Removes every parenthesis from the alert text, so "Left zone (Home)"
                        // becomes "Left zone Home".
                        model.msg.aps.alert = model.msg.aps.alert.replace("(", "").replace(")", "");
                    }
                } else {
                    // Messages without a msg object get empty mac and image strings instead of
                    // null.
                    model.mac = "";
                    model.deviceImageURL = "";
                }
                addMessageToList(model);
            }

            if (locations.size() > 0) {
                mNoMessage.setVisibility(View.GONE);
            } else {
                mNoMessage.setVisibility(View.VISIBLE);
            }

            // Hands over the whole accumulated list after each page, not just the new entries.
            notificationListAdapter.setList(locations);
            saveMessagesToLocal();

            // Request the next page while more records remain on the server
            if (pagination.recordCount > pageIndex * PAGE_SIZE) {
                pageIndex++;
                EventBus.getDefault().post(new NBMessageEvent("request MSG_NB_GET_NOTIFICATION"));
            } else {
                EventBus.getDefault().post(new NBMessageEvent("request MSG_NB_GET_NOTIFICATION_OVER"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parsing error: " + e.getMessage());
        }
    }

    /**
     * Builds a model field by field, using defaults of an empty string, 0, 0.0 or false for
     * missing keys. Any exception is logged and the partly filled model is still returned.
     */
    DeviceMessageModel getMessageBen(JSONObject jsonObject) {
        DeviceMessageModel messageBen = new DeviceMessageModel();
        try {
            messageBen._id = jsonObject.optString("_id", "");
            messageBen.message = jsonObject.optString("message", "");
            messageBen.subject = jsonObject.optString("subject", "");
            messageBen.phoneIdentifier = jsonObject.optString("phoneIdentifier", "");
            messageBen.user = jsonObject.optString("user", "");
            messageBen.imei = jsonObject.optString("imei", "");
            messageBen.__v = jsonObject.optInt("__v", 0);
            messageBen.sendDate = jsonObject.optString("sendDate", "");
            messageBen.isRead = jsonObject.optBoolean("isRead", false);

            // A msg that is missing or not a JSON object leaves messageBen.msg null, which
            // parseNotificationData handles as a message without a device.
            if (jsonObject.has("msg")) {
                JSONObject msgJson = jsonObject.optJSONObject("msg");
                if (msgJson != null) {
                    DeviceMessageModel.MsgBean msg = new DeviceMessageModel.MsgBean();
                    msg.mac = msgJson.optString("mac", "");
                    msg.latitude = msgJson.optDouble("latitude", 0.0);
                    msg.longitude = msgJson.optDouble("longitude", 0.0);
                    msg.accuracy = msgJson.optString("accuracy", "");

                    // In the same way, aps stays null unless it is present as a JSON object.
                    if (msgJson.has("aps")) {
                        JSONObject apsJson = msgJson.optJSONObject("aps");
                        if (apsJson != null) {
                            DeviceMessageModel.MsgBean.ApsBean aps = new DeviceMessageModel.MsgBean.ApsBean();
                            aps.alert = apsJson.optString("alert", "");
                            aps.sound = apsJson.optString("sound", "");
                            aps.badge = apsJson.optInt("badge", 0);
                            msg.aps = aps;
                        }
                    }
                    messageBen.msg = msg;
                }
            }
        } catch (Exception e) {
            Log.e("getMessageBen", "JSON parsing error: " + e.getMessage());
        }
        return messageBen;
    }

    private void addMessageToList(DeviceMessageModel message) {
        // Messages are keyed by _id, so two messages with the same _id count
        // as one. An empty _id is never treated as a duplicate, although it is still added
        // to the set.
        if (!TextUtils.isEmpty(message._id) && uniqueIds.contains(message._id)) {
            LogUtils.i(TAG, "Duplicate message ignored: " + message.toString());
            return;
        }
        locations.add(message);
        uniqueIds.add(message._id);
    }

    private void markMessageAsRead(String messageId) {
        for (DeviceMessageModel model : locations) {
            // Only the first message with a matching id is marked, and the whole list is then
            // saved again.
            if (model._id.equals(messageId)) {
                model.isRead = true;
                saveMessagesToLocal();
                break;
            }
        }
    }

    private void saveMessagesToLocal() {
        // Saved lists are keyed by the email id that DateUtil.readEmailID returns, so each user
        // keeps a separate stored list.
        String fmUserName = DateUtil.readEmailID(mContext);
        SharedPrefsStrListUtil.setNotiMsgList(mContext, fmUserName, locations);
    }

    private String loadJSONFromAsset(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Uses boxed Integer fields, so any key absent from the reply stays null.
     */
    public class Pagination {
        @SerializedName("page") public Integer page;
        @SerializedName("pageSize") public Integer pageSize;
        @SerializedName("recordCount") public Integer recordCount;

        @Override
        public String toString() {
            return "Pagination{" +
                    "page=" + page +
                    ", pageSize=" + pageSize +
                    ", recordCount=" + recordCount +
                    '}';
        }
    }
}
