package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Breaks words that are too long to wrap (long URLs, file names...) by inserting a break string
 * into them. A word longer than maxWordLength gets the break string after its first
 * maxWordLength characters, then after every breakInterval characters. When HTML tags are
 * skipped, tags are never split and end a word like whitespace does, and an entity such as
 * "&amp;amp;" counts as one character.
 */
public class WordBreakerFormatter extends Format
{
	private int _maxWordLength;
	private int _breakInterval;
	private boolean _skipHtmlTags;
	private String _breakString;

	/**
	 * Breaks every maxWordLength characters with a space, skipping HTML tags.
	 */
	public WordBreakerFormatter(int maxWordLength)
	{
		this(maxWordLength, maxWordLength, true, " ");
	}

	public WordBreakerFormatter(int maxWordLength, int breakInterval, boolean skipHtmlTags, String breakString)
	{
		_maxWordLength = maxWordLength;
		_breakInterval = breakInterval;
		_skipHtmlTags = skipHtmlTags;
		_breakString = breakString;
	}

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (obj == null)
			return toAppendTo;

		String text = obj.toString();
		int sinceBreak = 0;
		boolean broken = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int end = i + 1;
			if (_skipHtmlTags && c == '<' && text.indexOf('>', i) != -1)
				end = text.indexOf('>', i) + 1;
			if (end > i + 1 || Character.isWhitespace(c))
			{
				// Whitespace and whole tags are copied as they are and end the word
				sinceBreak = 0;
				broken = false;
				toAppendTo.append(text, i, end);
				i = end - 1;
				continue;
			}
			if (_skipHtmlTags && c == '&' && text.indexOf(';', i) != -1 &&
				text.substring(i + 1, text.indexOf(';', i)).matches("#?\\w{1,8}"))
				end = text.indexOf(';', i) + 1;
			if (sinceBreak >= (broken ? _breakInterval : _maxWordLength))
			{
				toAppendTo.append(_breakString);
				sinceBreak = 0;
				broken = true;
			}
			toAppendTo.append(text, i, end);
			sinceBreak++;
			i = end - 1;
		}
		return toAppendTo;
	}

	/**
	 * Parsing just returns what it is given.
	 */
	public Object parseObject(String source, ParsePosition status)
	{
		return source;
	}
}
