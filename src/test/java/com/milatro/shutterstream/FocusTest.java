/*
 * Reads StubCamera's repeating request through afterCommand after each command 8 or 9, checking
 * the AF mode, the AF trigger and the lens focus distance as the lens is driven.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CaptureRequest;

import com.milatro.shutterstream.stubs.DesktopClient;
import com.milatro.shutterstream.stubs.StubCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command 8 sets the focus mode, command 9 drives the lens within its range. */
@RunWith(RobolectricTestRunner.class)
public class FocusTest {

	@Test
	public void focusModeAndLensDriveWithinTheLensRange() throws Exception {
		AppUnderTest app = new AppUnderTest();
		DesktopClient client = app.connect();
		assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) afterCommand(client, 8, 1).get(CaptureRequest.CONTROL_AF_MODE));
		// Mode 8 gives AF mode AUTO together with a START trigger, so choosing auto also starts a
		// focus run.
		CaptureRequest auto = afterCommand(client, 8, 8);
		assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) auto.get(CaptureRequest.CONTROL_AF_MODE));
		assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) auto.get(CaptureRequest.CONTROL_AF_TRIGGER));

		assertEquals(0.5f, afterCommand(client, 9, 50).get(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-4f);
		assertEquals(0.4f, afterCommand(client, 9, 125).get(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-4f);
		// The expected distances end exactly at 0.0 after step 175 and at 10.0 after eleven steps
		// of 75, the two ends of the lens range the test name refers to.
		assertEquals(0.0f, afterCommand(client, 9, 175).get(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-4f);
		for (int step = 0; step < 10; step++)
			client.command(9, 75);
		assertEquals(10.0f, afterCommand(client, 9, 75).get(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-4f);
		app.controller.destroy();
	}

	/** The preview request once the command has been handled (the answer to 1 comes after it). */
	private static CaptureRequest afterCommand(DesktopClient client, int command, int value) throws Exception {
		client.command(command, value);
		client.command(1);
		return StubCamera.repeatingRequest;
	}
}
