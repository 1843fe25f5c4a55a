/*
 * Carries a geofence shape: the isCircleMode flag tells a reader whether circleOptions or
 * polygonOptions holds the shape. Each setter changes only its own field, so the other options
 * field may still hold an earlier value.
 */
package com.dalnero.nbiot.model.event;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.PolygonOptions;

public class FenceEvent {
  private boolean isCircleMode;
  private CircleOptions circleOptions;
  private PolygonOptions polygonOptions;

  public boolean isCircleMode() {
    return isCircleMode;
  }

  public void setCircleMode(boolean circleMode) {
    isCircleMode = circleMode;
  }

  public CircleOptions getCircleOptions() {
    return circleOptions;
  }

  public void setCircleOptions(CircleOptions circleOptions) {
    this.circleOptions = circleOptions;
  }

  public PolygonOptions getPolygonOptions() {
    return polygonOptions;
  }

  public void setPolygonOptions(PolygonOptions polygonOptions) {
    this.polygonOptions = polygonOptions;
  }
}
