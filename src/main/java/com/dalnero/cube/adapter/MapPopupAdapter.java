/*
 * Builds the whole info window for a Google Maps marker whose tag must be a BleConnStateData. A
 * device icon is chosen from the bean's IMEI and hardware string. Title and snippet come from the
 * marker, long snippets get a fixed width, and the colours follow the dark-mode preference.
 * Because getInfoWindow returns a view, the map uses it as the full window and does not use
 * getInfoContents.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MapPopupAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater;

    private Context context;

    public MapPopupAdapter(Context context, LayoutInflater inflater) {

        this.context = context;
        this.inflater = inflater;
        LogUtils.i("NetMainActivity", " getNBMarkerOptions localorbit connected: MapPopupAdapter ");
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A fresh view is inflated for every info window request.
        View vv = inflater.inflate(R.layout.markoptions_popup_infowindow_new, null);

        LinearLayout background = vv.findViewById(R.id.nb_markoption_bg);
        ImageView triangle = vv.findViewById(R.id.iv_triangle);

        ImageView marker_icon = vv.findViewById(R.id.icon);
        BleConnStateData bean = (BleConnStateData) marker.getTag();
        // The url stays empty, so updateImage always loads the chosen drawable resource.
        String url = "";
        int defRes;
        // A non-empty IMEI that differs from the address selects the GPS icon. Otherwise specific
        // hardware strings select the pro or shadow icon, and anything else falls back to the cube
        // icon.
        if (!"".equals(bean.getImei())&&bean.getImei() != null && !bean.getImei().equals(bean.getAddress())) {
            defRes = R.drawable.device_gps;
        } else {
            if ("Dia_002".equals(bean.getHardware())||"cube pro-531".equals(bean.getHardware())) {
                defRes = R.drawable.device_pro;
            } else if ("Dia_003".equals(bean.getHardware())||"shadow-531".equals(bean.getHardware())) {
                defRes = R.drawable.device_shadow;
            } else {
                defRes = R.drawable.device_cube;
            }
        }
        updateImage(url, defRes, marker_icon);
        TextView title = vv.findViewById(R.id.title);
        title.setText(marker.getTitle());
        TextView snippet = vv.findViewById(R.id.snippet);

        // The icon is hidden when the snippet is exactly "Connected" and shown otherwise.
        if ("Connected".equals(marker.getSnippet())) {
            marker_icon.setVisibility(View.GONE);
        } else {
            marker_icon.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(marker.getSnippet())) {
            snippet.setVisibility(View.GONE);
        } else {
            snippet.setVisibility(View.VISIBLE);
            // A snippet longer than 20 characters gets a fixed width of 160dp, converted to
            // pixels; at density 2.0 that is 320px.
            if (marker.getSnippet() != null && marker.getSnippet().length() > 20) {
                ViewGroup.LayoutParams lp = snippet.getLayoutParams();
                lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        160,
                        context.getResources().getDisplayMetrics());
                snippet.setLayoutParams(lp);
            }
            snippet.setText(marker.getSnippet());
        }

        // The dark-mode preference swaps the background, the pointer triangle and both text
        // colours together.
        if (SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            background.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg_dark));
            triangle.setImageResource(R.drawable.triangle_down_dark);
            snippet.setTextColor(context.getResources().getColor(R.color.prox_white));
            title.setTextColor(context.getResources().getColor(R.color.prox_white));
        } else {
            background.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg));
            triangle.setImageResource(R.drawable.triangle_down);
            snippet.setTextColor(context.getResources().getColor(R.color.prox_black));
            title.setTextColor(context.getResources().getColor(R.color.prox_black));
        }

        LogUtils.i("NetMainActivity", " getNBMarkerOptions localorbit connected: adfaf ");
        return vv;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LogUtils.i("NetMainActivity", " getNBMarkerOptions localorbit connected: fadfadf ");
        return null;
    }

    /**
     * A non-empty url containing the uploads path gets a host prefix and falls back to the given
     * drawable on error. An empty url loads the drawable itself, with no animation, using the same
     * drawable as placeholder and error.
     */
    private void updateImage(String url, int type, ImageView view) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("modules/devices/img/uploads/")) {
                url = "https://net.devices.example/" + url;
            }
            Glide.with(context)
                    .load(url)
                    .error(type)
                    .into(view);
        } else {
            Glide.with(context)
                    .load(type)
                    .dontAnimate()
                    .error(type)
                    .placeholder(type)
                    .into(view);
        }
    }

    /**
     * Returns R.drawable.device_default for any product_type.
     */
    private final int getProductTypeIcon(String product_type) {

        int type = R.drawable.device_default;

        return type;
    }

}
