/*
 * Activity that adds nothing beyond BaseActivity's creation steps, with no layout.
 */
package com.ralbevan.vn.activity;

import android.os.Bundle;

public class MyTestActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
