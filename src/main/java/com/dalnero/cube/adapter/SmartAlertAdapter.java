/*
 * Binds smart reminder beans to swipeable rows, each with a name, an on/off toggle and a delete
 * button revealed by swiping. Rows are identified by each bean's id time stamp, which is stored as
 * the tag of the name view, and every callback reports that stamp rather than a position. The same
 * stamp is used by the list-editing methods to find, replace, add or remove beans before the list
 * is redrawn. A single swipeEnable flag controls both swiping and the enabled state of every row's
 * controls.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.model.SmartReminderBean;
import com.dalnero.cube.utility.LogUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.List;

public class SmartAlertAdapter extends BaseAdapter {
    private final Context mContext;
    private List<SmartReminderBean> list;
    private DeleteButtonListener mDeleteButtonListener;
    /**
     * Height of the last row bound in getView, exposed through getItemHeight; a freshly inflated
     * row has not been laid out yet, so it reports 0 until a recycled, measured row is bound.
     */
    private int itemHeight = 0;
    /**
     * Starts true; when false, rows cannot be swiped open and their switch, layout and name are
     * disabled on the next redraw.
     */
    private boolean swipeEnable;
    protected static final String TAG = "SmartAlertAdapter";

    public interface DeleteButtonListener {
        void onClickItem(String timeStamp);

        void onDeleteItem(String timeStamp);

        void onCheckedChanged(String timeStamp, boolean ischecked);
    }

    public SmartAlertAdapter(Context context, List<SmartReminderBean> list) {
        this.mContext = context;
        this.list = list;
        this.swipeEnable = true;
    }

    public void setAdapter(List<SmartReminderBean> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    public boolean isSwipeEnable() {
        return swipeEnable;
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        notifyDataSetChanged();
    }

    public List<SmartReminderBean> getList() {
        return list;
    }

    /**
     * Does nothing when no bean has this stamp or when the list or stamp is null, because
     * containsIndex then returns a negative value.
     */
    public void removeDevice(String timeStamp) {
        int index = containsIndex(timeStamp);
        if (index >= 0) {
            list.remove(index);
            notifyDataSetChanged();
        }
    }

    public void addItem(SmartReminderBean bean) {
        list.add(bean);
        notifyDataSetChanged();
    }

    /**
     * Returns -2 for a null list or key, -1 when no bean matches, and otherwise the index of the
     * first match; callers only check for >= 0, so both negatives mean not found.
     */
    private int containsIndex(String timeStamp) {
        if (list == null || timeStamp == null)
            return -2;
        for (int i = 0; i < list.size(); i++) {
            if (timeStamp.equals(list.get(i).getIdTimeStamp()))
                return i;
        }
        return -1;
    }

    /**
     * Same search, keyed by the bean's own stamp; a null bean or a null stamp gives -2.
     */
    private int containsIndex(SmartReminderBean smartReminderBean) {
        if (list == null || smartReminderBean == null || smartReminderBean.getIdTimeStamp() == null)
            return -2;
        for (int i = 0; i < list.size(); i++) {
            if (smartReminderBean.getIdTimeStamp().equals(list.get(i).getIdTimeStamp()))
                return i;
        }
        return -1;
    }

    /**
     * Works as an upsert: with stamps [A, B] in the list, a bean stamped B replaces index 1, while
     * a bean stamped C is appended at index 2.
     */
    public void updateItem(SmartReminderBean bean) {
        int position = containsIndex(bean);
        if (position >= 0) {
            list.set(position, bean);
            notifyDataSetChanged();
        } else {
            list.add(bean);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        this.list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Linear search that returns the first bean with this stamp, or null when none matches.
     */
    public SmartReminderBean getBean(String timeStamp) {
        for (int i = 0; i < list.size(); i++) {
            if (timeStamp.equals(list.get(i).getIdTimeStamp()))
                return list.get(i);
        }
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        SmartReminderBean bean;
        ViewHolder viewHolder;

        // A new row is tagged with its bean's stamp before the listeners are built, because every
        // listener reads the stamp from that tag when it fires.
        if (convertView == null) {
            bean = list.get(position);
            convertView = layoutInflater.inflate(
                    R.layout.smartalert_listview, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.swipeMenuLayout = convertView.findViewById(R.id.swipe_item);
            viewHolder.devName = convertView.findViewById(R.id.smartalert_name);
            viewHolder.devLayout = convertView.findViewById(R.id.smartalert_layout);
            viewHolder.smartSwitch = convertView.findViewById(R.id.smartalert_switcher);
            viewHolder.btn_delete = convertView.findViewById(R.id.btnDelete);

            viewHolder.devName.setTag(bean.getIdTimeStamp());

            viewHolder.devLayout.setOnClickListener(new MyClickListener(convertView, viewHolder));
            viewHolder.devName.setOnClickListener(new MyClickListener(convertView, viewHolder));
            viewHolder.smartSwitch.setOnCheckedChangeListener(new MySwitchListener(viewHolder));//按钮自己的监听器
            viewHolder.btn_delete.setOnClickListener(new MyClickListener(convertView, viewHolder));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // The name view's tag holds the stamp of the bean this recycled view last showed; the
            // bean is found again by that stamp instead of by position.
            String id = (String) viewHolder.devName.getTag();
            bean = id == null ? null : getBean(id);

            // If the recycled view showed a different bean, a new holder and new listeners are
            // built and the tag is reset, so callbacks report the bean at this position; if the
            // stamp matches, the cached holder and listeners are kept.
            if (id == null || !id.equals(list.get(position).getIdTimeStamp())) {
                viewHolder = new ViewHolder();
                viewHolder.swipeMenuLayout = convertView.findViewById(R.id.swipe_item);
                viewHolder.devName = convertView.findViewById(R.id.smartalert_name);
                viewHolder.devLayout = convertView.findViewById(R.id.smartalert_layout);
                viewHolder.smartSwitch = convertView.findViewById(R.id.smartalert_switcher);
                viewHolder.btn_delete = convertView.findViewById(R.id.btnDelete);

                bean = list.get(position);
                viewHolder.devName.setTag(bean.getIdTimeStamp());

                viewHolder.devLayout.setOnClickListener(new MyClickListener(convertView, viewHolder));
                viewHolder.devName.setOnClickListener(new MyClickListener(convertView, viewHolder));
                viewHolder.smartSwitch.setOnCheckedChangeListener(new MySwitchListener(viewHolder));//按钮自己的监听器
                viewHolder.btn_delete.setOnClickListener(new MyClickListener(convertView, viewHolder));

                convertView.setTag(viewHolder);
            }
        }

        itemHeight = convertView.getHeight();
        viewHolder.devName.setText(bean.getLocationName());

        viewHolder.smartSwitch.setClickable(false);
        // Only an enable value of exactly 1 shows the toggle as on; any other value shows it off.
        viewHolder.smartSwitch.setChecked(bean.getIsEnable() == 1);
        viewHolder.smartSwitch.setClickable(true);

        // Applied on every bind so that a change made through setSwipeEnable reaches recycled rows
        // as well as new ones.
        viewHolder.swipeMenuLayout.setSwipeEnable(swipeEnable);
        viewHolder.smartSwitch.setEnabled(swipeEnable);
        viewHolder.devLayout.setEnabled(swipeEnable);
        viewHolder.devName.setEnabled(swipeEnable);

        LogUtils.i("SmartBean", "SmartBean bean: " + bean.getLocationName() + "  position: " + position);

        return convertView;
    }

    public void setDeleteButtonListener(DeleteButtonListener deleteButtonListener) {
        this.mDeleteButtonListener = deleteButtonListener;
    }

    /**
     * Reads the stamp from the name view's tag when the toggle changes, so it reports the bean the
     * row shows at that moment.
     */
    private class MySwitchListener implements CompoundButton.OnCheckedChangeListener {

        private ViewHolder viewHolder;

        public MySwitchListener(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.smartalert_switcher:
                    if (mDeleteButtonListener != null) {
                        String id = (String) viewHolder.devName.getTag();
                        mDeleteButtonListener.onCheckedChanged(id, isChecked);
                    }
                    break;
            }
        }
    }

    /**
     * The stored view is the row's root and is cast to SwipeMenuLayout, so the row layout's root
     * must be that type; the swipe menu is closed before the callback runs.
     */
    private class MyClickListener implements View.OnClickListener {

        private ViewHolder viewHolder;
        private View view;

        public MyClickListener(View view, ViewHolder viewHolder) {
            this.view = view;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnDelete:
                    ((SwipeMenuLayout) view).quickClose();
                    if (mDeleteButtonListener != null) {
                        String id = (String) viewHolder.devName.getTag();
                        mDeleteButtonListener.onDeleteItem(id);
                    }
                    break;
                // Tapping the row body or the name leads to the same item-click callback.
                case R.id.smartalert_layout:
                case R.id.smartalert_name:
                    ((SwipeMenuLayout) view).quickClose();
                    if (mDeleteButtonListener != null) {
                        String id = (String) viewHolder.devName.getTag();
                        mDeleteButtonListener.onClickItem(id);
                    }
                    break;
            }
        }
    }

    private class ViewHolder {
        private SwipeMenuLayout swipeMenuLayout;
        private TextView devName;
        private RelativeLayout devLayout;
        private ToggleButton smartSwitch;
        private TextView btn_delete;
    }
}
