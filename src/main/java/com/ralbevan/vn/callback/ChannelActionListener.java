/*
 * Callbacks for a tap and for a long press on a channel, each with a view.
 */
package com.ralbevan.vn.callback;

import android.view.View;

import com.ralbevan.vn.model.Channel;

public interface ChannelActionListener {
    void onChannelClick(View caller, Channel channel);

    void onChannelLongClick(View caller, Channel channel);
}
