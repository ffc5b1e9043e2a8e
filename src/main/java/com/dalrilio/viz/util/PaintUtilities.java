package com.dalrilio.viz.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Somewhat random collection of rendering utilities. */
public class PaintUtilities
{
	protected static final String TAG = "PaintUtilities";

	/**
	 * Measures the number of lines that are needed to draw the given caption,
	 * given the specified text and wrapping width. Note that if the caption
	 * contains newlines, this is handled as well. Also measures the line
	 * indices and substring widths.
	 */
	public static int numLinesAndIndices(Paint paint, String captionString, float textWidth, String delims
		, float[] charWidths, int aich[], float arwXLine[], int linesMost)
	{
		// Returns the number of lines, at most linesMost. charWidths must hold at least one entry
		// per character of captionString. When aich is non-null, arwXLine must be too, and both
		// need room for linesMost entries. aich gets each line's character count, not its start
		// index.
		if (captionString == null)
		{
			// handle no caption string case
			return 0;
		}

	    // get widths of all the characters in the string
	    paint.getTextWidths(captionString, charWidths);

		int ichWord;
		float wXWord;
		int iline = 0, cchEnd = 0, cchStart = 0;
		float wXLine = 0;
		boolean fWordEnd, fForceEOL = false;
		for ( ; iline < linesMost && cchEnd < captionString.length(); iline++)
		{
			fForceEOL = false;
			while (cchEnd < captionString.length())
			{
				// see how long a word we can fit
				fWordEnd = false;
				wXWord = 0;
				// Scans one word. It ends after a delimiter (counted in the word, width included),
				// or after a newline (counted in characters but not in width), or just before the
				// first character that would overflow the line.
				for (ichWord = 0; cchEnd + ichWord < captionString.length(); ichWord++)
				{
					char ch = captionString.charAt(cchEnd + ichWord);
					if (ch == '\n')
					{
						// NB: paint width measurement ignores newline
						ichWord++;
						fWordEnd = true;
						fForceEOL = true;
						break;
					}
					if (wXLine + wXWord + charWidths[cchEnd + ichWord] > textWidth)
					{
						break;
					}
					wXWord += charWidths[cchEnd + ichWord];
					if (delims.indexOf(ch) != -1)
					{
						fWordEnd = true;
						ichWord++;
						break;
					}
				}

				// Nothing fit on an empty line, e.g. a character 8 wide with textWidth 5. The
				// lines so far are returned and the rest of the text is not laid out.
				if (ichWord + wXLine == 0 && !fForceEOL)
				{
					// couldn't fit even the first character of the word on the currentline,
					// so end this line and return
					return iline;
				}

				// Reaching the end of the text counts as a word end, so a last word without a
				// trailing delimiter can still join the line.
				if (cchEnd + ichWord == captionString.length())
				{
					// include any trailing whitespace, if possible
					fWordEnd = true;
				}

				if (wXLine + wXWord <= textWidth && fWordEnd && !fForceEOL)
				{
					// yes, add this word to the line and continue
					cchEnd += ichWord;
					wXLine += wXWord;
				}
				else
				{
					// no, break this line and continue
					if (!(wXLine == 0 || fForceEOL))
					{
						// the word goes on the next line
						break;
					}
					else
					{
						// newline, or a word too wide for an empty line: include as much of it as fits
						cchEnd += ichWord;
						wXLine += wXWord;
						break;
					}
				}
			}

			// Counts are per line; callers add them up to get each line's start offset.
			if (aich != null)
			{
				aich[iline] = cchEnd - cchStart;
				arwXLine[iline] = wXLine;
			}
			cchStart = cchEnd;
			wXLine = 0;
		}

		return iline;
	}

