package com.bravelin.whd.ui;

/**
 * A sortable column of a ListPanel, named by its sort key. The panel keeps the sort state; the
 * column hands its requests on to it.
 */
public class SortableColumn {

	public String sortKey;

	private ListPanel _listPanel;

	public SortableColumn(ListPanel listPanel, String sortKey) {
		_listPanel = listPanel;
		this.sortKey = sortKey;
	}

	/** Sorts by this column, reversing the direction if it is already the selected one. */
	public void select() {
		_listPanel.selectColumn(this);
	}

	/** Sorts by this column in its current direction. */
	public void selectNoToggle() {
		_listPanel.selectColumnNoToggle(this);
	}

	public boolean isAscending() {
		return _listPanel.isAscending(this);
	}

	public boolean isCurrentSelection() {
		return _listPanel.isCurrentSelection(this);
	}
}
