package com.bravelin.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Writes the bytes written to it as Base64 text (standard alphabet) to the underlying stream.
 * <code>flush()</code> ends the encoded data: a final group of fewer than 3 bytes is written with
 * '=' padding. Without <code>noLineBreaks</code> the text is broken into lines of 76 characters.
 */
public class Base64OutputStream extends FilterOutputStream
{
	private boolean _noLineBreaks;
	private byte[] _group = new byte[3];
	private int _groupLength = 0;
	private int _lineLength = 0;

	public Base64OutputStream(OutputStream out, boolean noLineBreaks)
	{
		super(out);
		_noLineBreaks = noLineBreaks;
	}

	public void write(int b) throws IOException
	{
		_group[_groupLength++] = (byte) b;
		if (_groupLength == 3)
			_writeGroup();
	}

	public void flush() throws IOException
	{
		_writeGroup();
		out.flush();
	}

	private void _writeGroup() throws IOException
	{
		if (_groupLength == 0)
			return;
		if (!_noLineBreaks && _lineLength == 76)
		{
			out.write('\r');
			out.write('\n');
			_lineLength = 0;
		}
		out.write(Base64.getEncoder().encode(Arrays.copyOf(_group, _groupLength)));
		_lineLength += 4;
		_groupLength = 0;
	}
}
