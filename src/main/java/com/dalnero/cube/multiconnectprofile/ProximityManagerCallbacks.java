package com.dalnero.cube.multiconnectprofile;

/**
 * General callbacks to inform of Proximity event's.
 */
public interface ProximityManagerCallbacks extends BleManagerCallbacks{

}
