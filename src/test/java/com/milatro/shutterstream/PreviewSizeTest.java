package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: command 1 answers the preview size. */
@RunWith(RobolectricTestRunner.class)
public class PreviewSizeTest {

	@Test
	public void previewSizeAnswersWidthAndHeight() throws Exception {
		AppUnderTest app = new AppUnderTest();
		assertEquals("preview size 640x480", app.connect().command(1));
		app.controller.destroy();
	}
}
