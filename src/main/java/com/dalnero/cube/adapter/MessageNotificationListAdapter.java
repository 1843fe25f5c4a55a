/*
 * Feeds a SwipeRecyclerView with device message rows, each showing the alert or message text, a
 * localised send time, a colour for read or unread, and an image looked up in shared preferences
 * by the message's mac. Tapping a row marks it read locally and posts a JSON read flag to the
 * server. On success it refreshes the list and hands the message's imei and id to the registered
 * DeleteButtonListener, which must therefore be set before any row is tapped. The backing list is
 * swapped through setList or notifyDataSetChanged(List), and a null list counts as empty.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.draglist.NotificatinoBaseAdapter;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.DeviceMessageModel;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageNotificationListAdapter extends NotificatinoBaseAdapter<MessageNotificationListAdapter.ViewHolder>{
	protected static final String TAG = "MessageNotificationListAdapter";

	private DeleteButtonListener mDeleteButtonListener;
	/**
	 * Taken only around the list swap in setList; binding and click handling read the list without
	 * it.
	 */
	private final Object mLock = new Object();

	private List<DeviceMessageModel> list;
	private Context mContext;

    /**
     * Handed to every holder created in onCreateViewHolder.
     */
    private SwipeRecyclerView mMenuRecyclerView;

    public MessageNotificationListAdapter(Context context, SwipeRecyclerView menuRecyclerView) {
		super(context);
		mMenuRecyclerView = menuRecyclerView;
		mContext = context;
	}
    
    /**
     * Stores the new list first so that the inherited no-argument refresh binds rows against it.
     */
    @Override
    public void notifyDataSetChanged(List<DeviceMessageModel> list) {
    	this.list = list;
        super.notifyDataSetChanged();
    }

	public void setList(List<DeviceMessageModel> list)
	{
		synchronized (mLock) {
			this.list = list;
		}
		notifyDataSetChanged();
	}

	/**
	 * 创建ViewHolder
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(getInflater().inflate(R.layout.notification_listview, parent, false));
        holder.mMenuRecyclerView = mMenuRecyclerView;
        return holder;
    }

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
        // A message with a msg payload shows its aps.alert text; otherwise the plain message field
        // is shown.
        final DeviceMessageModel deviceMsg = list.get(position);
		if (deviceMsg.msg != null) {
			// A non-null msg with an empty alert clears devName, so a recycled holder never
			// keeps the text of whichever row it showed before.
			if (!TextUtils.isEmpty(deviceMsg.msg.aps.alert)) {
				holder.devName.setText(deviceMsg.msg.aps.alert);
			} else {
				holder.devName.setText("");
			}
		} else {
			holder.devName.setText(deviceMsg.message);
		}

		// Empty send dates blank the time view, so a recycled holder never keeps an earlier row's
		// time.
		if (!TextUtils.isEmpty(deviceMsg.sendDate)) {
			holder.devTime.setText(DateUtil.UTC2LocalTimeHHMinDay(deviceMsg.sendDate));
		} else {
			holder.devTime.setText("");
		}

		// Read rows use text_color_map and unread rows use white; both branches set a colour
		// because holders are reused.
		if (deviceMsg.isRead) {
			holder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
		} else {
			holder.devName.setTextColor(mContext.getResources().getColor(R.color.white));
		}
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the item by the position captured at bind time and flags it read before
                // the request, so the next refresh shows it as read.
                DeviceMessageModel item = list.get(position);
                item.isRead = true;
                list.set(position, item);
                LogUtils.i(TAG, "updateReadFlag: " + item.toString());
                // The listener receives the clicked message's imei and id.
                final SharedDeviceBean bean = new SharedDeviceBean();
				bean.isRead = true;
				bean.id = item._id;
				bean.imei = item.imei;

                // Builds the body {"isRead": true, "id": <message _id>}; if put throws, content
                // keeps its initial value and the request is still sent.
                JSONObject jsObj = new JSONObject();
                String content = "";
                try {
                    jsObj.put("isRead", true);
                    jsObj.put("id", item._id);
                    content = jsObj.toString();
                } catch (JSONException e) {
                }

                // Only onSuccess is overridden, so a failed request leaves the local isRead flag
                // set but skips the refresh and the listener call.
                Api.updateDeviceInfo(mContext, "nb/api/message/updateReadFlag",
						content,
                        new StringCallback() {
                            @Override
                            public void onSuccess(Response<String> response) {
                                notifyDataSetChanged();
                                mDeleteButtonListener.onClickItem(bean.imei, bean.id);
                            }
                        });
            }
        });
		// Reads the path stored under the key mac + "ImagePath", with device_gps as the fallback
		// icon.
		updateImage(SharedPreferencesHelper.getInstance().getString(deviceMsg.mac + "ImagePath"), R.drawable.device_gps, holder.circleImageView);
	}

    @Override
    public int getItemCount() {
        if (list == null) return 0;
        return list.size();
    }

    /**
     * Paths containing the uploads segment are relative and get a fixed host prepended; an empty
     * path loads defaultIcon. The same icon serves as placeholder and error image.
     */
    private void updateImage(String path, int defaultIcon, CircleImageView circleImageView) {
		if (!TextUtils.isEmpty(path)) {
			if (path.contains("modules/devices/img/uploads/")) {
				path = "https://net.devices.example/" + path;
			}
            Log.e("updatapath",path);
			RequestBuilder<Drawable> apply =
					Glide.with(mContext).load(path).dontAnimate().error(defaultIcon).placeholder(defaultIcon);
			apply.into(circleImageView);
		} else {
			RequestBuilder<Drawable> apply = Glide.with(mContext).load(defaultIcon).dontAnimate().error(defaultIcon).placeholder(defaultIcon);
			apply.into(circleImageView);
		}
	}


	/**
	 * 自定义的ViewHolder，持有每个Item的的所有界面元素
	 */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout linearLayout;
		private TextView devName;
		private TextView devTime;
		private CircleImageView circleImageView;
        /**
         * Set by the adapter right after construction, not by the constructor.
         */
        SwipeRecyclerView mMenuRecyclerView;

        public ViewHolder(View view) {
			super(view);
            linearLayout = view.findViewById(R.id.item_new_layout);
			devName = view.findViewById(R.id.listview_dev_name);
			circleImageView = view.findViewById(R.id.iv_dev_image);

			linearLayout = view.findViewById(R.id.item_new_layout);
			devName = view.findViewById(R.id.listview_dev_name);
			devTime = view.findViewById(R.id.listview_dev_time);
			circleImageView = view.findViewById(R.id.iv_dev_image);
        }
    }


    public interface DeleteButtonListener {
    	void onClickItem(String address, String imei);
    }

    public void setDeleteButtonListener(DeleteButtonListener listener) {
    	this.mDeleteButtonListener = listener;
    }

}
