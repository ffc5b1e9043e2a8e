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
		String url = Host.serve("/start/broken.xml", "<rfapp><view><widgets></view></rfapp>");
		Host host = new Host().start(Host.extras(url));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Parse failed"));
		assertTrue(host.view("welcome") == null);
	}
}
