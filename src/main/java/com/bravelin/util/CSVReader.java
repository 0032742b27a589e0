package com.bravelin.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads delimited text files (comma-, tab-separated...) as spreadsheets write them, one row at a
 * time. A cell enclosed in double quotes may hold separators, line breaks and doubled double
 * quotes; lines end with CR, LF or CRLF, and empty lines are skipped. This reads back what
 * TSVFormatter writes.
 */
public class CSVReader
{
	private PushbackReader _in;
	private char _separator;
	private int _expectedColumnCount;

	public CSVReader(Reader in, char separator)
	{
		this(in, separator, 0);
	}

	/**
	 * Rows with fewer than expectedColumnCount cells are padded with empty strings.
	 */
	public CSVReader(Reader in, char separator, int expectedColumnCount)
	{
		_in = new PushbackReader(in);
		_separator = separator;
		_expectedColumnCount = expectedColumnCount;
	}

	/**
	 * Returns the cells of the next row, or null at the end of the input.
	 */
	public String[] getLine() throws IOException
	{
		int c = _in.read();
		while (c == '\r' || c == '\n' || c == '\uFEFF')
			c = _in.read();
		if (c == -1)
			return null;

		ArrayList cells = new ArrayList();
		StringBuffer cell = new StringBuffer();
		boolean inQuotes = false;
		while (c != -1)
		{
			if (inQuotes)
			{
				if (c == '"')
				{
					c = _in.read();
					if (c != '"')
					{
						inQuotes = false;
						continue;
					}
				}
				cell.append((char) c);
			}
			else if (c == '\r' || c == '\n')
			{
				if (c == '\r' && (c = _in.read()) != '\n' && c != -1)
					_in.unread(c);
				break;
			}
			else if (c == _separator)
			{
				cells.add(cell.toString());
				cell.setLength(0);
			}
			else if (c == '"' && cell.length() == 0)
				inQuotes = true;
			else
				cell.append((char) c);
			c = _in.read();
		}
		cells.add(cell.toString());
		while (cells.size() < _expectedColumnCount)
			cells.add("");
		return (String[]) cells.toArray(new String[cells.size()]);
	}

	public void close() throws IOException
	{
		_in.close();
	}
}
