/*
 * Sends command 5 to a connected app and checks the JPEG answer against StubCamera's first JPEG
 * size, the shutter sound, and the single byte '0' answered when StubCamera fails captures.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaActionSound;

import com.milatro.shutterstream.stubs.DesktopClient;
import com.milatro.shutterstream.stubs.StubCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaActionSound;

/** Command 5 answers a JPEG at the largest size, with the shutter sound, or '0' on failure. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@Test
	public void aCaptureAnswersTheLargestJpegOrZeroWhenItFails() throws Exception {
		AppUnderTest app = new AppUnderTest();
		DesktopClient client = app.connect();
		assertTrue(client.command(5).startsWith("capture "));
		BufferedImage capture = ImageIO.read(new ByteArrayInputStream(client.lastJpeg));
		assertEquals(StubCamera.JPEG_SIZES[0].getWidth(), capture.getWidth());
		assertEquals(StubCamera.JPEG_SIZES[0].getHeight(), capture.getHeight());
		// Exactly one shutter sound for the one capture.
		assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

		// Command 2 restarts the preview that the capture stopped before the failing capture is
		// asked for.
		client.command(2);
		StubCamera.failCaptures = true;
		assertEquals("capture failed", client.command(5));
		app.controller.destroy();
	}
}
