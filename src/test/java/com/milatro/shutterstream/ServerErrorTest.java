/*
 * Binds the server port on the app's address before launch, so the app's own bind fails and its
 * label shows CreateSocketError.
 */
package com.milatro.shutterstream;

import com.milatro.shutterstream.MobileCamera.SSServerSocket;
import com.milatro.shutterstream.stubs.DesktopClient;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the port is taken, the label shows CreateSocketError. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

	@Test
	public void aTakenPortIsShownOnTheLabel() throws Exception {
		// try-with-resources releases the port once the test ends.
		try (ServerSocket taken = new ServerSocket(DesktopClient.PORT, 0, SSServerSocket.localIpAddress())) {
			AppUnderTest app = new AppUnderTest();
			AppUnderTest.waitFor(() -> app.text(R.id.connectionInfo).equals(app.activity.getString(R.string.CreateSocketError)));
			app.controller.destroy();
		}
	}
}
