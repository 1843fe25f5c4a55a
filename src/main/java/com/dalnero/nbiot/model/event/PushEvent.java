/*
 * Carries a push notification's title and message text.
 */
package com.dalnero.nbiot.model.event;

public class PushEvent {
  public String title;
  public String message;
}
