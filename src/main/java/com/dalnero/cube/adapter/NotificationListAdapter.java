/*
 * Binds device messages to rows that show the alert or message text, a local send time, a read or
 * unread text color and a device image loaded with Glide. Tapping the text, the time or the row
 * layout marks the message read in memory and posts a JSON read flag through Api.updateDeviceInfo.
 * On success it redraws the list and hands the message's imei and id to the DeleteButtonListener.
 * setList must run before the adapter is attached, because getCount, getItem, getView and
 * getDevice all use the list without a null check.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.DeviceMessageModel;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListAdapter extends BaseAdapter {

    protected static final String TAG = "DeviceListAdapter";

    private final Object mLock = new Object();
    /**
     * Stored as passed to setList, not copied, so later changes to the caller's list show up on
     * the next redraw.
     */
    private List<DeviceMessageModel> list;
    private Context mContext;

    public NotificationListAdapter(Context context) {
        this.mContext = context;
    }

    public void setList(List<DeviceMessageModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public List<DeviceMessageModel> getList() {
        return list;
    }

    /**
     * Scans the list and returns the first message whose imei equals the argument, or null when
     * none matches. The argument must not be null, since equals is called on it.
     */
    public DeviceMessageModel getDevice(String imei) {
        for (int i = 0; i < list.size(); i++) {
            if (imei.equals(list.get(i).imei)) {
                return  list.get(i);
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the row id, so ids change whenever the list changes.
        return id;
    }


    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        DeviceMessageModel device = list.get(i);

        // A new row is inflated and its child views are cached in a ViewHolder kept as the view's
        // tag. Recycled rows reuse that holder.
        if (view == null) {
            view = inflater.inflate(R.layout.notification_listview, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.linearLayout = view.findViewById(R.id.item_new_layout);
            viewHolder.devName = view.findViewById(R.id.listview_dev_name);
            viewHolder.devTime = view.findViewById(R.id.listview_dev_time);
            viewHolder.circleImageView = view.findViewById(R.id.iv_dev_image);

            view.setTag(viewHolder);
        } else {
            //已存在的View 获取标签
            viewHolder = (ViewHolder) view.getTag();
        }

        // Listeners are recreated on every bind so the captured position matches the row now
        // shown, not the row the recycled view last held.
        viewHolder.devName.setOnClickListener(new MyClickListener(view, viewHolder, i));
        viewHolder.devTime.setOnClickListener(new MyClickListener(view, viewHolder, i));
        viewHolder.circleImageView.setOnClickListener(new MyClickListener(view, viewHolder, i));
        viewHolder.linearLayout.setOnClickListener(new MyClickListener(view, viewHolder, i));

        // When msg is present but its alert is empty, the name text is cleared.
        if (device.msg != null) {
            if (!TextUtils.isEmpty(device.msg.aps.alert)) {
                viewHolder.devName.setText(device.msg.aps.alert);
            } else {
                viewHolder.devName.setText("");
            }
        } else {
            viewHolder.devName.setText(device.message);
        }

        // DateUtil converts sendDate from UTC to local time. The empty branch clears the text so a
        // recycled row does not keep an old time.
        if (!TextUtils.isEmpty(device.sendDate)) {
            String time = DateUtil.UTC2LocalTimeHHMinDay(device.sendDate);
            viewHolder.devTime.setText(time);
        } else {
            viewHolder.devTime.setText("");
        }

        // Both branches set a color (text_color_map for read, white for unread), so a recycled row
        // never keeps the previous message's read state.
        if (device.isRead) {
            viewHolder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
        } else {
            viewHolder.devName.setTextColor(mContext.getResources().getColor(R.color.white));
        }

        // The path is read from shared preferences under the device mac followed by "ImagePath".
        // For mac "AB" the key is "ABImagePath", and a missing or empty value falls back to the
        // device_gps drawable.
        String imagePath = SharedPreferencesHelper.getInstance().getString(device.mac + "ImagePath");
        updateImage(imagePath, R.drawable.device_gps, viewHolder.circleImageView);
        return view;
    }

    private class ViewHolder {
        private TextView devName;
        private TextView devTime;
        private CircleImageView circleImageView;
        private LinearLayout linearLayout;
    }

    /**
     * Holds the position from the bind that created it; onClick uses only that position.
     */
    private class MyClickListener implements  View.OnClickListener {

        private View view;
        private ViewHolder viewHolder;
        private int position;


        public MyClickListener(View view, ViewHolder viewHolder, int position) {
            this.view = view;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.listview_dev_name:
                case R.id.listview_dev_time:
                case R.id.item_new_layout:
                    // The model is changed in place, so the new isRead color appears only once
                    // notifyDataSetChanged runs in the request callback.
                    DeviceMessageModel bean = list.get(position);
                    bean.isRead = true;
                    list.set(position, bean);
                    LogUtils.i(TAG, "updateReadFlag: " + bean.toString());

                    // Copies imei and id into a final object so the anonymous callback can pass
                    // them on after the request returns.
                    final SharedDeviceBean deviceBean;
                    deviceBean = new SharedDeviceBean();
                    deviceBean.isRead = true;
                    deviceBean.id = bean._id;
                    deviceBean.imei = bean.imei;

                    // The request body is {"isRead":true,"id":<_id>}. If building it throws, info
                    // stays empty and the request is still sent.
                    JSONObject json = new JSONObject();
                    String info = "";
                    try {
                        json.put("isRead", true);
                        json.put("id", bean._id);
                        info = json.toString();
                    } catch (JSONException e) {
                    }

                    // Only success is handled, so the redraw and the listener call wait for the
                    // server to accept the update. On failure the message stays flagged read in
                    // memory without a redraw.
                    Api.updateDeviceInfo(mContext, "nb/api/message/updateReadFlag", info, new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            notifyDataSetChanged();

                            // The imei and message id passed here are copied from the clicked
                            // message; setDeleteButtonListener must be called before any row is clicked.
                            mDeleteButtonListener.onClickItem(deviceBean.imei, deviceBean.id);
                        }
                    });
                    break;
            }
        }
    }

    private DeleteButtonListener mDeleteButtonListener;
    public void setDeleteButtonListener(DeleteButtonListener listener) {
        this.mDeleteButtonListener = listener;
    }

    /**
     * Receives the imei and message id of a message whose read flag the server has stored.
     */
    public interface DeleteButtonListener {
        void onClickItem(String imei, String msgId);
    }

    /**
     * A non-empty path is loaded as given, except that a path containing
     * "modules/devices/img/uploads/" first gets the fixed image host put in front of it. An empty
     * path loads the fallback resource itself. In both cases imgId is the placeholder while
     * loading and the image shown if loading fails, and dontAnimate skips the fade.
     */
    private void updateImage(String imagePath, int imgId, CircleImageView circleImageView) {
        if (!TextUtils.isEmpty(imagePath)) {
            // Uploaded images are stored as server-relative paths
            if (imagePath.contains("modules/devices/img/uploads/")) {
                imagePath = "https://images.example/" + imagePath;
            }
            Log.e("updatapath", imagePath);
            RequestBuilder<Drawable> requestBuilder = Glide.with(mContext)
                    .load(imagePath)
                    .dontAnimate();
            RequestBuilder<Drawable> requestErrorBuilder = requestBuilder.error(imgId);
            RequestBuilder<Drawable> requestPlaceholderBuilder = requestErrorBuilder.placeholder(imgId);
            requestPlaceholderBuilder.into(circleImageView);
        } else {
            RequestBuilder<Drawable> requestBuilder = Glide.with(mContext)
                    .load(imgId)
                    .dontAnimate();
            RequestBuilder<Drawable> requestErrorBuilder = requestBuilder.error(imgId);
            RequestBuilder<Drawable> requestPlaceholderBuilder = requestErrorBuilder.placeholder(imgId);
            requestPlaceholderBuilder.into(circleImageView);
        }
    }
}
