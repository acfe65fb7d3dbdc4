package com.telmenix.pbandroidutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * Fragment that asks the user to enable Bluetooth, unpairs Telmenix
 * devices and performs GATT cache refreshes and MTU requests.
 */
public class Bluetooth extends Fragment {
	/**
	 * Used both as the log tag and as the fragment tag under which this fragment is added to the
	 * activity.
	 */
	public final static String TAG = "PBAndroidUtilsBluetooth";
	/**
	 * Request code matched in onActivityResult to recognise the reply to the enable dialog.
	 */
	private final static int REQUEST_ENABLE_BT = 42;
	
	boolean bluetoothSupported = true;
	boolean bluetoothEnabled = false;
	volatile int targetMTU;
	volatile int MTU;
	/**
	 * Shared callback for refresh(): each connection clears the GATT cache, rediscovers services,
	 * then closes.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Refresh the device cache once connected
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	if (newState == BluetoothProfile.STATE_CONNECTED) {
        		// The cache is cleared before discovery so that discovery reads the device's
        		// current services instead of stale ones.
        		refreshDeviceCache(gatt);

        		gatt.discoverServices();
        	} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        		// No discovery follows a failed or dropped connection, so it is closed here.
        		gatt.close();
        	}
        }

        // Discovery is only used to repopulate the cache, so the connection is closed as soon as
        // it finishes.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	// This should close the connection
        	gatt.close();
        }
	};

    BluetoothAdapter mBluetoothAdapter;
	public Bluetooth () {
		// A null adapter means the device has no Bluetooth; the methods below then do nothing or
		// report false.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter == null) bluetoothSupported = false;
	}

	/*
	 * Ask the user to enable Bluetooth via system dialog.
	 */
	public void enableBluetooth() {
		// The dialog is only shown when Bluetooth is off; the answer arrives later through
		// onActivityResult.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	public void restartBluetooth() {
		// disable() returns false when it is refused, and then Bluetooth stays on.
		if (isBluetoothEnabled() && mBluetoothAdapter.disable()) {
			while (mBluetoothAdapter.isEnabled()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mBluetoothAdapter.enable();
		}
	}

	public boolean isBluetoothEnabled() {
		if (mBluetoothAdapter != null) return mBluetoothAdapter.isEnabled();
		return false;
	}

	/*
	 * Unpair all bonded Telmenix devices.
	 */
	public void forgetPairedPlaybrushes() {
		if (mBluetoothAdapter == null) return;
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		ArrayList<BluetoothDevice> toRemove = new ArrayList<BluetoothDevice>();
	    for (BluetoothDevice device : pairedDevices) {
	    	// Matches the bonded device name case-insensitively against "telmenix"; unnamed
	    	// devices are skipped.
	    	if (device.getName() != null && device.getName().toLowerCase().compareTo("telmenix") == 0) {
	    		toRemove.add(device);
	    	}
	    }

	    // Bonds are removed in a second pass so the bonded set is not modified while it is being
	    // iterated.
	    for (BluetoothDevice d : toRemove) {
	    	try {
	    		// removeBond is a hidden API, so it is called via reflection
	    		Method m = d.getClass().getMethod("removeBond", (Class[]) null);
	            m.invoke(d, (Object[]) null);
	    	} catch(Exception e) {
	    		Log.e(TAG, "removing bond failed: " + e.getMessage());
	    	}
	    }
	}

	/*
	 * Check if user opted to or not to enable Bluetooth
	 */
	@Override
  	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == REQUEST_ENABLE_BT) {
	    	if (resultCode == Activity.RESULT_OK) {
	        	// User enabled Bluetooth
	    		bluetoothEnableResult(true);
	    	} else if (resultCode == Activity.RESULT_CANCELED) {
	        	// User did not enable Bluetooth or an error occurred
	    		bluetoothEnableResult(false);
	    	}
	    }
	}

	/*
	 * Store if the user has enabled Bluetooth
	 */
	public void bluetoothEnableResult(boolean enabled) {
		bluetoothEnabled = enabled;
	}

	public void refreshServices(String mac) {
		refresh(mac);
	}

	/*
	 * Clear the cached GATT services of the device through the hidden
	 * refresh method.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
	    try {
	        // refresh is a hidden method, so it is looked up by reflection; any failure is logged
	        // and reported as false.
	        Method method = gatt.getClass().getMethod("refresh", new Class[0]);
	        if (method != null) {
	           return (Boolean) method.invoke(gatt, new Object[0]);
	        }
	    }
	    catch (Exception e) {
	        Log.e(TAG, "An exception occured while refreshing device");
	    }
	    return false;
	}

	/**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     */
    public boolean refresh(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        device.connectGatt(this.getActivity(), false, mGattCallback);
		// True only means the connection was started; the refresh itself happens later in
		// mGattCallback.
		return true;
    }
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean changeMTUSize(String deviceAddress, int targetMTU) {
		// MTU and targetMTU are fields shared with the callback thread; -1 marks "no answer yet".
		MTU = -1;
		this.targetMTU = targetMTU;
		if (mBluetoothAdapter == null) return false;
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        BluetoothGatt gatt = device.connectGatt(this.getActivity(), false, new BluetoothGattCallback(){
            	
            // Request the MTU once connected
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            	if (newState == BluetoothProfile.STATE_CONNECTED) {
            		// If the request cannot be sent, targetMTU becomes -1 so the wait loop below
            		// stops.
            		if (!gatt.requestMtu(Bluetooth.this.targetMTU))
            			Bluetooth.this.targetMTU = -1;
            	} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            		// A connection that fails or drops before the reply stops the wait too.
            		Bluetooth.this.targetMTU = -1;
            	}
            }
                
			@Override
			public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
                MTU = mtu;		
                Log.d(TAG, String.format("On mtu changed, mtu: %d, status: %d.", MTU, status));
            }
        });
        // With no connection (e.g. Bluetooth off) no callback comes, so there is nothing to wait for.
        if (gatt == null) return false;
        // Wait until the MTU is reported or the request failed
        while(MTU == -1 && this.targetMTU > 0) {
        	try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        gatt.close();
        
        // Succeeds only if both a reported MTU and the target are positive, e.g. MTU 185 and
        // target 185 gives true, target -1 gives false.
        boolean success = Math.min(MTU, this.targetMTU) > 0;
        Log.d(TAG, String.format("mtu change request %s.", success ? "succeed" : "failed"));
        return success;
    }
	
	 public static String getMessage()
	    {
	        return "Hello World!";
	    }
}
