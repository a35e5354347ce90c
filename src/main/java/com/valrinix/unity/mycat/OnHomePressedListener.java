/*
 * Callbacks for a short and a long press of the Home button.
 */
package com.valrinix.unity.mycat;

public interface OnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
