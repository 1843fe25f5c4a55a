/*
 * Replacement for the Android-PickerView library's listener.CustomListener: gets the caller's
 * own layout (setLayoutRes) once it is inflated, to wire its buttons.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
