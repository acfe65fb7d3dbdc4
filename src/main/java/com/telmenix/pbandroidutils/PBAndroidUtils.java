package com.telmenix.pbandroidutils;

import android.app.Fragment;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class PBAndroidUtils extends Fragment {
	public final static String TAG = "PBAndroidUtils";
	
    /**
     * Static reference set by start(); the instance methods below act through it, not through
     * this.
     */
    public static PBAndroidUtils instance;
    /*
     * Core bluetooth functions, for connecting to Telmenix Touch.
     */
    Bluetooth PBbluetooth;
    String gameObjectName;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Retained so the fragment and its Bluetooth reference survive activity recreation.
	    setRetainInstance(true);
	}

    /*
     * Create the fragments and attach them to the Unity activity
     */
	public static void start(String gameObjectName) {
		// Bind to Unity Activity
		instance = new PBAndroidUtils();
		instance.gameObjectName = gameObjectName;
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
		// Start Bluetooth class
		instance.PBbluetooth = new Bluetooth();
		// The Bluetooth fragment must be attached to an activity for getActivity and
		// startActivityForResult to work.
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance.PBbluetooth, Bluetooth.TAG).commit();
		// Clean bonded Telmenix devices
		instance.PBbluetooth.forgetPairedPlaybrushes();
	}
	
	/*
	 * Clean Telmenix bonded devices from Bluetooth memory
	 */
	public void forgetPlaybrushes() {
		if (instance.PBbluetooth != null)
			instance.PBbluetooth.forgetPairedPlaybrushes();
	}

    /*
     * Bring up system panel asking user to enable Bluetooth
     */
    public void enableBluetooth() {
        if (instance.PBbluetooth != null)
            instance.PBbluetooth.enableBluetooth();
    }

	/*
	 * Turn Bluetooth off and on again
	 */
	public void restartBluetooth() {
		if (instance.PBbluetooth != null)
			instance.PBbluetooth.restartBluetooth();
	}
	
	/**
	 * Reports whether Bluetooth is enabled.
	 * @return "true" or "false"
	 */
	public String isBluetoothEnabled() {
		// Returned as a string for the Unity side.
		if (instance.PBbluetooth != null && instance.PBbluetooth.isBluetoothEnabled()) return "true";
		return "false";
	}
	
	public int requestMTUSize(String deviceAddress, int targetMTU) {
		if (instance.PBbluetooth != null && instance.PBbluetooth.changeMTUSize(deviceAddress, targetMTU))
			return instance.PBbluetooth.MTU;
		return -1;
	}

	/*
	 * Refresh the cached services of the device with the given address
	 */
	public void refreshServices(String mac) {
		if (instance.PBbluetooth != null)
			instance.PBbluetooth.refreshServices(mac);
	}
	
	// Combine Bluetooth responses into single string
	public static String getMessage() {
		// Throws if start() has not been called, since instance or PBbluetooth would be null.
		return String.format("Bluetooth enabled: %s", 
				String.valueOf(instance.PBbluetooth.bluetoothEnabled));
	}
}
