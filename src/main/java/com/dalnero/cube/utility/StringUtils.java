package com.dalnero.cube.utility;

import android.location.Address;
import android.text.TextUtils;

/**
 * 字符串工具.
 */
public class StringUtils {

    /**
     * 地址转文字: the address lines joined with ", "; when the geocoder gave no lines, the locality
     * parts it has (thoroughfare, locality, admin area, country). "" for null.
     * Example: lines "1 Main St" and "Springfield" give "1 Main St, Springfield".
     */
    public static String decodeAddress(Address address) {
        if (address == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int max = address.getMaxAddressLineIndex();
        for (int i = 0; i <= max; i++) {
            String line = address.getAddressLine(i);
            if (!TextUtils.isEmpty(line)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(line);
            }
        }
        if (sb.length() == 0) {
            String[] parts = {address.getThoroughfare(), address.getLocality(),
                    address.getAdminArea(), address.getCountryName()};
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(part);
                }
            }
        }
        return sb.toString();
    }
}
