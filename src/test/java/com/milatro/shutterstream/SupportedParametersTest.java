/*
 * Checks the decoded command 6 answers for parameters 1002 to 1006: each lists value=text pairs
 * and ends with the current value.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.shutterstream.stubs.DesktopClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command 6 answers each parameter's values, texts and current value. */
@RunWith(RobolectricTestRunner.class)
public class SupportedParametersTest {

	@Test
	public void eachParameterListsItsValuesAndTheCurrentOne() throws Exception {
		AppUnderTest app = new AppUnderTest();
		DesktopClient client = app.connect();
		assertEquals("parameter 1002: 100=100 200=200 300=300 400=400 500=500 600=600 700=700 800=800 900=900 1000=1000"
				+ " 2000=2000 3000=3000; current 100", client.command(6, 1002));
		assertEquals("parameter 1003: 0=F1.8; current 0", client.command(6, 1003));
		String shutter = client.command(6, 1004);
		// Shutter values are exposure times in nanoseconds shown as fractions of a second: 125,000
		// ns is 1/8000 s and 225,000 ns gives 1/4444 after rounding down.
		assertTrue(shutter.startsWith("parameter 1004: 125000=1/8000 225000=1/4444 "));
		assertTrue(shutter.contains(" 10000000=1/100 20000000=1/50 "));
		assertTrue(shutter.endsWith(" 500000000=1/2; current 10000000"));
		String compensation = client.command(6, 1005);
		// Compensation runs from -12 to 12, each shown as the number itself.
		assertTrue(compensation.startsWith("parameter 1005: -12=-12 -11=-11 "));
		assertTrue(compensation.endsWith(" 12=12; current 0"));
		assertEquals("parameter 1006: 1=Auto 2=Incandescent 3=Fluorescent 5=Daylight 6=Cloudy 8=Shade; current 1", client.command(6, 1006));
		app.controller.destroy();
	}
}
