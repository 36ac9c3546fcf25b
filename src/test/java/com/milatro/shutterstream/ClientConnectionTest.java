/*
 * Follows the connection label through one client that says goodbye and one that just closes its
 * socket; each time the label must return to the address text and the next client must be
 * answered.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.Switch;
import android.widget.TextView;

import com.milatro.shutterstream.MobileCamera.SSServerSocket;
import com.milatro.shutterstream.stubs.DesktopClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection label: connect, say goodbye or just leave, and the next client is served. */
@RunWith(RobolectricTestRunner.class)
public class ClientConnectionTest {

	@Test
	public void aClientIsShownUntilItSaysGoodbyeAndTheNextOneIsServed() throws Exception {
		AppUnderTest app = new AppUnderTest();
		String addressText = app.activity.getString(R.string.ConnectionInfoText, SSServerSocket.localIpAddress().getHostAddress());
		assertEquals(addressText, app.text(R.id.connectionInfo));
		Switch aeSwitch = app.activity.findViewById(R.id.aeModeSwitch);
		AppUnderTest.waitFor(aeSwitch::isChecked);
		// AE is switched off before connecting so that the check after connect can show a new
		// client turns it back on.
		aeSwitch.setChecked(false);

		DesktopClient client = app.connect();
		TextView label = app.activity.findViewById(R.id.connectionInfo);
		// Blue while a client is connected, black again once it has left.
		assertEquals(Color.BLUE, label.getCurrentTextColor());
		assertTrue(aeSwitch.isChecked());

		// Goodbye (0x1001) gets no answer, so the label is awaited instead of a read.
		client.command(0x1001);
		AppUnderTest.waitFor(() -> addressText.equals(label.getText().toString()));
		assertEquals(Color.BLACK, label.getCurrentTextColor());
		client.close();

		DesktopClient next = app.connect();
		assertEquals("preview size 640x480", next.command(1));
		next.close();
		AppUnderTest.waitFor(() -> addressText.equals(label.getText().toString()));
		assertEquals("preview size 640x480", app.connect().command(1));
		app.controller.destroy();
	}
}
