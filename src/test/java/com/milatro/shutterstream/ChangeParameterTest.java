/*
 * Sets four parameters with command 7, reads each back with command 6, then checks StubCamera's
 * repeating request and the labels. Command 7 has no answer, so the command 6 answers are what
 * show the app has handled the changes before the request is read.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;

import com.milatro.shutterstream.stubs.DesktopClient;
import com.milatro.shutterstream.stubs.StubCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command 7 sets a parameter on the preview and still requests and shows it. */
@RunWith(RobolectricTestRunner.class)
public class ChangeParameterTest {

	@Test
	public void aChangedParameterIsSetAndShown() throws Exception {
		AppUnderTest app = new AppUnderTest();
		DesktopClient client = app.connect();
		client.command(7, 1002, 400);
		client.command(7, 1004, 20_000_000);
		client.command(7, 1005, 3);
		client.command(7, 1006, 5);
		assertTrue(client.command(6, 1002).endsWith("; current 400"));
		assertTrue(client.command(6, 1004).endsWith("; current 20000000"));
		assertTrue(client.command(6, 1005).endsWith("; current 3"));
		assertTrue(client.command(6, 1006).endsWith("; current 5"));

		CaptureRequest preview = StubCamera.repeatingRequest;
		assertEquals(400, (int) preview.get(CaptureRequest.SENSOR_SENSITIVITY));
		// SENSOR_EXPOSURE_TIME is in nanoseconds: 20,000,000 ns is 1/50 s, the text the time label
		// is expected to show.
		assertEquals(20_000_000L, (long) preview.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
		assertEquals(3, (int) preview.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
		// White balance mode 5 is listed as Daylight in the command 6 answer, which is the label's
		// expected text.
		assertEquals(5, (int) preview.get(CaptureRequest.CONTROL_AWB_MODE));
		assertEquals("400", app.text(R.id.isoTextView));
		assertEquals("1/50", app.text(R.id.timeTextView));
		assertEquals("3", app.text(R.id.exposureTextView));
		assertEquals("Daylight", app.text(R.id.whiteBalanceTextView));
		app.controller.destroy();
	}
}
