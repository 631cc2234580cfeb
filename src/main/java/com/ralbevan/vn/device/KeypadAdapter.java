/*
 * Fills a grid from a list of integers: negative entries become hidden cells that take no taps,
 * and the others show their digit and report taps to a KeypadListener that may be set after
 * construction.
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
 * The remote's digit cells. A key of -1 is a blank cell that cannot be tapped; a tap on a digit
 * cell goes to the listener.
 */
public class KeypadAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Integer> keys;
	/**
	 * May stay null; taps on digit cells are then ignored.
	 */
	private KeypadListener listener;

	public KeypadAdapter(Context context, ArrayList<Integer> keys) {
		this.context = context;
		this.keys = keys;
	}

	public void setListener(KeypadListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// Unlike getCount in the device adapter, this one does not allow a null key list.
		return keys.size();
	}

	@Override
	public Object getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Negative keys report disabled, so the grid does not select or highlight their cells.
		return keys.get(position) >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = (TextView) LayoutInflater.from(context).inflate(R.layout.item_keypad, parent, false);
		}
		final int key = keys.get(position);
		// A recycled cell may have held a digit, so the blank branch clears its text and listener
		// and makes it unclickable. The digit branch sets it visible again, and setOnClickListener
		// makes it clickable again.
		if (key < 0) {
			cell.setText("");
			cell.setOnClickListener(null);
			cell.setClickable(false);
			cell.setVisibility(View.INVISIBLE);
		} else {
			cell.setText(String.valueOf(key));
			cell.setVisibility(View.VISIBLE);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener field is read at tap time, so a later setListener also applies
					// to cells that are already bound.
					if (listener != null) {
						listener.onDigitSelected(key);
					}
				}
			});
		}
		return cell;
	}
}
