/*
 * Turns a DeviceInfo list into rows, one text view for each device's name and one for its address,
 * and reuses a recycled row when the list view supplies one.
 */
package com.ralbevan.vn.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevan.vn.R;

import java.util.ArrayList;

/**
 * Rows of the remote's device dialog: each box's name over its address.
 */
public class DeviceAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DeviceInfo> devices;

	public DeviceAdapter(Context context, ArrayList<DeviceInfo> devices) {
		this.context = context;
		this.devices = devices;
	}

	@Override
	public int getCount() {
		// A null list gives no rows. getItem and getView index devices directly, so they run only
		// when the count is above zero.
		return devices == null ? 0 : devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
		}
		// Views are looked up on each bind rather than kept in a holder. Both texts are always
		// overwritten, so a recycled row shows no stale device.
		DeviceInfo device = devices.get(position);
		((TextView) view.findViewById(R.id.text_name)).setText(device.getName());
		((TextView) view.findViewById(R.id.text_description)).setText(device.getIp());
		return view;
	}
}
