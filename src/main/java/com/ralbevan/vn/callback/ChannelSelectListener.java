/*
 * Receives a selected channel together with the view that reported it.
 */
package com.ralbevan.vn.callback;

import android.view.View;

import com.ralbevan.vn.model.Channel;

public interface ChannelSelectListener {
    void onChannelSelected(View caller, Channel channel);
}
