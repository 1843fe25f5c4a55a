/*
 * Builds a custom map info window from the BleConnStateData record stored as the marker's tag.
 * getInfoWindow inflates a fresh popup on every call, picks a default device icon from the
 * record's IMEI, address and hardware fields, and loads that icon through updateImage with Glide.
 * It then fills the title and snippet from the marker and colours the popup from the dark-mode
 * preference.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapPopupOldAdapter implements GoogleMap.InfoWindowAdapter {

    private static final String TAG = "MapPopupOldAdapter";
    LayoutInflater inflater;
    private Context context;
    public MapPopupOldAdapter(Context ctx, LayoutInflater inflater) {
        context = ctx;
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View myContentView = inflater.inflate(R.layout.markoptions_popup_infowindow, null);
        LinearLayout bg_layout = myContentView.findViewById(R.id.nb_markoption_bg);
        ImageView iv_triangle = myContentView.findViewById(R.id.iv_triangle);
        final ImageView icon = myContentView.findViewById(R.id.icon);
        // The tag must be a BleConnStateData: any other type throws ClassCastException, and a null
        // tag fails at the first getter below.
        BleConnStateData mdata = (BleConnStateData) marker.getTag();
        String img_url = "";
        int defaultResource = R.drawable.device_cube;
        // "".equals accepts a null IMEI, and the null test runs before getImei().equals, so a null
        // IMEI falls through to the hardware checks. A non-empty IMEI that differs from the
        // address picks the GPS icon. Otherwise two pairs of hardware strings pick the pro or
        // shadow icon, and any other value keeps the cube icon.
        if (!"".equals(mdata.getImei()) && mdata.getImei() != null && !mdata.getImei().equals(mdata.getAddress())) {
            defaultResource = R.drawable.device_gps;
        } else {
            if ("Dia_002".equals(mdata.getHardware()) || "cube pro-531".equals(mdata.getHardware())) {
                defaultResource = R.drawable.device_pro;
            } else if ("Dia_003".equals(mdata.getHardware()) || "shadow-531".equals(mdata.getHardware())){
                defaultResource = R.drawable.device_shadow;
            }
        }
        // img_url is still empty here, so updateImage loads defaultResource directly.
        updateImage(img_url,defaultResource,icon);
        TextView tvTitle = myContentView.findViewById(R.id.title);
        tvTitle.setText(marker.getTitle());
        TextView tvSnippet = ((TextView) myContentView.findViewById(R.id.snippet));
        // GONE removes the snippet's space, so a marker with no snippet gets a popup with only the
        // title.
        if (TextUtils.isEmpty(marker.getSnippet())) {
            tvSnippet.setVisibility(View.GONE);
        } else {
            tvSnippet.setVisibility(View.VISIBLE);
            tvSnippet.setText(marker.getSnippet());
        }

        // The flag is read on each call, so a theme change shows on the next popup drawn.
        if(SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg_dark));
            iv_triangle.setImageResource(R.drawable.triangle_down_dark);
            tvTitle.setTextColor(context.getResources().getColor(R.color.prox_white));
            tvSnippet.setTextColor(context.getResources().getColor(R.color.prox_white));
        }else{
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg));
            iv_triangle.setImageResource(R.drawable.triangle_down);
            tvTitle.setTextColor(context.getResources().getColor(R.color.prox_black));
            tvSnippet.setTextColor(context.getResources().getColor(R.color.prox_black));
        }

        LogUtils.i(TAG,"getInfoWindowA  snippet "+marker.getSnippet());
        LogUtils.i(TAG,"getInfoWindowA  title "+marker.getTitle());
        LogUtils.i(TAG,"getInfoWindowA  id "+marker.getId());
        return myContentView;
    }

    /**
     * A non-empty url that contains the uploads path gets a fixed host prefixed; other non-empty
     * urls load as given, with the default drawable shown if the load fails. An empty url loads
     * the default drawable itself, with no animation.
     */
    private void updateImage(String url,int defaultResource,ImageView iv_dev_pic){
        if (!TextUtils.isEmpty(url)) {
            String requestUrl = url;
            if (requestUrl.contains("modules/devices/img/uploads/")) {
                requestUrl = "https://net.devices.example/" + requestUrl;
            }
            Glide.with(context)
                    .load(requestUrl)
                    .error(defaultResource)
                    .into(iv_dev_pic);
        } else {
            Glide.with(context)
                    .load(defaultResource)
                    .dontAnimate()
                    .error(defaultResource)
                    .placeholder(defaultResource)
                    .into(iv_dev_pic);
        }
    }

    /**
     * The map calls this only when getInfoWindow returns null; a null here leaves the map's
     * default window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
