/*
 * Holds ProximityBean objects in a HashMap keyed by integers. put, get and remove pass straight to
 * that map, and get returns null for an absent key. setBeanMap installs the caller's map itself,
 * so later edits act on that map.
 */
package com.dalnero.cube.model;

import java.util.HashMap;
import java.util.Map;

public class ProximityMapBean {

    public Map<Integer, ProximityBean> beanMap = new HashMap<>();

    public Map<Integer, ProximityBean> getBeanMap() {
        return beanMap;
    }

    public void setBeanMap(Map<Integer, ProximityBean> beanMap) {
        this.beanMap = beanMap;
    }

    public void remove(Integer key) {
        beanMap.remove(key);
    }

    public void put(Integer key, ProximityBean bean) {
        beanMap.put(key, bean);
    }

    public ProximityBean get(Integer key) {
        return beanMap.get(key);
    }


}
