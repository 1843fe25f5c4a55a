/*
 * Orders device messages by send date and then by id, with null messages and null fields sorted
 * first.
 */
package com.dalnero.cube.utility;

import com.dalnero.nbiot.model.DeviceMessageModel;

import java.util.Comparator;

public class ComparatorGeocoderBean implements Comparator<DeviceMessageModel> {

    @Override
    public int compare(DeviceMessageModel o1, DeviceMessageModel o2) {
        // Null messages come before any non-null message, and two nulls compare equal.
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        // Equal send dates fall through to the id comparison, and a message with a null date sorts
        // before one with any date.
        return Comparator
                .comparing(DeviceMessageModel::getSendDate, Comparator.nullsFirst(Comparable::compareTo))
                .thenComparing(DeviceMessageModel::get_id, Comparator.nullsFirst((s1, s2) -> s1.compareTo(s2)))
                .compare(o1, o2);
    }
}
