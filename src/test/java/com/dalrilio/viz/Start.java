/*
 * Launches the app under Robolectric as a device would, driven entirely by system properties. The
 * optional document source, root and view index become extras on the launch Intent, and a Host
 * starts the app with them. After the launch, and after each event in the events property, show
 * prints any intents that left the app, the latest toast, the view tree and any dialog tree, then
 * writes a numbered PNG of the window. The toast record and the outside list are cleared at each
 * step, so each step reports only what its own event caused. An unrecognised event stops the run
 * with an exception.
 */
package com.dalrilio.viz;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

/**
 * The start command (not a test; the README gives the command that runs it): starts BrariVel as a
 * device would, prints the view tree, writes a PNG of the window, then takes the input events in
 * order and does the same after each.
 *
 * System properties: rfml-file (an asset name or an http URL; none: the bundled app), rfml-root,
 * view-index, events (separated by ';': tap:X,Y, tap:WIDGET-ID, back, menu:ITEM-ID, type:TEXT,
 * drag:X1,Y1,X2,Y2[,MS] (a short MS flings), choose:INDEX (an item of the dialog on top),
 * location:LAT,LON),
 * png (folder for the pictures, default target/start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Only properties that are set become extras, so an absent property adds no extra at all
		// rather than an empty one.
		Intent extras = new Intent();
		if (System.getProperty("rfml-file") != null)
			extras.putExtra("rfml-file", System.getProperty("rfml-file"));
		if (System.getProperty("rfml-root") != null)
			extras.putExtra("rfml-root", System.getProperty("rfml-root"));
		// The index is parsed before anything starts, so a non-numeric value throws
		// NumberFormatException at once.
		if (System.getProperty("view-index") != null)
			extras.putExtra("view-index", Integer.parseInt(System.getProperty("view-index")));
		File folder = new File(System.getProperty("png", "target/start"));
		// Makes any missing parent folders too; the result is not checked.
		folder.mkdirs();

		Host host = new Host().start(extras);
		// The launch itself is step 0, so the first event's picture is step1.png.
		show(host, folder, 0, "start");
		String events = System.getProperty("events", "");
		int step = 0;
		// Splitting an empty property gives one empty string, which the empty check skips, so with
		// no events only the start picture is written.
		for (String event : events.split(";")) {
			event = event.trim();
			if (event.isEmpty())
				continue;
			// The argument is everything after the first colon, so type:a:b types "a:b". An event
			// with no colon, such as back, gets an empty argument.
			String arg = event.contains(":") ? event.substring(event.indexOf(':') + 1) : "";
			// tap:12,40 matches two groups of digits and taps at pixel (12, 40). Any other
			// argument, such as tap:go or a negative number, is taken as a widget id.
			if (event.startsWith("tap:") && arg.matches("\\d+,\\d+"))
				host.tap(Integer.parseInt(arg.split(",")[0]), Integer.parseInt(arg.split(",")[1]));
			else if (event.startsWith("tap:"))
				host.tap(arg);
			else if (event.equals("back"))
				host.back();
			else if (event.startsWith("menu:"))
				host.menu(Integer.parseInt(arg));
			else if (event.startsWith("type:"))
				host.type(arg);
			else if (event.startsWith("drag:")) {
				String[] n = arg.split(",");
				// A fifth number gives the drag's duration in ms, and without it the drag takes
				// 500 ms. So drag:0,100,0,20 is a slow drag, while drag:0,100,0,20,40 covers the
				// same distance in 40 ms.
				host.drag(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]),
						n.length > 4 ? Long.parseLong(n[4]) : 500);
			}
			else if (event.startsWith("choose:"))
				host.choose(Integer.parseInt(arg));
			else if (event.startsWith("location:"))
				host.location(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1]));
			else
				throw new IllegalArgumentException("unknown event " + event);
			// Pre-increment numbers the pictures 1, 2, ... in event order; skipped empty events
			// take no number.
			show(host, folder, ++step, event);
		}
	}

	private static void show(Host host, File folder, int step, String event) throws Exception {
		System.out.println("== " + event);
		for (Intent intent : host.outside)
			System.out.println("started outside the app: " + intent);
		// Cleared after printing so the next step lists only intents started by its own event.
		host.outside.clear();
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// Resetting forgets the latest toast, so each toast is reported once, at the step that
		// raised it.
		ShadowToast.reset();
		// With host.stack empty there is no window left to print or draw, so this step writes no
		// picture.
		if (host.stack.isEmpty()) {
			System.out.println("(the app has closed)");
			return;
		}
		System.out.print(host.tree());
		if (!host.dialogTree().isEmpty())
			System.out.print("dialog:\n" + host.dialogTree());
		// Pictures are named by step number alone, so a rerun into the same folder overwrites the
		// earlier pictures.
		File png = new File(folder, "step" + step + ".png");
		host.png(png);
		System.out.println("picture: " + png.getPath());
	}
}
