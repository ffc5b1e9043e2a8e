package com.dalrilio.viz.util;

import java.util.ArrayList;

/**
 * Assorted string-processing utilities.
 */
public class StringUtil
{
	/** Characters which need escaping. */
	public static String ESCAPE_CHARS = "\n\\\"'";

	/**
	 * Matches a closing paren, given an opening paren ichStart. Returns the
	 * index of the closing paren, or -1 if paren matching failed.
	 */
	public static int findClosingParen(String s, int ichStart, char chOpen, char chClose, char chEscape, char chQuote)
	{
		// ichStart should point at chOpen. Depth starts at 0 and the match is the close that
		// brings it back to 0. chEscape skips the next character, and chOpen/chClose inside
		// chQuote pairs are ignored. Example: "(a(b)c)" from 0 returns 6.
		int nDepth = 0;
		boolean fInQuote = false;
		for (int ich = ichStart; ich < s.length(); ich++)
		{
			if (s.charAt(ich) == chEscape)
			{
				ich++;
				continue;
			}
			else if (s.charAt(ich) == chQuote)
			{
				if (!fInQuote)
				{
					fInQuote = true;
				}
				else
				{
					fInQuote = false;
				}
			}
			else if (!fInQuote)
			{
				if (s.charAt(ich) == chOpen)
				{
					nDepth++;
				}
				else if (s.charAt(ich) == chClose)
				{
					nDepth--;
					if (nDepth == 0)
						return ich;
				}
			}
		}
		// no matching paren
		return -1;
	}

	/** Returns the index of the closing quote, given the opening quote location. */
	public static int findClosingQuote(String s, int ichStart, char chQuote, char chEscape)
	{
		int len = s.length();
		// Starts after ichStart, so the opening quote itself is never matched. An escape skips the
		// character after it, so an escaped quote does not end the string.
		for (int ich = ichStart + 1; ich < len; ich++)
		{
			char c = s.charAt(ich);
			if (c == chEscape)
			{
				ich++;
				continue;
			}
			if (c == chQuote)
			{
				return ich;
			}
		}
		// no closing quote
		return -1;
	}

	/**
	 * Searches for a character (not escaped) and ignoring any characters in
	 * quotes.
	 * 
	 * @param s
	 *            the string to search
	 * @param chMatch
	 *            the character to look for
	 * @param ichStart
	 *            what character to start with
	 * @return the index of chMatch, or -1 if it isn't found
	 */
	public static int searchCharIgnoreQuotes(String s, char chMatch, int ichStart)
	{
		// Escape (backslash) and quote (double quote) are fixed here, unlike in findClosingQuote.
		boolean fInQuotes = false;
		for (int ich = ichStart; ich < s.length(); ich++)
		{
			// escape character which follows backslashes
			if (s.charAt(ich) == '\\')
			{
				ich++;
				continue;
			}

			if (s.charAt(ich) == '"')
			{
				if (!fInQuotes)
				{
					fInQuotes = true;
				}
				else
				{
					fInQuotes = false;
				}
			}

			// The quote toggle runs first, so searching for '"' returns the closing quote of a
			// pair. In a"b"c it returns 3.
			if (!fInQuotes && s.charAt(ich) == chMatch)
				return ich;
		}

		return -1;
	}

	/**
	 * Converts a quoted and printings-style escaped string to an array of
	 * vectors, splitting around quoted substrings.
	 * 
	 * @param s
	 *            the string to convert.
	 * @param escape
	 *            the escape character. use 0 to NOT deescape any characters
	 * @param quote
	 *            the quote character.
	 * @return a string array of the quoted strings in the string.
	 */
	public static String[] quotedStringToArray(String s, char escape, char quote)
	{
		// Only characters between quote pairs are kept and text outside them is dropped. Escaped
		// characters are the exception: they are always appended.
		ArrayList<String> stringlist = new ArrayList<>();
		boolean fInQuotes = false;

		StringBuffer sb = new StringBuffer();
		for (int ich = 0; ich < s.length(); ich++)
		{
			char ch = s.charAt(ich);
			if (ch == escape)
			{
				ich++;
				ch = s.charAt(ich);
				sb.append(ch);
			}
			else if (ch == quote)
			{
				if (!fInQuotes)
				{
					fInQuotes = true;
				}
				else
				{
					fInQuotes = false;
				}

				if (!fInQuotes)
				{
					// end of quotes... build up string
					stringlist.add(sb.toString());

					sb = new StringBuffer();
				}
			}
			else if (fInQuotes)
			{
				sb.append(ch);
			}
		}

		// Whatever is left is always added, so the result ends with an extra element: "a" "b"
		// gives [a, b, ""].
		stringlist.add(sb.toString());

		String[] sarray = new String[stringlist.size()];
		return stringlist.toArray(sarray);
	}

