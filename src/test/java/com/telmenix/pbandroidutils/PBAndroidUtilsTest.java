/*
 * Unit tests that call each plugin job the way a Unity game does, on Robolectric's simulated
 * Bluetooth. setUp gives every test a fresh Activity in UnityPlayer.currentActivity and an adapter
 * that is on. Each test calls start, then uses PBAndroidUtils.instance. The results are read from
 * simulated state: bond states, activities started for a result, whether the adapter is on, and
 * closed GATT connections. Where start's own behaviour is under test, bonds and adapter state are
 * set before start; otherwise they may be set after it.
 */
package com.telmenix.pbandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Each job called as a Unity game calls it: start first, then PBAndroidUtils.instance. */
@RunWith(RobolectricTestRunner.class)
public class PBAndroidUtilsTest {
	/**
	 * One remote address shared by the MTU and refresh tests.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private Activity activity;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		adapter = BluetoothAdapter.getDefaultAdapter();
		// On by default; tests that need Bluetooth off switch it off themselves, before start
		// where the dialog depends on it.
		shadowOf(adapter).setEnabled(true);
	}

	/**
	 * Makes a device look bonded; name may be null, as in the forget test.
	 */
	private BluetoothDevice bonded(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setCreatedBond(true);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		return device;
	}

	private void bond(BluetoothDevice... devices) {
		// Replaces the adapter's whole bonded set, so a device not passed here is not listed even
		// if it is marked bonded.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	private void start() {
		PBAndroidUtils.start("PBGameObject");
		// Runs the work start posts to the main looper, so the fragments can be found by tag right
		// after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startAttachesBothFragmentsAndUnpairsTelmenix() {
		BluetoothDevice telmenix = bonded(ADDRESS, "Telmenix");
		// Bonded before start, so the BOND_NONE below can only come from start itself.
		bond(telmenix);
		start();
		assertSame(PBAndroidUtils.instance, activity.getFragmentManager().findFragmentByTag(PBAndroidUtils.TAG));
		assertSame(PBAndroidUtils.instance.PBbluetooth, activity.getFragmentManager().findFragmentByTag(Bluetooth.TAG));
		assertEquals(BluetoothDevice.BOND_NONE, telmenix.getBondState());
	}

	@Test
	public void withoutBluetoothStartAndJobsDoNothing() {
		// With Bluetooth unsupported, each job is expected to do nothing: no dialog, "false" for
		// the state and -1 for the MTU.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		PBAndroidUtils.instance.forgetPlaybrushes();
		PBAndroidUtils.instance.enableBluetooth();
		PBAndroidUtils.instance.restartBluetooth();
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertEquals("false", PBAndroidUtils.instance.isBluetoothEnabled());
		assertEquals(-1, PBAndroidUtils.instance.requestMTUSize(ADDRESS, 185));
	}

	@Test
	public void forgetUnpairsTelmenixInAnyCaseOnly() {
		start();
		BluetoothDevice telmenix = bonded("00:11:22:33:44:01", "TELMENIX");
		BluetoothDevice other = bonded("00:11:22:33:44:02", "Headset");
		BluetoothDevice unnamed = bonded("00:11:22:33:44:03", null);
		// Bonded after start, so only forgetPlaybrushes can unpair. "TELMENIX" must still match
		// "Telmenix", and the null name must be skipped without error.
		bond(telmenix, other, unnamed);
		PBAndroidUtils.instance.forgetPlaybrushes();
		assertEquals(BluetoothDevice.BOND_NONE, telmenix.getBondState());
		assertEquals(BluetoothDevice.BOND_BONDED, other.getBondState());
		assertEquals(BluetoothDevice.BOND_BONDED, unnamed.getBondState());
	}

	@Test
	public void enableAsksWhenOffAndMessageTellsTheAnswer() {
		shadowOf(adapter).setEnabled(false);
		start();
		PBAndroidUtils.instance.enableBluetooth();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("Bluetooth enabled: true", PBAndroidUtils.getMessage());

		// A second request after the first answer; the message must follow the latest answer, here
		// a cancel that gives "false".
		PBAndroidUtils.instance.enableBluetooth();
		request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth enabled: false", PBAndroidUtils.getMessage());
	}

	@Test
	public void enableAsksNothingWhenOn() {
		start();
		PBAndroidUtils.instance.enableBluetooth();
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void restartEndsOnWhenOnAndLeavesOffAlone() {
		start();
		PBAndroidUtils.instance.restartBluetooth();
		assertTrue(adapter.isEnabled());
		shadowOf(adapter).setEnabled(false);
		// Restarting while off must not switch Bluetooth on.
		PBAndroidUtils.instance.restartBluetooth();
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void stateFollowsTheAdapter() {
		start();
		assertEquals("true", PBAndroidUtils.instance.isBluetoothEnabled());
		shadowOf(adapter).setEnabled(false);
		assertEquals("false", PBAndroidUtils.instance.isBluetoothEnabled());
	}

	@Test
	public void mtuIsWhatTheDeviceReportsAndTheConnectionCloses() {
		start();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		// The device answers the connection from its own thread, while the plugin waits.
		shadowOf(device).setGattConnectionInterceptor(gatt ->
				new Thread(() -> shadowOf(gatt).notifyConnection(ADDRESS)).start());
		// The reported MTU equals the requested 185, and the GATT the plugin opened must be closed
		// afterwards.
		assertEquals(185, PBAndroidUtils.instance.requestMTUSize(ADDRESS, 185));
		assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void mtuIsMinusOneWhenTheConnectionFails() throws Exception {
		start();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		// Status 133 with a disconnect stands for a failed connection; the plugin has to return -1
		// instead of waiting for a connection that never comes.
		shadowOf(device).setGattConnectionInterceptor(gatt ->
				shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED));
		// Called off the test's thread, as Unity calls it, so that a wait with no end fails the test.
		FutureTask<Integer> mtu = new FutureTask<Integer>(() -> PBAndroidUtils.instance.requestMTUSize(ADDRESS, 185));
		Thread caller = new Thread(mtu);
		// A daemon thread, so a caller stuck forever does not keep the JVM alive after the timeout
		// has failed the test.
		caller.setDaemon(true);
		caller.start();
		// get throws a TimeoutException after 10 seconds if requestMTUSize never returns.
		assertEquals(-1, (int) mtu.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void refreshDiscoversServicesAndCloses() {
		start();
		PBAndroidUtils.instance.refreshServices(ADDRESS);
		// No interceptor is set here, so the connection stays unanswered until the test adds a
		// service and calls notifyConnection itself.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		shadowOf(gatt).addDiscoverableService(service);
		// The plugin's callback runs on this call and is expected to discover the service and then
		// close the GATT.
		shadowOf(gatt).notifyConnection(ADDRESS);
		assertEquals(Arrays.asList(service), gatt.getServices());
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void loadedSaysHelloWorld() {
		// Called without start, so the message cannot depend on any setup.
		assertEquals("Hello World!", Bluetooth.getMessage());
	}
}