	/**
	 * Draws a block of word-wrapped text inside of the given view.
	 * If valignment's vertical gravity is Gravity.CENTER_VERTICAL, the text is
	 * centered vertically; otherwise it starts at the top.
	 */
	public static boolean drawWrappedText(View v, Canvas canvas, Paint paint, String captionString, int valignment
		, float[] charWidths, float textStart, float textWidth)
	{
		// figure out how many lines are necessary to fit the string in the given space
		int numLines = numLinesAndIndices(paint, captionString, textWidth, " \t\n", charWidths, null, null, 10000 /*large*/);
		// Sized from the first pass, which ran with null arrays and a 10000-line cap. The second
		// pass fills them and uses numLines as its limit.
		int lineIndices[] = new int[numLines];
		float lineWidths[] = new float[numLines];
		// then, get those calculations again along with text substring indices to use
		numLinesAndIndices(paint, captionString, textWidth, " \t\n", charWidths, lineIndices, lineWidths, numLines);

		// now, we know enough to position ourselves properly to draw the text and draw it
		float lineXstart = textStart, lineYoffset = paint.getFontSpacing();

		if ((valignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
		{
			// center the text vertically within the caption view
			int halfClientHeight = (v.getMeasuredHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 2;
			// Example: measured height 100, no padding, spacing 20, 3 lines. That gives 10 + 0 +
			// 50 - 30 = 30 for the first baseline.
			lineYoffset = paint.getFontSpacing() / 2.f + v.getPaddingTop() +
							halfClientHeight - (int)(numLines * paint.getFontSpacing() / 2.f);
		}
		int lengthStartIndex = 0;
		int iline;
		for (iline = 0; iline < numLines; iline++)
		{
			// The range includes the delimiter or newline that ended the line.
			canvas.drawText(captionString, lengthStartIndex, lengthStartIndex + lineIndices[iline], lineXstart, lineYoffset, paint);
			lengthStartIndex += lineIndices[iline];
			lineYoffset += paint.getFontSpacing();
		}

		// test for whether or not the text is bigger than the canvas/bounds
		// use the bottom...
		return (lineYoffset < v.getMeasuredHeight() - v.getPaddingBottom());
	}

	/**
	 * Same layout as the other overload, but positions come from getWidth/getHeight instead of the
	 * measured size, and at most the TextView's max lines are drawn. A line is drawn only when the
	 * horizontal gravity is exactly LEFT, CENTER_HORIZONTAL or RIGHT.
	 */
	public static boolean drawWrappedText(View v, int gravity, Canvas canvas, Paint paint, String captionString
		, float textWidth, float []charWidths)
	{
		// figure out how many lines are necessary to fit the string in the given space, at most the view's max lines
		int numLines = numLinesAndIndices(paint, captionString, textWidth, " \t\n", charWidths, null, null, ((TextView) v).getMaxLines());
		int lineIndices[] = new int[numLines];
		float lineWidths[] = new float[numLines];
		// then, get those calculations again along with text substring indices to use
		numLinesAndIndices(paint, captionString, textWidth, " \t\n", charWidths, lineIndices, lineWidths, numLines);

		// now, we know enough to position ourselves properly to draw the text and draw it
		float lineXstart = v.getPaddingLeft(); // default is top/left...
		Paint.FontMetrics fontMetric = paint.getFontMetrics();
		// ascent is negative, so subtracting it puts the baseline one ascent below the top
		// padding.
		float lineYoffset = v.getPaddingTop() - fontMetric.ascent;
		// ^^^ this gets the position of the (imaginary) baseline of the first line
		float lineHeight = paint.getFontSpacing();

		if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)
		{
			lineYoffset = v.getPaddingTop() - fontMetric.ascent;
		}
		else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
		{
			// align the bottom of the very last line with the bottom of the view
			lineYoffset = (v.getHeight() - v.getPaddingBottom()) - numLines * lineHeight - fontMetric.ascent;
		}
		else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
		{
			// center the lines vertically within the view
			int clientHeight = v.getHeight() - (v.getPaddingTop() + v.getPaddingBottom());
			// Example: height 100, no padding, 3 lines of 20. That leaves (100 - 60) / 2 = 20
			// above the first line.
			float textHeight = numLines * lineHeight;
			lineYoffset = (clientHeight - textHeight) / 2 + v.getPaddingTop() - fontMetric.ascent;
		}

		int lengthStartIndex = 0;
		int iline;
		for (iline = 0; iline < numLines; iline++)
		{
			String substring = captionString.substring(lengthStartIndex, lineIndices[iline] + lengthStartIndex);
			// A line can end in the newline that broke it, so that newline is stripped before
			// drawing.
			substring = StringUtil.removeChars(substring, "\n\r");

			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
			{
				canvas.drawText(substring, lineXstart, lineYoffset, paint);
			}
			else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
			{
				// center the lines horizontally within the view
				int clientCenterX = v.getPaddingLeft() + (v.getWidth() - (v.getPaddingLeft() + v.getPaddingRight())) / 2;
				// The line starts half its measured width left of the content center. That width
				// includes any trailing delimiter, so such lines sit slightly left.
				float centeredXstart = clientCenterX - lineWidths[iline] / 2;
				canvas.drawText(substring, centeredXstart, lineYoffset, paint);
			}
			else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
			{
				// Right edge of the content minus the measured width, which also counts a trailing
				// delimiter.
				float lineXstart2 = v.getWidth() - v.getPaddingRight() - lineWidths[iline];
				canvas.drawText(substring, lineXstart2, lineYoffset, paint);
			}

			lengthStartIndex += lineIndices[iline];
			lineYoffset += lineHeight;
		}

		// test for whether or not the text is bigger than the canvas/bounds
		// use the bottom...
		return (lineYoffset < v.getHeight() - v.getPaddingBottom());
	}
}
