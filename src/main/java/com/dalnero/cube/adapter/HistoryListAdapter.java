/*
 * Shows location history as a timeline in a RecyclerView. Each row gets a date, an address, a time
 * line built from the timestamps, the source and the speed, and rounded coordinates shown only
 * when a preference allows. A missing address starts an asynchronous GeocoderHelper lookup. The
 * result is stored on the bean and written to whichever TextView currently carries that bean as
 * its tag, found through the RecyclerView captured in onCreateViewHolder. Row taps report the
 * bound position to the OnItemClickListener.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.cube.utility.GeocoderHelper;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.TimeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

public class HistoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context con;
    private ArrayList<LocationHistoryBean> mDatas;


    public HistoryListAdapter(ArrayList<LocationHistoryBean> mDatas, Context con) {
        this.mDatas = mDatas;
        this.con = con;
        // The geocoder is created here, although its field is declared further down.
        geocoderHelper = new GeocoderHelper(con);
    }

    public void notifyData(ArrayList<LocationHistoryBean> mDatas) {
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }

    /**
     * Captured from the first onCreateViewHolder call, where the parent is the RecyclerView;
     * getAddressInfo searches it for tagged views.
     */
    private RecyclerView recyclerView;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (recyclerView == null) {
            recyclerView = (RecyclerView) parent;
        }
        View view = LayoutInflater.from(con).inflate(R.layout.list_item_history, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final LocationHistoryBean bean = mDatas.get(position);
        // Only the first row hides the top timeline line; every other row sets it back to
        // visible, so a recycled first-row holder shows it again.
        if (position == 0) {
            ((MyViewHolder) holder).vFirstLine.setVisibility(View.INVISIBLE);
        } else {
            ((MyViewHolder) holder).vFirstLine.setVisibility(View.VISIBLE);
        }
        ((MyViewHolder) holder).tvDate.setText(bean.getMonth());
        ((MyViewHolder) holder).tvAddress.setTag(bean);
        // The bean was just set as the address view's tag, so a later geocoder result can find
        // this view; the text is cleared so a recycled holder doesn't show the previous row's
        // address.
        if (TextUtils.isEmpty(bean.getAddress())) {
            ((MyViewHolder) holder).tvAddress.setText("");
            getAddressInfo(bean);
        } else {
            ((MyViewHolder) holder).tvAddress.setText(bean.getAddress());
        }
        String timeStr = "";
        // If either the start or the end time is empty, the point's timestamp is shown; otherwise
        // the start time is shown.
        if (TextUtils.isEmpty(bean.getStart_time()) || TextUtils.isEmpty(bean.getEnd_time())) {
            timeStr = TimeUtil.gmtToLocalTimeInHourMinSec(bean.getTimestamp());
            if (bean.getSource() != null && bean.getSource().length() <= 6) {

            }
        } else {
            timeStr = TimeUtil.gmtToLocalTimeInHourMinSec(bean.getStart_time());
        }
        // Empty or APP sources show the time alone. WIFI appends the source. A source longer than
        // 6 characters replaces the time entirely. Any other source appends speed and source, e.g.
        // source GPS and speed "10" give time + "  6mph  GPS".
        if (!TextUtils.isEmpty(bean.getSource()) && !bean.getSource().equalsIgnoreCase("APP")) {
            if (bean.getSource().equalsIgnoreCase("WIFI")) {
                timeStr += "  " + bean.getSource();
            } else if (bean.getSource().length() > 6) {
                timeStr = bean.getSource();
            } else {
                if (!TextUtils.isEmpty(bean.getSpeed())) {
                    int speed = 0;
                    try {
                        // A non-numeric speed leaves speed at 0, so no speed text is added.
                        speed = Integer.parseInt(bean.getSpeed());
                    } catch (NumberFormatException e) {

                    }
                    if (speed > 0) {
                        if (speed < 1) {
                            timeStr += "  < 1mph";
                        } else {
                            // Multiplies by the kilometre-to-mile factor and truncates: 10 gives
                            // 6.21, shown as 6mph; 1 gives 0.62, truncated to 0 and shown as "<
                            // 1mph".
                            int valueMph = (int) (speed * 0.6213712f);
                            if (valueMph < 1) {
                                timeStr += "  < 1mph";
                            } else {
                                timeStr += "  " + valueMph + "mph";
                            }
                        }

                    }
                }
                timeStr += "  " + bean.getSource();
            }

        }
        ((MyViewHolder) holder).tvTime.setText(timeStr);
        if (bean.getLat() != null && bean.getLng() != null) {
            double latValue = bean.getLat();
            // new BigDecimal(double) takes the exact binary value, which is then rounded half-up
            // to 6 decimals; for example, 22.5432109 shows as 22.543211.
            BigDecimal bigLat = new BigDecimal(latValue);
            latValue = bigLat.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
            String latText = "Lat: " + latValue;
            double lngValue = bean.getLng();
            BigDecimal bigLng = new BigDecimal(lngValue);
            lngValue = bigLng.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
            latText += ", Lon: " + lngValue;
            // Coordinates appear only when the stored lat/lng preference flag is set; otherwise
            // the view is removed from the layout.
            if (SharedPreferencesHelper.getInstance().getLatLngFlag()) {
                ((MyViewHolder) holder).tvLatlng.setText(latText);
                ((MyViewHolder) holder).tvLatlng.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).tvLatlng.setVisibility(View.GONE);
            }
        } else {
            ((MyViewHolder) holder).tvLatlng.setVisibility(View.GONE);
        }
        LogUtils.i("HistoryListAdapter", "HistoryListAdapter onBindViewHolder: " + bean.toString());
        ((MyViewHolder) holder).llContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound; a listener must be set
                // before rows are tapped.
                onItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (mDatas != null) ? mDatas.size() : 0;
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private OnItemClickListener onItemClickListener;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDate;
        private TextView tvAddress;
        private TextView tvTime;
        private TextView tvLatlng;
        private LinearLayout llContainer;
        private View vFirstLine;

        public MyViewHolder(View view) {
            super(view);
            tvDate = view.findViewById(R.id.tv_date);
            tvAddress = view.findViewById(R.id.tv_address);
            tvTime = view.findViewById(R.id.tv_time);
            tvLatlng = view.findViewById(R.id.tv_latlng);
            llContainer = view.findViewById(R.id.ll_container);
            vFirstLine = view.findViewById(R.id.v_first_line);
        }
    }

    private GeocoderHelper geocoderHelper;

    /**
     * The lookup runs asynchronously. On success the address is saved on the bean, so later binds
     * skip the lookup, and the view is found by its tag; a null result means the row has scrolled
     * away or been rebound.
     */
    private void getAddressInfo(final LocationHistoryBean bean) {

        geocoderHelper.addGeocoderTasks(bean.getLat(), bean.getLng(), new GeocoderHelper.OnResult() {
            @Override
            public void onSuccess(String sucess) {
                bean.setAddress(sucess);
                TextView textView = (TextView) recyclerView.findViewWithTag(bean);
                if (textView != null) {
                    textView.setText(bean.getAddress());
                }

            }

            @Override
            public void onFailed(String cause) {
                // On failure the bean's address stays empty, so the next bind of this row starts
                // another lookup.
                TextView textView = (TextView) recyclerView.findViewWithTag(bean);
                if (textView != null) {
                    textView.setText("");
                }
            }
        });

    }
}
