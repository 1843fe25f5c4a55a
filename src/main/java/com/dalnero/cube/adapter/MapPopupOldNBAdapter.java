/*
 * Renders info windows for markers whose titles encode their data as "key:value" fields separated
 * by semicolons. getInfoWindow picks a branch from the first marker text it finds (history, last
 * location, safe place or alert), inflates that branch's layout and hands it to a fill method. The
 * last-location path pulls name, image URL, charging, battery, live and hardware fields out of the
 * title with substring helpers. It then loads the device picture through Glide, sizes a battery
 * bar and sets a live label. Every fill method ends by applying dark or light colours from the
 * shared preference, and unmatched titles return null.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapPopupOldNBAdapter implements GoogleMap.InfoWindowAdapter {

    private static final String TAG = "MapPopupOldNBAdapter";
    LayoutInflater inflater;
    private Context context;
    public MapPopupOldNBAdapter(Context ctx, LayoutInflater inflater) {
        context = ctx;
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View myContentView = null;
        // History is tested first because getTime needs ";url:" after "timeStamp:". A history
        // title therefore also passes the ";url:" test and would otherwise be drawn as a last
        // location.
        if(!TextUtils.isEmpty(marker.getTitle()) && marker.getTitle().contains("timeStamp:")){//history location
            myContentView = inflater.inflate(R.layout.markoptions_popup_infowindow_nb_3, null);
            historyLocationPop(myContentView,marker);
        }else if (!TextUtils.isEmpty(marker.getTitle()) && marker.getTitle().contains(";url:")) {//last location
            // Last-location, safe-place and alert popups each use a different layout, so the view
            // ids looked up in each fill method must exist in that branch's layout.
            myContentView = inflater.inflate(R.layout.markoptions_popup_infowindow_nb, null);
            lastLocationPop(myContentView, marker);
        }else if(!TextUtils.isEmpty(marker.getTitle()) && marker.getTitle().contains("Safe Place:")) {
            myContentView = inflater.inflate(R.layout.markoptions_popup_infowindow_nb_2, null);
            safePlaceLocationPop(myContentView,marker);
        }else if(!TextUtils.isEmpty(marker.getTitle()) && marker.getTitle().contains("AlertLocation:")) {
            myContentView = inflater.inflate(R.layout.markoptions_popup_infowindow_nb_2, null);
            alterLocationPop(myContentView,marker);
        }
        return myContentView;
    }

    /**
     * A non-empty url gets a fixed host prefixed when it contains the uploads path, and
     * defaultResource shows while loading and on error. An empty url loads the addphoto drawable,
     * still with defaultResource as placeholder and error image.
     */
    private void updateImage(String url,int defaultResource,ImageView iv_dev_pic){
        if (!TextUtils.isEmpty(url)) {
            String requestUrl = url;
            if (requestUrl.contains("modules/devices/img/uploads/")) {
                requestUrl = "https://net.devices.example/" + requestUrl;
            }
            Glide.with(context)
                    .load(requestUrl)
                    .dontAnimate()
                    .error(defaultResource)
                    .placeholder(defaultResource)
                    .into(iv_dev_pic);
        } else {
            Glide.with(context)
                    .load(R.drawable.addphoto)
                    .dontAnimate()
                    .error(defaultResource)
                    .placeholder(defaultResource)
                    .into(iv_dev_pic);
        }
    }
    /**
     * The field helpers expect a title laid out as
     * "name:…;url:…;charging:…;battery:…;live:…;hardware:…", and each one reads from its own key
     * up to the next key. Example: "name:Rex;url:a" gives startIndex 5 and endIndex 8, yielding
     * "Rex".
     */
    private String getName(String info){
        String sub = info;
        String startKey = "name:";
        String endKey = ";url:";
        int startIndex = sub.indexOf(startKey,0) + startKey.length();
        int endIndex = sub.indexOf(endKey,0);
        return info.substring(startIndex,endIndex);
    }

    /**
     * Takes everything after ";hardware:" to the end of the title, so hardware must be the last
     * field; the caller checks that the key is present first.
     */
    private String getHardware(String info){
        String sub = info;
        String startKey = ";hardware:";
        int startIndex = sub.indexOf(startKey,0) + startKey.length();
        return info.substring(startIndex);
    }

    /**
     * Cuts between ";url:" and ";charging:". An empty field yields "", which updateImage treats as
     * having no picture.
     */
    private String getUrl(String info){
        String sub = info;
        String startKey = ";url:";
        String endKey = ";charging:";
        int startIndex = sub.indexOf(startKey,0) + startKey.length();
        int endIndex = sub.indexOf(endKey,0);
        return info.substring(startIndex,endIndex);
    }

    /**
     * Parses the field between ";charging:" and ";battery:", and a non-numeric value counts as 0,
     * meaning not charging. Both keys must be present, or substring throws.
     */
    private int getCharging(String info){
        String sub = info;
        String startKey = ";charging:";
        String endKey = ";battery:";
        int startIndex = sub.indexOf(startKey,0) + startKey.length();
        int endIndex = sub.indexOf(endKey,0);
        String val=info.substring(startIndex,endIndex);
        try {
            return Integer.parseInt(val);
        }catch (NumberFormatException e){
            return 0;
        }
    }

    /**
     * Returns -1 when ";battery:" is absent, 0 for a non-integer value, and otherwise the number.
     * Example: ";battery:85;live:1" yields 85. ";live:" must follow, because its index ends the
     * substring.
     */
    private int getBattery(String info){
        String sub = info;
        String startKey = ";battery:";
        String endKey = ";live:";
        int startIndex = sub.indexOf(startKey,0);
        int endIndex = sub.indexOf(endKey,0);
        if(startIndex < 0)return -1;
        startIndex += startKey.length();
        String val=info.substring(startIndex,endIndex);
        try {
            return Integer.parseInt(val);
        }catch (NumberFormatException e){
            return 0;
        }
    }

    /**
     * Uses the same scheme as getBattery for the field between ";live:" and ";hardware:": -1 if
     * ";live:" is absent, 0 if the value is not an integer.
     */
    private int getLive(String info){
        String sub = info;
        String startKey = ";live:";
        String endKey = ";hardware:";
        int startIndex = sub.indexOf(startKey,0);
        int endIndex = sub.indexOf(endKey,0);
        if(startIndex < 0)return -1;
        startIndex += startKey.length();
        String val=info.substring(startIndex,endIndex);
        try {
            return Integer.parseInt(val);
        }catch (NumberFormatException e){
            return 0;
        }
    }

    /**
     * Returns the text between "AlertLocation:" and ";ID:". Example: "AlertLocation:Door
     * open;ID:7" gives startIndex 14 and endIndex 23, yielding "Door open".
     */
    private String getAlertMsg(String info){
        String sub = info;
        String startKey = "AlertLocation:";
        String endKey = ";ID:";
        int startIndex = sub.indexOf(startKey,0) + startKey.length();
        int endIndex = sub.indexOf(endKey,0);
        return info.substring(startIndex,endIndex);
    }

    /**
     * The bar's width is 70% of the battery icon dimension, scaled by level as a percentage and
     * truncated by the int cast. Example: with a 40 px dimension, maxWidth is 28.0, and level 50
     * gives (int)(28*50/100) = 14 px. Levels strictly below low turn the bar red, so with low 20 a
     * level of 20 stays green.
     */
    private void setBatteryLevel(int level,View v,int low){
        float maxWidth = context.getResources().getDimensionPixelSize(R.dimen.ic_battery_width_2)*0.7f;
        int percentage = (int) (maxWidth * level / 100.0f);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = percentage;
        v.setLayoutParams(params);
        if (level < low) {
            v.setBackgroundColor(context.getResources().getColor(R.color.battery_color_red));
        } else {
            v.setBackgroundColor(context.getResources().getColor(R.color.battery_color_green));
        }
        // The new width and colour are applied on the next layout pass.
        v.requestLayout();
    }

    private void lastLocationPop(View myContentView, Marker marker) {
        LinearLayout bg_layout = myContentView.findViewById(R.id.nb_markoption_bg);
        ImageView iv_triangle = myContentView.findViewById(R.id.iv_triangle);
        /**Popup Image*/
        final ImageView iv_dev_pic = myContentView.findViewById(R.id.icon);

        /**Popup Title*/
        TextView tvTitle = myContentView.findViewById(R.id.title);

        /**Popup safe place,address*/
        TextView tvSnippet = ((TextView) myContentView.findViewById(R.id.snippet));

        TextView tvLive = myContentView.findViewById(R.id.live);
        /**Popup battery*/
        final FrameLayout nb_fl_battery = myContentView.findViewById(R.id.nb_fl_battery);
        final ImageView nb_iv_charging = myContentView.findViewById(R.id.nb_iv_charging);
        final FrameLayout ll_main_dev_battery = myContentView.findViewById(R.id.nb_ll_main_dev_battery);
        final View nb_main_battery_level = myContentView.findViewById(R.id.nb_main_battery_remain);



        String name = getName(marker.getTitle());
        String img_url = getUrl(marker.getTitle());
        String hardware = null;
        // hardware stays null when the key is missing, and TextUtils.isEmpty then keeps the GPS
        // default icon.
        if(marker.getTitle().contains(";hardware:")) hardware = getHardware(marker.getTitle());
        LogUtils.i(TAG,"Hardware=="+hardware);
        int defaultRes = R.drawable.device_gps;
        // Four listed hardware strings swap the default for the pro icon, which serves as both
        // placeholder and error image.
        if(!TextUtils.isEmpty(hardware) && (hardware.equals("CUBE_GPS_PRO") || hardware.equals("CUBE_GPS_PRO_2")
                || hardware.equals("CUBE_GPS_PRO_S_G32W") || hardware.equals("CUBE_GPS_PRO_S_G32"))){
            defaultRes = R.mipmap.icon_gps_pro;
        }
        updateImage(img_url,defaultRes,iv_dev_pic);
        tvTitle.setText(name);

        if (TextUtils.isEmpty(marker.getSnippet())) {
            tvSnippet.setVisibility(View.GONE);
        } else {
            tvSnippet.setVisibility(View.VISIBLE);
            tvSnippet.setText(marker.getSnippet());
        }

        /**battery info update*/

        if(marker.getTitle().contains(";battery:")){
            // This branch runs only when ";battery:" is present, so getCharging also needs
            // ";charging:" before it. A charging value above 0 shows only the charging icon.
            // Otherwise the bar is sized with a red threshold of 20, and the battery < 0 check
            // hides both indicators.
            int charging = getCharging(marker.getTitle());
            int battery = getBattery(marker.getTitle());
            if(battery < 0){
                nb_iv_charging.setVisibility(View.GONE);
                ll_main_dev_battery.setVisibility(View.GONE);
            }else if(charging > 0){//charge
                ll_main_dev_battery.setVisibility(View.GONE);
                nb_iv_charging.setVisibility(View.VISIBLE);
            }else{
                nb_iv_charging.setVisibility(View.GONE);
                ll_main_dev_battery.setVisibility(View.VISIBLE);
                setBatteryLevel(battery,nb_main_battery_level,20);
            }
        }else {
            // With no battery field, both the charging icon and the bar are hidden.
            nb_iv_charging.setVisibility(View.GONE);
            ll_main_dev_battery.setVisibility(View.GONE);
        }

        /**live info*/
        int live = getLive(marker.getTitle());
        // Both positive branches show the same text. Zero, unparseable or absent (-1) values use
        // INVISIBLE, which keeps the label's space in the layout.
        if(live > 1){
            tvLive.setText(R.string.safeplace_6);
            tvLive.setVisibility(View.VISIBLE);
        }else if(live > 0){
            tvLive.setText(R.string.safeplace_6);
            tvLive.setVisibility(View.VISIBLE);
        }else{
            tvLive.setVisibility(View.INVISIBLE);
        }

        Log.i(TAG,"getInfoWindowA  snippet "+marker.getSnippet());
        Log.i(TAG,"getInfoWindowA  title "+marker.getTitle());
        Log.i(TAG,"getInfoWindowA  id "+marker.getId());

        // The live label is recoloured along with the title and snippet so all text matches the
        // chosen background.
        if(SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg_dark));
            iv_triangle.setImageResource(R.drawable.triangle_down_dark);
            tvTitle.setTextColor(context.getResources().getColor(R.color.prox_white));
            tvSnippet.setTextColor(context.getResources().getColor(R.color.prox_white));
            tvLive.setTextColor(context.getResources().getColor(R.color.prox_white));
        }else{
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg));
            iv_triangle.setImageResource(R.drawable.triangle_down);
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));
            tvSnippet.setTextColor(context.getResources().getColor(R.color.black));
            tvLive.setTextColor(context.getResources().getColor(R.color.black));
        }
    }


    private void safePlaceLocationPop(View myContentView, Marker marker) {
        LinearLayout bg_layout = myContentView.findViewById(R.id.nb_markoption_bg);
        ImageView iv_triangle = myContentView.findViewById(R.id.iv_triangle);

        /**Popup Title*/
        TextView tvTitle = myContentView.findViewById(R.id.title);

        /**Popup safe place,address*/
        TextView tvSnippet = ((TextView) myContentView.findViewById(R.id.snippet));

        // Unlike the last-location popup, the safe-place snippet is always made visible, even when
        // it is empty.
        tvTitle.setText(marker.getTitle());
        tvSnippet.setText(marker.getSnippet());
        tvSnippet.setVisibility(View.VISIBLE);


        if(SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg_dark));
            iv_triangle.setImageResource(R.drawable.triangle_down_dark);
            tvTitle.setTextColor(context.getResources().getColor(R.color.prox_white));
            tvSnippet.setTextColor(context.getResources().getColor(R.color.prox_white));
        }else{
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg));
            iv_triangle.setImageResource(R.drawable.triangle_down);
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));
            tvSnippet.setTextColor(context.getResources().getColor(R.color.black));
        }
    }


    /**
     * Fills alert popups with the message from getAlertMsg, the marker snippet and a visible
     * cancel icon. The same close drawable is used in both themes.
     */
    private void alterLocationPop(View myContentView,Marker marker){
        LinearLayout bg_layout = myContentView.findViewById(R.id.nb_markoption_bg);
        ImageView iv_triangle = myContentView.findViewById(R.id.iv_triangle);

        /**Popup Title*/
        TextView tvTitle = myContentView.findViewById(R.id.title);

        /**Popup safe place,address*/
        TextView tvSnippet = ((TextView) myContentView.findViewById(R.id.snippet));

        ImageView icon_cancel_alert = myContentView.findViewById(R.id.icon_alert_cancel);
        icon_cancel_alert.setVisibility(View.VISIBLE);

        tvTitle.setText(getAlertMsg(marker.getTitle()));
        tvSnippet.setText(marker.getSnippet());
        tvSnippet.setVisibility(View.VISIBLE);

        if(SharedPreferencesHelper.getInstance().getDarkModeFlag()){
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg_dark));
            iv_triangle.setImageResource(R.drawable.triangle_down_dark);
            icon_cancel_alert.setImageResource(R.drawable.icons_close);
            tvTitle.setTextColor(context.getResources().getColor(R.color.prox_white));
            tvSnippet.setTextColor(context.getResources().getColor(R.color.prox_white));
        }else{
            bg_layout.setBackground(context.getResources().getDrawable(R.drawable.mappop_bg));
            iv_triangle.setImageResource(R.drawable.triangle_down);
            icon_cancel_alert.setImageResource(R.drawable.icons_close);
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));
            tvSnippet.setTextColor(context.getResources().getColor(R.color.black));
        }
    }

    /**
     * History popups show only the converted time from getTime as their title.
     */
    private void historyLocationPop(View myContentView, Marker marker) {
        LinearLayout bg_layout = myContentView.findViewById(R.id.nb_markoption_bg);
        ImageView iv_triangle = myContentView.findViewById(R.id.iv_triangle);

        /**Popup Title*/
        TextView tvTitle = myContentView.findViewById(R.id.title);

        tvTitle.setText(getTime(marker.getTitle()));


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

    @Override
    public View getInfoContents(Marker marker) {
        // Returns null, so titles with no matching marker get the map's default window.
        return null;
    }

    /**
     * Cuts the text between "timeStamp:" and ";url:" and returns what
     * TimeUtil.gmtToLocalTimeInHour makes of it. Example: "timeStamp:1200;url:x" gives startIndex
     * 10 and endIndex 14, so "1200" is passed on.
     */
    private String getTime(String info) {
        String sub = info;
        String startKey = "timeStamp:";
        String endKey = ";url:";
        int startIndex = sub.indexOf(startKey, 0) + startKey.length();
        int endIndex = sub.indexOf(endKey, 0);
        String sTime = info.substring(startIndex, endIndex);
        return TimeUtil.gmtToLocalTimeInHour(sTime);
    }
}
