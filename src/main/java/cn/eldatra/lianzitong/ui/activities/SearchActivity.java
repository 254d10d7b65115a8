/*
 * Lets the user pick a nearby Bluetooth LE device, has the server approve its address, and returns
 * the chosen name and address to the starting activity. Each onResume starts a chain: storage
 * permission, then coarse and fine location, then Bluetooth switched on, then an LE scan. Each
 * step either moves on to the next or makes one request and waits for its callback. The shared
 * isRequesting flag keeps a second request from starting while one is pending. Scan hits flow from
 * scanCallback into searchAdapter, a row tap stores the selection, and the connect button sends it
 * to the server.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.adapter.SearchAdapter;
import cn.eldatra.lianzitong.request.ReqMacCheck;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class SearchActivity extends BaseActivity implements View.OnClickListener, SearchAdapter.OnItemClickListener {
	/**
	 * These codes tell the chain's steps apart. Storage and location answers come back through
	 * onRequestPermissionsResult; the Bluetooth enable answer comes back through onActivityResult.
	 */
	private static final int REQUEST_STORAGE_PERMISSION = 100;
	private static final int REQUEST_LOCATION_PERMISSION = 200;
	private static final int REQUEST_BLUETOOTH_ENABLE = 300;

	private SearchAdapter searchAdapter;
	private ImageView btClose;
	private RecyclerView rvList;
	private TextView tvConnect;

	/** 当前正在请求权限 */
	private boolean isRequesting;
	/** 当前正在扫描蓝牙设备 */
	private boolean isScanning;
	/** 蓝牙开关状态变化 */
	private IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	/**
	 * Registered only between onResume and onPause. When Bluetooth turns on, the whole chain
	 * reruns from the storage check and ends in a scan. When it turns off, the scan stops and the
	 * list is emptied.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The Integer.MIN_VALUE default matches neither case. An intent without the state
			// extra, and the turning-on and turning-off states, are ignored.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
			switch (state) {
				case BluetoothAdapter.STATE_ON:
					requestStoragePermission();
					break;
				case BluetoothAdapter.STATE_OFF:
					stopScan();
					break;
			}
		}
	};
	/**设备搜索结果*/
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
			// Each hit builds a fresh map with the same "address" and "name" keys that onConnect
			// and its callback read back.
			HashMap<String, String> device = new HashMap<>();
			device.put("address", bluetoothDevice.getAddress());
			device.put("name", bluetoothDevice.getName());
			searchAdapter.addDevice(device, scanRecord);
		}
	};
	/**当前选中设备*/
	private HashMap<String, String> device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		EventBus.getDefault().register(this);

		searchAdapter = new SearchAdapter(this);
		searchAdapter.setOnItemClickListener(this);

		btClose = findViewById(R.id.bt_close);
		btClose.setOnClickListener(this);
		rvList = findViewById(R.id.list);
		rvList.setAdapter(searchAdapter);
		tvConnect = findViewById(R.id.bt_connect);
		tvConnect.setOnClickListener(this);

		// A device that is already connected is listed at once, without a scan record, so it can
		// be picked again without waiting for a scan. If a scan was running, stopScan clears this
		// entry along with the rest.
		if (App.getInstance().isConnected()) {
			HashMap<String, String> device = new HashMap<>();
			device.put("address", App.getInstance().getDeviceAddress());
			device.put("name", App.getInstance().getDeviceName());
			searchAdapter.addDevice(device);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is paired with unregisterReceiver in onPause. Rerunning the chain on every
		// resume lets it continue after the user returns from a system permission or Bluetooth
		// screen.
		registerReceiver(receiver, filter);
		requestStoragePermission();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		// Stopping here also empties the list, so every resume begins with a fresh scan.
		stopScan();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION:
				// isRequesting is cleared before the next step, because each step only asks when
				// no request is pending. An interrupted request has no results and counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					isRequesting = false;
					requestLocationPermission();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this, R.style.Theme_AppCompat_Light_Dialog);
					AlertDialog dialog = builder.setTitle(R.string.permission_title)
							.setMessage(R.string.permission_sdcard_message)
							.setPositiveButton(R.string.permission_button, (dialog_, which) -> {
								isRequesting = false;
								dialogCancel(dialog_);
							}).setCancelable(false).create();
					dialogShow(dialog);
				}
				break;
			case REQUEST_LOCATION_PERMISSION:
				// Both entries must be granted. The length check treats a partial or empty result
				// as a denial.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					isRequesting = false;
					requestBluetooth();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this, R.style.Theme_AppCompat_Light_Dialog);
					AlertDialog dialog = builder.setTitle(R.string.permission_title)
							.setMessage(R.string.permission_location_message)
							.setPositiveButton(R.string.permission_button, (dialog_, which) -> {
								isRequesting = false;
								dialogCancel(dialog_);
							}).setCancelable(false).create();
					dialogShow(dialog);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_BLUETOOTH_ENABLE:
				// onActivityResult runs before onResume. Clearing the flag here lets the chain
				// that onResume starts reach requestBluetooth, find the adapter enabled and begin
				// scanning.
				if (resultCode == Activity.RESULT_OK) {
					isRequesting = false;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this, R.style.Theme_AppCompat_Light_Dialog);
					AlertDialog dialog = builder.setTitle(R.string.permission_title)
							.setMessage(R.string.permission_bluetooth_message)
							.setPositiveButton(R.string.permission_button, (dialog_, which) -> {
								isRequesting = false;
								dialogCancel(dialog_);
							}).setCancelable(false).create();
					dialogShow(dialog);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				onBackPressed();
				break;
			case R.id.bt_close:
				// Closing returns RESULT_CANCELED with an empty intent, so the caller receives no
				// device extras.
				setResult(RESULT_CANCELED, new Intent());
				finish();
				break;
			case R.id.bt_connect:
				onConnect();
				break;
		}
	}

	@Override
	public void onItemClick(HashMap<String, String> device) {
		this.device = device;
	}

	/**
	 * Sends ReqMacCheck with the logged-in user id and the selected address. The callback reads
	 * the device field only when the answer arrives, so it uses whichever row is selected at that
	 * moment. On "success" the activity finishes with that device and caches its name and address
	 * in App. Any other return_code shows return_msg, and a failed request shows the generic
	 * error.
	 */
	public void onConnect() {
		if (device == null) return;
		ReqMacCheck.Params params = new ReqMacCheck.Params(
				App.getInstance().getLoginUser().user_id,
				device.get("address"));
		BaseResponse<BaseData> response = new BaseResponse<BaseData>() {
			@Override
			public void onResponse(BaseRequest request, BaseData data) {
				if ("success".equals(data.return_code)) {
					// finish only schedules closing, so the two cache writes after it still run.
					doConnect(device.get("name"), device.get("address"));
					App.getInstance().setDeviceNameCache(device.get("name"));
					App.getInstance().setDeviceAddressCache(device.get("address"));
				} else {
					App.getInstance().showToast(data.return_msg);
				}
			}

			@Override
			public void onResponseError(BaseRequest request) {
				App.getInstance().showToast(R.string.request_error);
			}
		};
		ReqMacCheck reqMacCheck = new ReqMacCheck(params, response, new LoadingDialog(this));
		reqMacCheck.request();
	}

	/**
	 * The first check of the chain. If the permission is missing and no request is pending, it
	 * asks once and waits for onRequestPermissionsResult.
	 */
	private void requestStoragePermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			requestLocationPermission();
		} else if (!isRequesting) {
			isRequesting = true;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
		}
	}

	/**
	 * The second: both coarse and fine location must be granted before scanning.
	 */
	private void requestLocationPermission() {
		if ((ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED)) {
			requestBluetooth();
		} else if (!isRequesting) {
			isRequesting = true;
			ActivityCompat.requestPermissions(this,
					new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
					REQUEST_LOCATION_PERMISSION);
		}
	}

	/**
	 * The third. A null adapter (no Bluetooth on the device) goes to the enable request. isScanning
	 * keeps startLeScan from being called twice.
	 */
	private void requestBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			// An enabled adapter means no enable request is outstanding, so the flag is cleared
			// here even when this step was reached without asking.
			isRequesting = false;
			if (!isScanning) {
				isScanning = true;
				adapter.startLeScan(scanCallback);
			}
		} else if (!isRequesting) {
			isRequesting = true;
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETOOTH_ENABLE);
		}
	}

	private void stopScan() {
		// Because of this early return, the list is cleared only when a scan was actually running.
		if (!isScanning) return;
		isScanning = false;
		searchAdapter.clearDevice();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.stopLeScan(scanCallback);
		}
	}

	/**
	 * Returns the choice to the starting activity as the "deviceName" and "deviceAddress" extras
	 * with RESULT_OK, then closes.
	 */
	private void doConnect(String deviceName, String deviceAddress) {
		Intent intent = new Intent();
		intent.putExtra("deviceName", deviceName);
		intent.putExtra("deviceAddress", deviceAddress);
		setResult(RESULT_OK, intent);
		finish();
	}
}
