/*
 * Picks and fills a custom info window based on marker text embedded in the marker title.
 * getInfoWindow checks the title for three markers in a fixed order, inflates the same popup
 * layout for any match, and passes it to one of three fill methods. Each fill method sets the
 * title text, then applies a dark or light background, pointer triangle and text colour from the
 * shared dark-mode preference. A title that matches no marker yields null, so the map falls back
 * to getInfoContents.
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
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapPopupOldNB2Adapter implements GoogleMap.InfoWindowAdapter {

    private static final String TAG = "MapPopupOldNB2Adapter";
    LayoutInflater inflater;
    private Context context;
    public MapPopupOldNB2Adapter(Context ctx, LayoutInflater inflater) {
        context = ctx;
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View myContentView = null;
        // The order of tests decides the case: a title containing both ";url:" and "Safe Place:"
        // or "AlertLocation:" is shown as a last location.
        if (!TextUtils.isEmpty(marker.getTitle()) && marker.getTitle().contains(";url:")) {//last location
            myContentView = inflater.inflate(R.layout.markoptions_popup_infowindow_nb_3, null);
            lastLocationPop(myContentView, marker);
        }else if(!TextUtils.isEmpty(marker.getTitle()) && marker.getTitle().contains("Safe Place:")) {
            myContentView = inflater.inflate(R.layout.markoptions_popup_infowindow_nb_3, null);
            safePlaceLocationPop(myContentView,marker);
        }else if(!TextUtils.isEmpty(marker.getTitle()) && marker.getTitle().contains("AlertLocation:")) {
            myContentView = inflater.inflate(R.layout.markoptions_popup_infowindow_nb_3, null);
            alterLocationPop(myContentView,marker);
        }
        // Stays null when the title is empty or matches no marker.
        return myContentView;
    }


    @Override
    public View getInfoContents(Marker marker) {
        // Also null, so an unmatched title leaves the map to draw its default window.
        return null;
    }

    /**
     * Returns the text between "time:" and the first ";url:", so the title must have "time:"
     * before ";url:". Example: "time:10:05;url:x" gives startIndex 0+5=5 and endIndex 10, yielding
     * "10:05". If ";url:" is absent, endIndex is -1 and substring throws.
     */
    private String getTime(String info) {
        String sub = info;
        String startKey = "time:";
        String endKey = ";url:";
        int startIndex = sub.indexOf(startKey, 0) + startKey.length();
        int endIndex = sub.indexOf(endKey, 0);
        return info.substring(startIndex, endIndex);
    }

    /**
     * Returns the text between "AlertLocation:" and ";ID:". Example: "AlertLocation:Door
     * open;ID:7" gives startIndex 0+14=14 and endIndex 23, yielding "Door open". The title must
     * contain ";ID:" after the marker, or substring throws.
     */
    private String getAlertMsg(String info) {
        String sub = info;
        String startKey = "AlertLocation:";
        String endKey = ";ID:";
        int startIndex = sub.indexOf(startKey, 0) + startKey.length();
        int endIndex = sub.indexOf(endKey, 0);
        return info.substring(startIndex, endIndex);
    }

    private void lastLocationPop(View myContentView, Marker marker) {
        LinearLayout bg_layout = myContentView.findViewById(R.id.nb_markoption_bg);
        ImageView iv_triangle = myContentView.findViewById(R.id.iv_triangle);

        /**Popup Title*/
        TextView tvTitle = myContentView.findViewById(R.id.title);

        // Only the extracted time is shown; the URL and any later text in the title are dropped.
        tvTitle.setText(getTime(marker.getTitle()));


        // The preference is read each time a popup is built, so the theme in force at display time
        // decides the colours.
        if(SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg_dark));
            iv_triangle.setImageResource(R.drawable.triangle_down_dark);
            tvTitle.setTextColor(context.getResources().getColor(R.color.prox_white));
        }else{
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg));
            iv_triangle.setImageResource(R.drawable.triangle_down);
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));
        }
    }


    private void safePlaceLocationPop(View myContentView, Marker marker) {
        LinearLayout bg_layout = myContentView.findViewById(R.id.nb_markoption_bg);
        ImageView iv_triangle = myContentView.findViewById(R.id.iv_triangle);

        /**Popup Title*/
        TextView tvTitle = myContentView.findViewById(R.id.title);

        // Safe-place popups show the whole title, including the "Safe Place:" marker text.
        tvTitle.setText(marker.getTitle());


        if(SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg_dark));
            iv_triangle.setImageResource(R.drawable.triangle_down_dark);
            tvTitle.setTextColor(context.getResources().getColor(R.color.prox_white));
        }else{
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg));
            iv_triangle.setImageResource(R.drawable.triangle_down);
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));
        }
    }

    /**
     * Fills alert popups: the title is cut down to the alert message by getAlertMsg.
     */
    private void alterLocationPop(View myContentView,Marker marker){
        LinearLayout bg_layout = myContentView.findViewById(R.id.nb_markoption_bg);
        ImageView iv_triangle = myContentView.findViewById(R.id.iv_triangle);

        /**Popup Title*/
        TextView tvTitle = myContentView.findViewById(R.id.title);

        ImageView icon_cancel_alert = myContentView.findViewById(R.id.icon_alert_cancel);
        // The cancel icon is hidden in the shared layout by default and shown only for alerts.
        icon_cancel_alert.setVisibility(View.VISIBLE);

        tvTitle.setText(getAlertMsg(marker.getTitle()));


        // The close icon has a separate drawable per theme, so it stays visible against either
        // background.
        if(SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg_dark));
            iv_triangle.setImageResource(R.drawable.triangle_down_dark);
            tvTitle.setTextColor(context.getResources().getColor(R.color.prox_white));
            icon_cancel_alert.setImageResource(R.drawable.icons_close_2);
        }else{
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg));
            iv_triangle.setImageResource(R.drawable.triangle_down);
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));
            icon_cancel_alert.setImageResource(R.drawable.icons_close);
        }
    }
}
