/*
 * Checks that APSVASTXMLNode.durationFromString turns VAST hh:mm:ss times into whole seconds and
 * gives -1 for everything else.
 */
package com.minevel.vast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class APSVASTXMLNodeTest {

	@Test
	public void timesGiveWholeSecondsAndAnythingElseMinusOne() {
		assertEquals(10, APSVASTXMLNode.durationFromString("00:00:10"));
		// 3600 + 60 + 30 = 3690; the .500 fraction is dropped.
		assertEquals(3690, APSVASTXMLNode.durationFromString("01:01:30.500"));
		assertEquals(-1, APSVASTXMLNode.durationFromString("25%"));
		assertEquals(-1, APSVASTXMLNode.durationFromString("pause"));
		assertEquals(-1, APSVASTXMLNode.durationFromString("10:5"));
		assertEquals(-1, APSVASTXMLNode.durationFromString(null));
	}
}
