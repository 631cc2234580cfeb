/*
 * Acts as a remote control: it finds a device on the local network by listening for a UDP
 * broadcast, lets the user pick it from a dialog, then sends button and digit names as text
 * through a SocketThread. onCreate must run setupDeviceDialog before discoverDevices, because
 * discovery uses deviceAdapter and deviceDialog. Each found device is appended to the devices list
 * on the UI thread, and choosing one starts a SocketThread on port 8080. Every key press goes
 * through sendKey, which vibrates if enabled and queues the message only once a client exists.
 * finish stops discovery and the client thread.
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.device.DeviceAdapter;
import com.ralbevan.vn.device.DeviceInfo;
import com.ralbevan.vn.device.KeypadAdapter;
import com.ralbevan.vn.device.KeypadListener;
import com.ralbevan.vn.device.SocketThread;
import com.ralbevan.vn.service.ForegroundAsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class RemoteActivity extends BaseActivity {
	/**
	 * Each run waits for one packet and returns at most one device; every refresh starts a fresh
	 * task.
	 */
	private ForegroundAsyncTask<Void, DeviceInfo> discoverTask;
	/**
	 * Bound in the background task and closed from the UI thread before the next discovery, so the
	 * fixed port can be bound again; volatile, so the UI thread sees the socket the worker bound.
	 */
	private volatile DatagramSocket socket = null;
	private ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	private DeviceAdapter deviceAdapter;
	private AlertDialog deviceDialog;
	/**
	 * Null until a device is chosen; sendKey drops keys until then.
	 */
	private SocketThread remoteClient = null;
	private String PREFS_NAME = "setting";
	private String VIBRATOR_KEY = "hasVibrator";
	/**
	 * Loaded from preferences in onCreate and flipped by a long press on the power button.
	 */
	private boolean vibrateOnKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote);
		loadSettings();
		setupKeypad();
		setupDeviceDialog();
		setupButtons();
		// discover device
		discoverDevices();
	}

	private void loadSettings() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true when the key has never been saved, so vibration is on at first run.
		this.vibrateOnKey = settings.getBoolean(VIBRATOR_KEY, true);
	}

	private void setupButtons() {
		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh does not go through sendKey, so it calls vibrate itself for the same
				// feedback.
				vibrate();
				discoverDevices();
			}
		});
		findViewById(R.id.btnPower).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendKey("POWER");
			}
		});
		findViewById(R.id.btnPower).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The field is flipped first and then saved; apply writes in the background, while
				// the in-memory flag already holds the new value for the next press.
				vibrateOnKey = !vibrateOnKey;
				editor.putBoolean(VIBRATOR_KEY, vibrateOnKey);
				editor.apply();
				int message = vibrateOnKey ? R.string.vibrator_on : R.string.vibrator_off;
				showToast(message);
				// Returning true consumes the long press, so no POWER key is sent along with it.
				return true;
			}
		});
		findViewById(R.id.btnForward).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendKey("FORWARD");
			}
		});
		findViewById(R.id.btnPrevious).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendKey("PREVIOUS");
			}
		});
		findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendKey("DELETE");
			}
		});
		findViewById(R.id.btnUp).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendKey("UP");
			}
		});
		findViewById(R.id.btnDown).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendKey("DOWN");
			}
		});
		findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendKey("LEFT");
			}
		});
		findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("RIGHT");
			}
		});
		findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("PLAY");
			}
		});
		findViewById(R.id.btnPause).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("PAUSE");
			}
		});
		findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("STOP");
			}
		});
		findViewById(R.id.btnCenter).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("CENTER");
			}
		});
		findViewById(R.id.btnRecord).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("RECORD");
			}
		});
		findViewById(R.id.btnMute).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("MUTE");
			}
		});
		findViewById(R.id.btnList).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("LIST");
			}
		});
		findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("MENU");
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sendKey("BACK");
			}
		});
	}

	private void setupKeypad() {
		GridView gridKeypad = (GridView) findViewById(R.id.gridKeypad);
		final ArrayList<Integer> keys = new ArrayList<Integer>();
		// Grid order is 1 to 9, then -1, 0, -1, a phone-style layout with 0 in the middle of the
		// last row.
		for (int i = 1; i < 10; i++) {
			keys.add(i);
		}
		keys.add(-1);
		keys.add(0);
		keys.add(-1);

		KeypadAdapter keypadAdapter = new KeypadAdapter(this, keys);
		gridKeypad.setAdapter(keypadAdapter);
		gridKeypad.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int key = keys.get(position);
				// Sends the number at the tapped position as text; e.g. position 10 holds 0 and
				// sends "0", and positions 9 and 11 send "-1".
				sendKey(key + "");

			}
		});
		// Digits can also arrive through the adapter's own listener; both paths send the same
		// text.
		keypadAdapter.setListener(new KeypadListener() {

			@Override
			public void onDigitSelected(int digit) {
				sendKey(digit + "");
			}
		});
	}

	private void discoverDevices() {
		// Without a connected network, an alert is shown and no discovery starts.
		if (!isNetworkAvailable()) {
			showMessage(getString(R.string.network_error_flyremote));
		} else {
			// Any running discovery is cancelled and the old socket closed first, so the new task
			// can bind port 3333 again.
			cancelDiscovery();
			if (socket != null && !socket.isClosed()) {
				socket.close();
				socket = null;
			}
			// The list is emptied and the dialog shown before the task starts, so the dialog opens
			// as an empty searching list.
			devices.clear();
			deviceAdapter.notifyDataSetChanged();
			deviceDialog.show();
			discoverTask = new ForegroundAsyncTask<Void, DeviceInfo>(this, false, true, getString(R.string.searching)) {

				@Override
				protected DeviceInfo runInBackground(Void... params) throws Exception {
					try {
						// Binds to all local addresses on UDP port 3333 with broadcast enabled,
						// then blocks in receive until one packet arrives.
						DatagramSocket bound = new DatagramSocket(3333, InetAddress.getByName(getString(R.string.remote_discovery_address)));
						socket = bound;
						socket.setBroadcast(true);
						if (!isCancelled()) {
							if (!socket.isClosed()) {
								byte[] buf = new byte[15000];
								DatagramPacket packet = new DatagramPacket(buf, buf.length);
								// receive blocks until a packet arrives or the socket is closed; a
								// close throws, and the catch below ends the task with null.
								socket.receive(packet);
								String ip = packet.getAddress().getHostAddress();
								// The sender's address is the one connect later uses as the host,
								// and the packet's bytes become the device's name.
								return new DeviceInfo(ip, new String(packet.getData(), 0, packet.getLength()));
							} else {
								return null;
							}
						} else {
							// Cancelled before cancelDiscovery could see this socket, so it is
							// closed here to free the port.
							bound.close();
							return null;
						}
					} catch (UnknownHostException e) {
						// Bind and receive failures are logged and end the task with null, which
						// onResult reports.
						e.printStackTrace();
					} catch (SocketException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onResult(DeviceInfo result) {
					// A null result comes from an error here, since a cancelled task, whose socket was
					// closed, gets no onResult.
					if (result != null) {
						if (!devices.contains(result.getIp())) {
							devices.add(result);
							deviceAdapter.notifyDataSetChanged();
						}
					} else {
						deviceDialog.dismiss();
						showMessage(getString(R.string.network_error_flyremote));
					}

				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				discoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				discoverTask.execute((Void[]) null);
			}
		}
	}

	private void setupDeviceDialog() {
		if (devices == null) {
			devices = new ArrayList<DeviceInfo>();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout root = new LinearLayout(this);
		View view = inflater.inflate(R.layout.layout_device_list, root, false);

		ListView listView = (ListView) view.findViewById(R.id.listContent);
		deviceAdapter = new DeviceAdapter(this, devices);
		listView.setAdapter(deviceAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The chosen entry is looked up by position in the same devices list the adapter
				// shows.
				deviceDialog.dismiss();
				DeviceInfo device = devices.get(position);
				connect(device);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.searching);
		builder.setView(view);
		// Backing out of the dialog cancels the discovery task.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelDiscovery();
			}
		});
		deviceDialog = builder.create();
	}

	private void connect(DeviceInfo device) {
		// Build.MODEL goes in as the first argument and the device's subtitle as the host; each
		// selection stops the previous thread, then creates and starts a new one.
		if (remoteClient != null) {
			remoteClient.requestStop();
			remoteClient.interrupt();
		}
		remoteClient = new SocketThread(Build.MODEL, device.getIp(), 8080);
		remoteClient.start();
	}

	public void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.notification);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	private void cancelDiscovery() {
		try {
			if (discoverTask != null && !discoverTask.isCancelled()) {
				// cancel(true) cannot end a blocked receive, so the socket is closed too, which
				// also frees port 3333 for the next discovery.
				discoverTask.cancel(true);
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendKey(String msg) {
		// Vibration happens on every key press, even before any device is connected.
		vibrate();
		if (remoteClient != null) {
			remoteClient.queueMessage(msg);
		}
	}

	private void vibrate() {
		if (vibrateOnKey) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// A 30 ms pulse.
			vibrator.vibrate(30);
		}
	}

	@Override
	public void finish() {
		// Discovery is cancelled and the client thread is asked to stop and then interrupted
		// before the activity finishes.
		cancelDiscovery();
		if (remoteClient != null) {
			try {
				remoteClient.requestStop();
				remoteClient.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.finish();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager conMgr  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// From API 21 on, any connected network counts; on older versions only a connected Wi-Fi
		// network does, so mobile data alone reports unavailable there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Network[] networks = conMgr.getAllNetworks();
			for (int i = 0; i < networks.length; i++) {
				NetworkInfo networkInfo = conMgr.getNetworkInfo(networks[i]);
				if (networkInfo != null && networkInfo.isConnected()) {
					return true;
				}
			}
		} else {
			 NetworkInfo info = conMgr.getNetworkInfo(
			          ConnectivityManager.TYPE_WIFI);
			 if( info != null && info.isConnected()){
				 return true;
			 }
		}
        
        return false;
    }
}
