/*
 * Checks the launch path. With no extras, the bundled document shows its welcome text. A served
 * document that is not well-formed ends in a toast starting with "Parse failed" and builds no
 * views. A load action that fails still lets the page show its widget, and it triggers no action
 * refresh.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheBundledApp() {
		Host host = new Host().start(null);
		assertEquals("Hello from RFML", host.text("welcome"));
	}

	@Test
	public void malformedDocumentEndsInParseFailedToast() throws Exception {
		// The widgets element is closed by </view>, so the document is not well-formed XML.
		String url = Host.serve("/start/broken.xml", "<rfapp><view><widgets></view></rfapp>");
		Host host = new Host().start(Host.extras(url));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Parse failed"));
		assertTrue(host.view("welcome") == null);
		// load actions that fail (one has no "on") hold no later layout back
		url = Host.serve("/start/noon.xml", "<rfapp><view><widgets><Text id='t'><property name='text'>t</property>"
				+ "<actions><set><values><property name='x'>y</property></values></set></actions></Text></widgets></view></rfapp>");
		assertEquals("t", new Host().start(Host.extras(url)).text("t"));
		assertEquals(0, LoadView.getActionRefreshCount());
	}
}
