/*
 * Gives a Robolectric WebView a real frame and a visible drawing so that layout and pixel tests
 * can see it. setFrame goes straight to View's own implementation, and onDraw paints the
 * background and then the page's plain text in 18-pixel lines until the view's height runs out.
 */
package com.dalrilio.viz;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;

/**
 * The host's WebView (registered in robolectric.properties). Under Robolectric a WebView has no
 * engine behind it: it hands its frame to the engine and so keeps 0x0, and draws nothing. This one
 * takes its frame as any view does, and draws its background and the plain text of the page it
 * was given (its tags dropped), or the address it was told to load.
 */
@Implements(WebView.class)
public class ShadowPlainWebView extends ShadowWebView {
	@RealObject
	private WebView mReal;

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	/** Takes the frame as a plain view does, and draws itself (a ViewGroup draws nothing by default). */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		mReal.setWillNotDraw(false);
		// @Direct calls View's unshadowed setFrame, which avoids re-entering this method.
		return reflector(ViewReflector.class, mReal).setFrame(left, top, right, bottom);
	}

	@Implementation
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(getBackgroundColor());
		// Data from loadDataWithBaseURL wins over loadData, which wins over the last loaded URL.
		String page = getLastLoadDataWithBaseURL() != null ? getLastLoadDataWithBaseURL().data
				: getLastLoadData() != null ? getLastLoadData().data : getLastLoadedUrl();
		if (page == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(14);
		// Tags become spaces and whitespace runs collapse, so "<p>A</p>B" becomes "A B".
		String text = page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		int y = 18;
		while (!text.isEmpty() && y < mReal.getHeight()) {
			// breakText counts the characters that fit in the width less 4 px of margin on each
			// side. The minimum of 1 keeps the loop moving in a view too narrow for any character.
			int count = Math.max(1, paint.breakText(text, true, mReal.getWidth() - 8, null));
			canvas.drawText(text, 0, count, 4, y, paint);
			text = text.substring(count).trim();
			y += 18;
		}
	}
}
