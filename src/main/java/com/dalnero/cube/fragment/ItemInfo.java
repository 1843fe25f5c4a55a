/*
 * Plain holder pairing a drag ImageView with any attached object.
 */
package com.dalnero.cube.fragment;

import android.widget.ImageView;

public class ItemInfo {
    public ImageView dragImgView;
    public Object obj;

}
