/*
 * Supplies items for map marker clustering, each with a fixed position plus a mutable title,
 * snippet, timestamp, an int start and two area flags. One constructor builds a timed single point
 * with no title or snippet; the other builds a titled point and leaves the timestamp null. Both
 * constructors set start to -1 and both flags to false.
 */
package com.dalnero.nbiot.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

//groups的圆点，单个设备或设备集合
public class MyItem implements ClusterItem {

    /**
     * Final, so the position cannot change after construction; moving a point means creating a new
     * item.
     */
    private final LatLng mPosition;
    private String mTitle;//显示的文本
    private String mSnippet;//在Marker覆盖物的下面一行

    private String timestamp;//添加单个的时候,有时间戳

    /**
     * Holds -1 after either constructor until setStart is called.
     */
    private int start;

    private boolean safePlace;
    private boolean alerterPlace;

    //带时间戳的单个点
    public MyItem(double lat, double lng, String timestamp) {
        mPosition = new LatLng(lat, lng);
        this.timestamp = timestamp;
        mTitle = null;
        mSnippet = null;
        start = -1;
        //不在安全区域
        safePlace = false;
        //不在报警区域
        alerterPlace = false;
    }

    //聚合点的具体信息
    public MyItem(double lat, double lng, String title, String snippet) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
        start = -1;
        //不在安全区域
        safePlace = false;
        //不在报警区域
        alerterPlace = false;
    }

    /**
     * Read by the clustering library to place the item; for a timed single point, getTitle and
     * getSnippet return null.
     */
    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Set the title of the marker
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Set the description of the marker
     */
    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public boolean isSafePlace() {
        return safePlace;
    }

    public void setSafePlace(boolean safePlace) {
        this.safePlace = safePlace;
    }

    public boolean isAlerterPlace() {
        return alerterPlace;
    }

    public void setAlerterPlace(boolean alerterPlace) {
        this.alerterPlace = alerterPlace;
    }
}
