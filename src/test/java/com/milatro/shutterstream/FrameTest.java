/*
 * Reads frames with command 3 and checks that an AE record comes first only after the AE mode
 * changes, that the frame is a 640x480 JPEG with a red top-left corner, and that a 0 sent behind a
 * 3 cancels its frame.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.milatro.shutterstream.stubs.DesktopClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command 3 answers a JPEG of the next frame, after the AE record when AE changed; 0 stops it. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	@Test
	public void aFrameIsAJpegOfThePreviewAfterAnyAeChange() throws Exception {
		AppUnderTest app = new AppUnderTest();
		DesktopClient client = app.connect();
		assertTrue(client.command(3).startsWith("AE mode changed to on (13); frame "));
		BufferedImage frame = ImageIO.read(new ByteArrayInputStream(client.lastJpeg));
		assertEquals(640, frame.getWidth());
		assertEquals(480, frame.getHeight());
		int topLeft = frame.getRGB(10, 10);
		// Red above 200 with green and blue below 60 at (10, 10) leaves room for JPEG loss while
		// still requiring the red corner.
		assertTrue((topLeft >> 16 & 0xff) > 200 && (topLeft >> 8 & 0xff) < 60 && (topLeft & 0xff) < 60);
		// AE has not changed since the last frame, so no AE record comes first.
		assertTrue(client.command(3).startsWith("frame "));

		((Switch) app.activity.findViewById(R.id.aeModeSwitch)).setChecked(false);
		assertTrue(client.command(3).startsWith("AE mode changed to off (14); frame "));

		// 0 right behind 3: no frame is sent; the next 3 gets one frame.
		client.send(3, 0);
		// About 300 ms of sleep and 30 rounds of idling give the app time to take both ints; a
		// frame sent for the cancelled 3 would sit ahead of the later answers and break their
		// decoding.
		Thread.sleep(300);
		for (int wait = 0; wait < 30; wait++) {
			AppUnderTest.idle();
			Thread.sleep(10);
		}
		assertTrue(client.command(1).startsWith("preview size"));
		assertTrue(client.command(3).startsWith("frame "));
		app.controller.destroy();
	}
}
