/*
 * Binds a list of DeviceFenceBean rows to swipeable list items, each with a name, an address,
 * three toggles and a delete button. Tapping a row opens DeviceVirtualFenceActivity for a result,
 * passing the bean, so the context must be an Activity. Each toggle flips one boolean on the bean
 * in place and sends only that field, with the id, through saveDeviceFence; that method posts a
 * NetMessageEvent on EventBus once the update call succeeds. Delete calls Api.removeFenseById, and
 * when the parsed reply's result is true it removes the bean from the shared list, refreshes, and
 * reports the new size to the listener given to setOnDeviceDelListener.
 */
package com.dalnero.cube.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.nbiot.model.DeviceFenceBean;
import com.dalnero.nbiot.ui.device.DeviceVirtualFenceActivity;
import com.dalnero.nbiot.ui.device.DeviceVirtualFenceListActivity;
import com.dalnero.nbiot.view.SwipeRevealLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FenceListAdapter extends BaseAdapter {

    /**
     * This holds the caller's list itself, so a successful delete removes the item from the
     * caller's list as well.
     */
    private List<DeviceFenceBean> beans;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Must be set before any delete can succeed, because the success path calls it directly.
     */
    private onDeviceDelListener delListener;

    public FenceListAdapter(Context context, List<DeviceFenceBean> beans) {
        this.beans = beans;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the backing list reference and redraws, so positions from then on index the new list.
     */
    public void notifyData(List<DeviceFenceBean> beans) {
        this.beans = beans;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the view can be shown before any data arrives.
        return (beans == null) ? 0 : beans.size();
    }

    @Override
    public Object getItem(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift down after a delete.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Every listener below captures this bean and is reattached on every bind, so a recycled
        // view always acts on the row it currently shows.
        DeviceFenceBean bean = beans.get(position);

        if (convertView == null) {
            // Inflated without a parent, and the holder is cached in the view's tag so recycled
            // views skip the findViewById calls.
            convertView = inflater.inflate(R.layout.list_item_fence, null);
            holder = new ViewHolder();
            holder.llFence = convertView.findViewById(R.id.ll_fence);
            holder.tvFenceName = convertView.findViewById(R.id.tv_fence_name);
            holder.tvFenceAddress = convertView.findViewById(R.id.tv_fence_address);
            holder.tbFence = convertView.findViewById(R.id.tb_fence);
            holder.tbAlertEnter = convertView.findViewById(R.id.tb_alert_enter);
            holder.tbAlertExit = convertView.findViewById(R.id.tb_alert_exit);
            holder.btnDelete = convertView.findViewById(R.id.btnDelete);
            holder.llContainer = convertView.findViewById(R.id.ll_container);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LogUtils.i("DeviceFenceActivity", "DeviceFenceActivityStringABC " + bean.toString());

        holder.tvFenceName.setText(bean.placeName);
        holder.tvFenceAddress.setText(bean.address);
        holder.llFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DeviceVirtualFenceActivity.class);

                intent.putExtra("bean", bean);
                ((Activity) context).startActivityForResult(intent, DeviceVirtualFenceListActivity.REQUEST_CODE_FENCE);
            }
        });
        // The checked states are set explicitly from the bean each time, because a recycled view
        // still carries the previous row's toggle states.
        if (bean.enable) {
            holder.tbFence.setChecked(true);
        } else {
            holder.tbFence.setChecked(false);
        }
        if (bean.enterEnable) {
            holder.tbAlertEnter.setChecked(true);
        } else {
            holder.tbAlertEnter.setChecked(false);
        }
        if (bean.exitEnable) {
            holder.tbAlertExit.setChecked(true);
        } else {
            holder.tbAlertExit.setChecked(false);
        }
        // The ToggleButton changes its own checked state on click, and this flips the bean to
        // match; for example, enable false becomes true and is sent as type 0 with true.
        holder.tbFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.enable) {
                    bean.enable = false;
                } else {
                    bean.enable = true;
                }
                // The type selects which single field is sent: 0 is enable, 1 is enterEnable, 2 is
                // exitEnable.
                saveDeviceFence(bean, 0, bean.enable);
            }
        });
        holder.tbAlertEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.enterEnable) {
                    bean.enterEnable = false;
                } else {
                    bean.enterEnable = true;
                }
                saveDeviceFence(bean, 1, bean.enterEnable);
            }
        });
        holder.tbAlertExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.exitEnable) {
                    bean.exitEnable = false;
                } else {
                    bean.exitEnable = true;
                }
                saveDeviceFence(bean, 2, bean.exitEnable);
            }
        });
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Api.removeFenseById(context, bean._id, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.isSuccessful()) {
                            try {
                                Gson gson = new Gson();
                                // The delete reply is parsed as a DeviceFenceBean, and only its
                                // result flag is read.
                                DeviceFenceBean bean1 = gson.fromJson(response.body(), DeviceFenceBean.class);
                                if (response.code() == 200 && bean1 != null) {
                                    if (bean1.result) {
                                        // List.remove(Object) drops the first element equal to
                                        // this bean, after which the list is redrawn and the
                                        // remaining count is reported; three rows become two, and
                                        // the listener receives 2.
                                        beans.remove(bean);
                                        FenceListAdapter.this.notifyDataSetChanged();
                                        delListener.onDeviceDelete(beans.size());
                                    }

                                }

                            } catch (JsonSyntaxException e) {
                            }
                        }
                    }
                });
            }
        });
        // Closes the swipe layout without animation so that a recycled row never appears already
        // swiped open.
        if (!holder.llContainer.isClosed()) {
            holder.llContainer.close(false);
        }
        return convertView;
    }

    /**
     * Builds a JSON object holding the id and one flag. For type 1 with true this gives id plus
     * "enterEnable": true.
     */
    private void saveDeviceFence(DeviceFenceBean bean, int type, boolean value) {
        JSONObject item = new JSONObject();
        String jsonData = "";
        try {
            item.put("id", bean._id);
            if (type == 0)
                item.put("enable", value);
            if (type == 1)
                item.put("enterEnable", value);
            if (type == 2)
                item.put("exitEnable", value);
            jsonData = item.toString();
        } catch (JSONException e) {
        }
        // Only onSuccess is handled, so the bean keeps its flipped value whatever the server does.
        Api.updateFenseById(context, jsonData,

                new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LogUtils.i("updateFenseById", response.body().toString());

                        // Broadcasts a sync request on the default EventBus so that subscribers
                        // elsewhere can reload fence data after the update.
                        NetMessageEvent event = new NetMessageEvent();
                        event.setRequest("com.shenzhen.android.cube.fence_data_sync");
                        EventBus.getDefault().post(event);
                    }
                });


    }

    /**
     * Caches the row's views, so a bind only sets values and listeners.
     */
    class ViewHolder {
        LinearLayout llFence;
        TextView tvFenceName;
        TextView tvFenceAddress;
        ToggleButton tbFence;
        ToggleButton tbAlertEnter;
        ToggleButton tbAlertExit;
        Button btnDelete;
        SwipeRevealLayout llContainer;
    }

    /**
     * Receives the number of rows left after each successful delete.
     */
    public interface onDeviceDelListener {
        void onDeviceDelete(int count);
    }

    public void setOnDeviceDelListener(onDeviceDelListener listener) {
        this.delListener = listener;
    }
}
