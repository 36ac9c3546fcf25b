/*
 * Command 4's answer is read as exactly 20 raw ASCII bytes with no length in front, the length of
 * StartCapturingBuffer.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command 4 answers the bytes StartCapturingBuffer. */
@RunWith(RobolectricTestRunner.class)
public class StartCapturingTest {

	@Test
	public void startCapturingAnswersItsBuffer() throws Exception {
		AppUnderTest app = new AppUnderTest();
		assertEquals("StartCapturingBuffer", app.connect().command(4));
		app.controller.destroy();
	}
}
