/*
 * Checks that MetricToolBox splits a value such as "12sp" into unit and amount, and converts
 * amounts to pixels at xhdpi with the font scale doubled.
 */
package com.symbol.software.multiusernotifier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MetricToolBoxTest {
	@Test
	public void convertsValuesToPixels() {
		assertEquals("sp", MetricToolBox.getUnitFromValue("12sp"));
		assertEquals(12f, MetricToolBox.getUnitAmountFromValue("12sp"), 0f);
		assertEquals("dp", MetricToolBox.getUnitFromValue("1.5dp"));
		assertEquals(1.5f, MetricToolBox.getUnitAmountFromValue("1.5dp"), 0f);
		// The font scale is set before MetricToolBox reads the resources, so only sp picks it up:
		// 12sp × density 2 × scale 2 = 48.
		RuntimeEnvironment.setFontScale(2f);
		MetricToolBox metrics = new MetricToolBox(RuntimeEnvironment.getApplication().getResources());
		assertEquals(48, metrics.getPixelsFromUnit(12, "sp"));
		assertEquals(24, metrics.getPixelsFromUnit(12, "dp"));
		// "DIP" gives the same 24 as "dp", so unit names are matched without regard to case.
		assertEquals(24, metrics.getPixelsFromUnit(12, "DIP"));
		// 72 points make one inch, which is 320 pixels at xhdpi.
		assertEquals(320, metrics.getPixelsFromUnit(72, "pt"));
		assertEquals(12, metrics.getPixelsFromUnit(12, "px"));
		assertEquals(10, metrics.getPixelsFromUnit(12, "em"));
	}
}