	/**
	 * Strips out HTML tags, for the rare occasion when we can't handle a
	 * feature by interpreting HTML.
	 * 
	 * @param s
	 *            The string to strip HTML tags from.
	 * @return The input string, with HTML tags removed.
	 */
	public static String stripHTMLTags(String s)
	{
		// Both brackets are dropped. A stray '>' in plain text is removed too, and an unclosed '<'
		// drops everything after it. Example: "a<b>c" gives "ac".
		StringBuffer sb = new StringBuffer(s.length());
		boolean fInBrackets = false;

		for (int ich = 0; ich < s.length(); ich++)
		{
			char ch = s.charAt(ich);
			if (ch == '<')
			{
				fInBrackets = true;
			}
			else if (ch == '>')
			{
				fInBrackets = false;
				continue;
			}
			else if (!fInBrackets)
			{
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	/**
	 * Entity-encodes the text outside of the HTML tags, leaving the tags as they are.
	 * 
	 * @param s
	 *            The string to entity-encode.
	 * @return The entity-encoded-HTML of the input string.
	 */
	public static String entityEncodeHTML(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		boolean fInBrackets = false;
		// Text between tags is buffered and encoded in one piece at each '<' and at the end.
		// Everything from '<' through '>' is copied unchanged.
		StringBuffer sbText = new StringBuffer();

		for (int ich = 0; ich < s.length(); ich++)
		{
			char ch = s.charAt(ich);
			if (ch == '<')
			{
				fInBrackets = true;
				// add strings before this to sb
				if (sbText.length() > 0)
				{
					String encodedText = StringEscapeUtils.forHTML(sbText.toString());
					sb.append(encodedText);
					sbText.setLength(0);
				}
				sb.append(ch);
			}
			else if (ch == '>')
			{
				fInBrackets = false;
				sb.append(ch);
			}
			else if (fInBrackets)
			{
				sb.append(ch);
			}
			else
			{
				sbText.append(ch);
			}
		}

		// add any text after the last tag
		if (sbText.length() > 0)
		{
			sb.append(StringEscapeUtils.forHTML(sbText.toString()));
		}

		return sb.toString();
	}

	/**
	 * Turns an array of strings into a (possibly) escaped and quoted string
	 * representation.
	 */
	public static String arrayToQuotedString(String[] sarray, String escstr, char esc, char quote)
	{
		// Elements are quoted and separated by one space. If escstr contains both esc and quote,
		// quotedStringToArray with the same esc and quote reads them back. It also adds the
		// trailing empty element it always appends.
		StringBuffer sb = new StringBuffer();
		for (int is = 0; is < sarray.length; is++)
		{
			if (is > 0)
				sb.append(' ');
			sb.append(quote);
			sb.append(escapeString(sarray[is], escstr, esc));
			sb.append(quote);
		}

		return sb.toString();
	}

	/** Converts a String[] to a CharSequence[]. */
	public static CharSequence[] stringVectorToCharSequence(String[] s)
	{
		CharSequence[] charray = new CharSequence[s.length];
		for (int is = 0; is < s.length; is++)
		{
			charray[is] = s[is];
		}
		return charray;
	}

	/**
	 * Prepends an escape character to each of a set of characters in a string.
	 * 
	 * @param s
	 *            the string to escape.
	 * @param escstr
	 *            a string of the characters that need escaping.
	 * @param esc
	 *            the escape character to prepend to the characters to escape.
	 * @return the escaped string
	 */
	public static String escapeString(String s, String escstr, char esc)
	{
		StringBuffer sb = new StringBuffer(s.length());

		for (int ich = 0; ich < s.length(); ich++)
		{
			char ch = s.charAt(ich);
			if (escstr.indexOf(ch) != -1)
			{
				sb.append(esc);
			}
			sb.append(ch);
		}

		return sb.toString();
	}

	/** Returns true iff the string is a percentage value. */
	public static boolean isPercentage(String s)
	{
		// null gives false. Only the last character is checked, so "abc%" counts.
		return (s != null && s.endsWith("%"));
	}

	/** Converts a list of strings into a single string, and returns it. */
	public static String vectorToString(String[] s)
	{
		StringBuffer sb = new StringBuffer();
		for (int is = 0; is < s.length; is++)
		{
			sb.append(s[is]);
		}
		return sb.toString();
	}

	/** Generates a string with repeated characters. Useful for tabs etc. */
	public static String repeatChars(char ch, int count)
	{
		StringBuffer sb = new StringBuffer(count);
		for (int ich = 0; ich < count; ich++)
		{
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Generates a count vector starting from 1 and going to cRows, inclusive.
	 * The strings returned are numbers.
	 * 
	 * @param cRows
	 *            How many rows to count from 1 to.
	 * @return A vector of strings containing only numbers, starting from 1.
	 */
	public static String[] countVector(int cRows)
	{
		String[] sret = new String[cRows];
		for (int irow = 0; irow < cRows; irow++)
		{
			sret[irow] = Integer.toString(irow + 1);
		}
		return sret;
	}

	/**
	 * Given a string and a set of characters, removes all occurrences of
	 * those characters from the string.
	 */
	public static String removeChars(String s, String chars)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int ich = 0; ich < s.length(); ich++)
		{
			char ch = s.charAt(ich);
			if (chars.indexOf(ch) == -1)
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * An escape is dropped and the character after it is kept, so a doubled escape yields one.
	 */
	public static String removeEscapeChars(String s, char escape)
	{
		StringBuffer sb = new StringBuffer(s.length());

		for (int ich = 0; ich < s.length(); ich++)
		{
			char ch = s.charAt(ich);
			// drop the escape character and keep the one after it; a last escape is kept
			if (ch == escape && ich + 1 < s.length())
			{
				ich++;
				ch = s.charAt(ich);
			}

			sb.append(ch);
		}

		return sb.toString();
	}

	/** Returns true iff target is in the array of strings. */
	public static boolean inStringArray(String target, String[] array)
	{
		for (String cand : array)
		{
			if (cand.equals(target))
			{
				return true;
			}
		}
		return false;
	}

	/** Reduces arbitrary whitespace to a single blankspace. */
	public static String reduceWhitespace(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		int ich = 0;
		while (ich < s.length())
		{
			char ch = s.charAt(ich);
			// Each run of whitespace becomes one space, including leading and trailing runs, and
			// the result is not trimmed. Example: "  a\t\nb " gives " a b ".
			if (Character.isWhitespace(ch))
			{
				while (ich < s.length() && Character.isWhitespace(s.charAt(ich)))
				{
					ich++;
				}
				sb.append(' ');
				continue;
			}

			sb.append(ch);
			ich++;
		}
		return sb.toString();
	}

	/**
	 * Returns the index of the next char after where text starts to match target.
	 * Returns -1 if doesn't match
	 */
	public static int scanSoftForward(String text, int ichStart, String target)
	{
		// Whitespace matches only whitespace, and a run of any length on one side matches a run of
		// any length on the other. Example: text "MVJava  [1" with target "MVJava [" returns 9,
		// the index of '1'.
		int ichText = ichStart;
		int ichTarget = 0;
		char chText, chTarget;

		while (ichText < text.length() && ichTarget < target.length())
		{
			chText = text.charAt(ichText);
			chTarget = target.charAt(ichTarget);

			if (Character.isWhitespace(chText) && Character.isWhitespace(chTarget))
			{
				// collapse all whitespace to nothingness. that is, skip whitespace.
				while (ichText < text.length() && Character.isWhitespace(text.charAt(ichText)))
				{
					ichText++;
				}
				while (ichTarget < target.length() && Character.isWhitespace(target.charAt(ichTarget)))
				{
					ichTarget++;
				}
				continue;
			}

			if (chText != chTarget)
			{
				ichText = -1;
				break;
			}

			// advance text as well
			ichText++;
			ichTarget++;
		}

		// text ended before the whole target was matched
		if (ichTarget < target.length())
		{
			ichText = -1;
		}
		return ichText;
	}

	/**
	 * Returns the index of the next char before where text ends to match target.
	 * Returns -1 if doesn't match
	 */
	public static int scanSoftBackward(String text, int ichEnd, String target)
	{
		// Scans backward from ichEnd and returns the index where the matched trailer starts. That
		// index is the exclusive end for substring. Example: text "a]" from 1 with target "]"
		// returns 1.
		int ichText = ichEnd, ichResult;
		int ichTarget = target.length() - 1;
		char chText, chTarget;

		while (ichText >= 0 && ichTarget >= 0)
		{
			chText = text.charAt(ichText);
			chTarget = target.charAt(ichTarget);

			if (Character.isWhitespace(chText) && Character.isWhitespace(chTarget))
			{
				// collapse all whitespace to nothingness. that is, skip whitespace.
				while (ichText >= 0 && Character.isWhitespace(text.charAt(ichText)))
				{
					ichText--;
				}
				while (ichTarget >= 0 && Character.isWhitespace(target.charAt(ichTarget)))
				{
					ichTarget--;
				}
				continue;
			}

			if (chText != chTarget)
			{
				ichResult = -1;
				return ichResult;
			}

			// advance text as well
			ichText--;
			ichTarget--;
		}

		// text began before the whole trailer was matched
		ichResult = (ichTarget >= 0) ? -1 : ichText + 1;

		return ichResult;
	}

	/**
	 * Returns whether a text string has a header and trailer -- softly matched.
	 */
	public static boolean hasSoftHeaderAndTrailer(String text, String header, String trailer)
	{
		// Trimmed first, so whitespace outside the header and trailer is ignored.
		text = text.trim();
		int ichEndHeader = scanSoftForward(text, 0, header);
		int ichStartTrailer = scanSoftBackward(text, text.length() - 1, trailer);
		return ichEndHeader != -1 && ichStartTrailer != -1;
	}

	/**
	 * Strips a header and trailer from a text string, matching the strings
	 * loosely. Like scanSoftForward, this assumes that the text starts with the
	 * header and ends with the trailer.
	 * 
	 * @param text
	 *            The text to strip header and trailer from.
	 * @param header
	 *            The prefix to remove from text.
	 * @param trailer
	 *            The suffix to remove.
	 * @return The input string, with the header and trailer removed. For example,
	 *         if text is "MVJava[1,2,3]", header is "MVJava[" and trailer is "]",
	 *         the result is "1,2,3".
	 */
	public static String stripHeaderAndTrailerSoftly(String text, String header, String trailer)
	{
		text = text.trim();
		int ichEndHeader = scanSoftForward(text, 0, header);
		int ichStartTrailer = scanSoftBackward(text, text.length() - 1, trailer);
		// Both scans must succeed, because a -1 from either makes substring throw; check with
		// hasSoftHeaderAndTrailer first. For "MVJava[1,2,3]" the header ends at 7 and the trailer
		// starts at 12, so substring(7, 12) gives "1,2,3".
		return text.substring(ichEndHeader, ichStartTrailer);
	}

	public static String getRootPath(String xpath)
	{
		// Drops the last slash and what follows: "tabs/1/2" gives "tabs/1". Without a slash the
		// input comes back unchanged.
		int ichLastSlash = xpath.lastIndexOf('/');
		if (ichLastSlash != -1)
		{
			xpath = xpath.substring(0, ichLastSlash);
		}
		return xpath;
	}
}
