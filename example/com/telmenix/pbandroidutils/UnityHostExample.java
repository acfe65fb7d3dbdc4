/*
 * Runs the plugin the way a Unity game would and prints each call with its result, using
 * Robolectric's simulated Bluetooth as the phone. The run starts with Bluetooth off and two bonded
 * devices, one named "Telmenix". It also sets up one address whose GATT connections gain a service
 * and are answered from a separate thread. The steps go in order: start, enable through the
 * dialog, restart, MTU, service refresh, then forget. Each step relies on the state left by the
 * one before it.
 */
package com.telmenix.pbandroidutils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays Unity's part: builds the game's Activity, sets UnityPlayer.currentActivity and calls the
 * plugin as a game's C# script would, with Robolectric's Bluetooth shadows as the device.
 * Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// The game's Activity, as Unity sets it
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any plugin call, because the plugin reads the game's Activity from this
		// static field.
		UnityPlayer.currentActivity = activity;

		// The device: Bluetooth off, two bonded devices, and an address that answers GATT
		// connections from its own thread and has a service
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts off so that enableBluetooth below has to ask the user through a dialog
		// instead of returning at once.
		shadowOf(adapter).setEnabled(false);
		List<BluetoothDevice> bonded = new ArrayList<BluetoothDevice>();
		for (String name : new String[] {"Telmenix", "Headset"}) {
			// The suffix comes from the list size, so "Telmenix" gets ...:00 and "Headset" gets
			// ...:01, both apart from the GATT address ...:55.
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:0" + bonded.size());
			shadowOf(device).setName(name);
			shadowOf(device).setCreatedBond(true);
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			bonded.add(device);
		}
		// The adapter's bonded set is what the plugin scans, so "Telmenix" is expected to print as
		// not bonded right after start.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(bonded));
		final String address = "00:11:22:33:44:55";
		final List<Thread> answers = new ArrayList<Thread>();
		// Runs on each GATT connection to this address. The thread is kept so the refresh step can
		// join the last one before it reads the services.
		shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
			Thread answer = new Thread(() -> shadowOf(gatt).notifyConnection(address));
			answers.add(answer);
			answer.start();
		});

		PBAndroidUtils.start("PBGameObject");
		// Runs the work that start posts to the main looper, such as attaching fragments, before
		// anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PBAndroidUtils.start(\"PBGameObject\")");
		show("bonded after start", bondStates(bonded));
		show("instance.isBluetoothEnabled()", PBAndroidUtils.instance.isBluetoothEnabled());

		PBAndroidUtils.instance.enableBluetooth();
		// Only present because the adapter is off; when Bluetooth is on, no request is started and
		// this would be null.
		IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
		show("instance.enableBluetooth() asked", dialog.intent.getAction());
		// The user says OK: the system turns Bluetooth on and answers the dialog
		adapter.enable();
		shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
		show("PBAndroidUtils.getMessage()", PBAndroidUtils.getMessage());

		PBAndroidUtils.instance.restartBluetooth();
		show("instance.restartBluetooth(), then isBluetoothEnabled()", PBAndroidUtils.instance.isBluetoothEnabled());
		// The connection goes through the interceptor above; the tests expect the requested 185
		// back.
		show("instance.requestMTUSize(address, 185)", PBAndroidUtils.instance.requestMTUSize(address, 185));

		PBAndroidUtils.instance.refreshServices(address);
		// Waits for the answer thread, so discovery and close have finished before the GATT is
		// inspected.
		answers.get(answers.size() - 1).join();
		List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
		// The last GATT is taken because requestMTUSize already opened an earlier one on this
		// address.
		BluetoothGatt refreshed = gatts.get(gatts.size() - 1);
		show("instance.refreshServices(address): services, closed",
				refreshed.getServices().size() + ", " + shadowOf(refreshed).isClosed());

		PBAndroidUtils.instance.forgetPlaybrushes();
		// Needs no setup; the tests expect "Hello World!".
		show("Bluetooth.getMessage()", Bluetooth.getMessage());
		show("bonded at the end", bondStates(bonded));
	}

	/**
	 * Turns the devices into a list such as "[Telmenix: not bonded, Headset: bonded]", read fresh
	 * at each call.
	 */
	private static String bondStates(List<BluetoothDevice> devices) {
		List<String> states = new ArrayList<String>();
		for (BluetoothDevice device : devices)
			states.add(device.getName() + (device.getBondState() == BluetoothDevice.BOND_BONDED ? ": bonded" : ": not bonded"));
		return states.toString();
	}

	private static void show(String call, Object result) {
		System.out.println(call + " -> " + result);
	}
}
