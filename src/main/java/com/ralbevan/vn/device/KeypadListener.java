package com.ralbevan.vn.device;

/**
 * Told of each digit tapped on KeypadAdapter's cells.
 */
public interface KeypadListener {
	void onDigitSelected(int digit);
}
