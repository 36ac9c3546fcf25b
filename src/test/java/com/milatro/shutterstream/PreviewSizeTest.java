/*
 * Checks command 1's answer for StubCamera's default YUV sizes and for three sizes with no 640x480
 * among them.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;

import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command 1 answers the preview size, the smallest from 640x480 up with the still captures' aspect ratio. */
@RunWith(RobolectricTestRunner.class)
public class PreviewSizeTest {

	@Test
	public void previewSizeAnswersWidthAndHeight() throws Exception {
		AppUnderTest app = new AppUnderTest();
		assertEquals("preview size 640x480", app.connect().command(1));
		app.controller.destroy();
	}

	@Test
	public void withoutASmallestSizeOfTheStillAspectTheNextLargerOneIsUsed() throws Exception {
		AppUnderTest app = new AppUnderTest(new Size(1280, 720), new Size(800, 600), new Size(720, 480));
		// 800x600 is expected over the smaller 720x480, whose 3:2 shape differs from the 4:3 of
		// 800x600.
		assertEquals("preview size 800x600", app.connect().command(1));
		app.controller.destroy();
	}
}
