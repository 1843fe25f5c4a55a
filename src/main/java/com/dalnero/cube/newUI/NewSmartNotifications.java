/*
 * Subclass of Notification that adds no members of its own.
 */
package com.dalnero.cube.newUI;

import android.app.Notification;

public class NewSmartNotifications extends Notification {
}
