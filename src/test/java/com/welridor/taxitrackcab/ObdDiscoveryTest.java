/*
 * Tests a module that is in range but not bonded. The gauges start Bluetooth discovery and start
 * it again after it finishes, then bond with a device that discovery finds. They connect once its
 * bond state becomes bonded. Robolectric sends no discovery broadcasts by itself, so the test
 * sends discovery-finished, device-found and bond-state-changed in turn. After each one it checks
 * discovery, the output text or the first command.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObdDiscoveryTest {

	@Test
	public void moduleFoundByDiscoveryIsBondedThenConnected() throws Exception {
		Harness.start(true);
		ObdModule module = new ObdModule("V-LINK", false);
		// setCreatedBond(true) makes createBond on this device report success.
		shadowOf(module.device).setCreatedBond(true);
		I.imgengine.performClick();
		Harness.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		Harness.open(BlueActivity.class);
		Harness.wait(2000);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(adapter.isDiscovering());
		// Discovery is stopped by hand and its end is broadcast; two seconds later it must be
		// running again.
		adapter.cancelDiscovery();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Harness.wait(2000);
		assertTrue(adapter.isDiscovering());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, module.device));
		Harness.idle();
		String shown = BlueActivity.out.getText().toString();
		assertTrue(shown.contains("The bond has been created"));
		// Equal first and last indexes mean the unpaired-device line appears once or not at all,
		// never twice.
		assertEquals(shown.indexOf("Unpaired device"), shown.lastIndexOf("Unpaired device"));

		// Moving from BONDING to BONDED starts the connection, and ATZ is the first command the
		// module receives.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, module.device)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		Harness.await(() -> BlueActivity.out.getText().toString().contains("OBD CONNECTED"), 5);
		module.listen();
		assertEquals("ATZ", module.command(5));
	}
}
