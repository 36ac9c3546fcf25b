/*
 * Checks that command 2 restarts the preview that a capture stopped, and answers 13 while AE is on
 * and 14 while it is off.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Switch;

import com.milatro.shutterstream.stubs.DesktopClient;
import com.milatro.shutterstream.stubs.StubCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command 2 restarts the preview after a capture and answers the AE mode. */
@RunWith(RobolectricTestRunner.class)
public class StartCompressingTest {

	@Test
	public void startCompressingRestartsThePreviewAndAnswersTheAeMode() throws Exception {
		AppUnderTest app = new AppUnderTest();
		DesktopClient client = app.connect();
		client.command(5);
		assertFalse(StubCamera.isStreaming());
		assertEquals("AE mode on (13)", client.command(2));
		// Streaming is awaited rather than checked at once, as the restart need not be finished
		// when the answer arrives.
		AppUnderTest.waitFor(StubCamera::isStreaming);

		((Switch) app.activity.findViewById(R.id.aeModeSwitch)).setChecked(false);
		assertEquals("AE mode off (14)", client.command(2));
		AppUnderTest.waitFor(StubCamera::isStreaming);
		app.controller.destroy();
	}
}
