package com.bravelin.util;

/**
 * Hands out the CSS classes of table rows in turn, so that rows (or groups of rows) alternate
 * between a shaded and an unshaded look. A template asks nextRowClass() once per row; the
 * component calls reset() before each rendering.
 */
public class RowColorGenerator {
	private String _shadedClass;
	private String _unshadedClass;
	private int _numberOfRowsBetweenColorChanges = 1;
	private boolean _startRowShaded = false;
	private int _rowCount = 0;

	public RowColorGenerator() {
		this("shaded", "white");
	}

	public RowColorGenerator(String shadedClass, String unshadedClass) {
		_shadedClass = shadedClass;
		_unshadedClass = unshadedClass;
	}

	/** Starts again with the first row. */
	public void reset() {
		_rowCount = 0;
	}

	public void setNumberOfRowsBetweenColorChanges(int numberOfRows) {
		_numberOfRowsBetweenColorChanges = Math.max(numberOfRows, 1);
	}

	public void setStartRowShaded(boolean startRowShaded) {
		_startRowShaded = startRowShaded;
	}

	/** The class of the next row. */
	public String nextRowClass() {
		boolean isShaded = ((_rowCount++ / _numberOfRowsBetweenColorChanges) % 2 == 0) == _startRowShaded;
		return isShaded ? _shadedClass : _unshadedClass;
	}
}
