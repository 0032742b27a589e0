package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Grid of cells indexed [repeat][group][major][minor]. When a dimension has more than one title,
 * its last index holds that dimension's total.
 */
public class TicketReportTable {
	
    private static Logger _logger = LoggerUtils.getLogger(TicketReportTable.class);
	
	private TicketReportTableCell[][][][] _cells;
	private CategoryResultsSubcategoryContainer _rootContainer;
	private TicketReport _ticketReport;
	
	private CategoryResultsCategoryAccessor _catAccessor;
	
	public TicketReportTable(TicketReport tr, CategoryResultsContainer rootContainer) {
		_ticketReport = tr;
		_rootContainer = (CategoryResultsSubcategoryContainer)rootContainer;
		_catAccessor = new CategoryResultsCategoryAccessor(rootContainer);
		
		// Each dimension is sized by its title count. A dimension with a single title has no
		// separate total slot.
		_cells = new TicketReportTableCell[_catAccessor.repeatTitles().count()][_catAccessor.groupTitles().count()][_catAccessor.majorTitles().count()][_catAccessor.minorTitles().count()];
		
		_constructTable();
		
	}
	
	// when iterating over category lists, leave out the trailing total entry unless the list has only one item
	private int _loopCount(NSArray catList) {
        return (catList.count() == 1) ? 1 : catList.count() - 1;
	}
	
    /**
     * When there is only one title, every index maps to 0, so the item and its total share slot 0.
     */
    private int _loopIdx(int idx, NSArray catList) {
        return (catList.count() == 1) ? 0 : idx;
    }
	
    // convenience methods for getting a cell by index or positioning a cell by index
    private TicketReportTableCell _cellForLoopIndexes(int r, int g, int ma, int mi) {
    	int rptIdx = _loopIdx(r, _catAccessor.repeatTitles());
    	int grpIdx = _loopIdx(g, _catAccessor.groupTitles());
        int majIdx = _loopIdx(ma, _catAccessor.majorTitles());
    	int minIdx = _loopIdx(mi, _catAccessor.minorTitles());
        return _cells[rptIdx][grpIdx][majIdx][minIdx];
    }    

    private void _setCellForLoopIndexes(TicketReportTableCell cell, int r, int g, int ma, int mi) {
    	int rptIdx = _loopIdx(r, _catAccessor.repeatTitles());
    	int grpIdx = _loopIdx(g, _catAccessor.groupTitles());
        int majIdx = _loopIdx(ma, _catAccessor.majorTitles());
    	int minIdx = _loopIdx(mi, _catAccessor.minorTitles());
        _cells[rptIdx][grpIdx][majIdx][minIdx] = cell;
    }
	
    // constructs the cells for each minor category and the major total cells, then computes the minor totals
	private void _constructTable() {
		
		int r = 0, g = 0, ma = 0, mi = 0;
		
		// loop over the number of repeat "reports" to be displayed
		//  NOTE: _loopCount(xxx) leaves out the total entry unless
		//        there is only one in one of the category dimensions
		NSArray repeatContainers = _rootContainer.subCategoryContainers();
		NSMutableArray repeatCells = new NSMutableArray(repeatContainers.count());
		// The containers at each level are indexed in step with the titles, so their order must
		// match.
		for(r = 0; r < _loopCount(_catAccessor.repeatTitles()); ++r) {
			// get the group containers for this report
			NSArray groupContainers = ((CategoryResultsSubcategoryContainer)repeatContainers.objectAtIndex(r)).subCategoryContainers();
			NSMutableArray cellsByGroup = new NSMutableArray(groupContainers.count());
			// loop over the groups
			for(g = 0; g < _loopCount(_catAccessor.groupTitles()); ++g) {
				// get all the major heading containers for this report and group
				NSArray majorContainers = ((CategoryResultsSubcategoryContainer)groupContainers.objectAtIndex(g)).subCategoryContainers();
				NSMutableArray cellsByMajor = new NSMutableArray(majorContainers.count());
				
				// loop over the major headings
				for(ma = 0; ma < _loopCount(_catAccessor.majorTitles()); ++ma) {
					// get the list of minor containers
					CategoryResultsSubcategoryContainer majContainer = (CategoryResultsSubcategoryContainer)majorContainers.objectAtIndex(ma);
					NSArray minorContainers = majContainer.subCategoryContainers();
					NSMutableArray cellsByMinor = new NSMutableArray(minorContainers.count());
					
	                // get cells for the minor heading categories
	                for (mi = 0 ; mi < _loopCount(_catAccessor.minorTitles()) ; ++mi) {
	                	CategoryResultsObjectContainer minorContainer = (CategoryResultsObjectContainer)minorContainers.objectAtIndex(mi);
	                    // add the cell for that category to the minor list (but don't yet populate totals)
	                	TicketReportTableCell cell = new TicketReportTableCell();
	                    // set cells at this position
	                    _setCellForLoopIndexes(cell, r, g, ma, mi);
	                    // An empty item list leaves the category item null instead of failing on
	                    // objectAtIndex().
	                    cell.repeatCategoryItem	= (_catAccessor.repeatCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.repeatCategoryItems().objectAtIndex(r);
	                    cell.groupCategoryItem	= (_catAccessor.groupCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.groupCategoryItems().objectAtIndex(g);
	                    cell.majorCategoryItem	= (_catAccessor.majorCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.majorCategoryItems().objectAtIndex(ma);
	                    cell.minorCategoryItem	= (_catAccessor.minorCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.minorCategoryItems().objectAtIndex(mi);
	
	                    cell.statistics	= minorContainer.statistics();
	                    cell.objects = minorContainer.objects();
	                    cellsByMinor.addObject(cell);
	                } // for mi - all cells for the minor category
					
					
					// Get the Major Total Cell for the major category
					TicketReportTableCell majorCell = new TicketReportTableCell();
                    // set cells at this position
                    _setCellForLoopIndexes(majorCell, r, g, ma, mi);
                    majorCell.repeatCategoryItem	= (_catAccessor.repeatCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.repeatCategoryItems().objectAtIndex(r);
                    majorCell.groupCategoryItem		= (_catAccessor.groupCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.groupCategoryItems().objectAtIndex(g);
                    majorCell.majorCategoryItem		= (_catAccessor.majorCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.majorCategoryItems().objectAtIndex(ma);

                    majorCell.statistics = majContainer.statistics();
                    majorCell.isTotalsCell = true;
                    // The totals cell keeps its minor cells so the tickets behind it can be
                    // listed.
                    majorCell.contributingCells = cellsByMinor;
                    // store the Major Total Cell in the array of cells for the category
                    cellsByMajor.addObject(majorCell);
					
				} // for ma - all cells for the major category
                
			} // for g - all cells for the group category
            
		} // for r - all cells for the repeat category
			
		// populate the totals for the minors to be added. Go through each minor, round robin style
		_computeMinorTotals();
	}
	
	private boolean _isLoopIdxTotalRepeat(int idx) {
		return (_loopIdx(idx, _catAccessor.repeatTitles()) == _catAccessor.repeatTitles().count()-1);
	}
	
	private boolean _isLoopIdxTotalGroup(int idx) {
		return (_loopIdx(idx, _catAccessor.groupTitles()) == _catAccessor.groupTitles().count()-1);
	}
	
	private boolean _isLoopIdxTotalMinor(int idx) {
		return (_loopIdx(idx, _catAccessor.minorTitles()) == _catAccessor.minorTitles().count()-1);
	}
	
	/**
	 * Loops run in ascending r and g order. Group-total and repeat-total rows are therefore filled
	 * from earlier rows before they are summed in turn.
	 */
	private void _computeMinorTotals() {
		
		int r = 0, g = 0, ma = 0, mi = 0;
		
		// Get the Minor Total cell for each minor category
		for(mi = 0; mi < _catAccessor.minorTitles().count(); ++mi) {
			// For each repeat
			for(r = 0; r < _catAccessor.repeatTitles().count(); ++r) {
				// For each group
				for(g = 0; g < _catAccessor.groupTitles().count(); ++g) {
					
					NSMutableArray contributingCells = new NSMutableArray();
					TicketStatistics minorTotalStats = new TicketStatistics(_ticketReport);
					
					// for each major category item in each group
					for(ma = 0; ma < _loopCount(_catAccessor.majorTitles()); ++ma) {
						
						// get the TicketReportTableCell
						TicketReportTableCell cell = _cells[r][g][_loopIdx(ma,_catAccessor.majorTitles())][mi];
						
						// Positions never filled, such as a total column with no contributions
						// yet, stay null and are skipped.
						if (cell != null) {
							minorTotalStats.add(cell.statistics);
							contributingCells.addObject(cell);
							
							// If we are NOT in the group Total Row, add the cell to the
							//   group total cell for this major category
							if (g < (_catAccessor.groupTitles().count() - 1)) {
								// pass it to the higher order group total cell to add to its own totals
								_addToGroupTotalMajorCell(r, _loopIdx(ma,_catAccessor.majorTitles()), mi, cell);
							} 
							
							// If we are NOT in the repeat Total Row (and either there is only one group
							//   or we are not in the group Total Row), add the cell to the repeat total cell
							if (r < (_catAccessor.repeatTitles().count() - 1)
									&& ((_catAccessor.groupTitles().count() == 1) || (g < (_catAccessor.groupTitles().count() - 1))) ) {
								// pass it to the repeat total cell for this group
								_addToRepeatTotalMajorCell(g, _loopIdx(ma,_catAccessor.majorTitles()), mi, cell);
							}
						}
						
					}
					
					// NOTE: a Major Total Row is only needed when there are major rows for the group
					if (_catAccessor.majorTitles().count() > 1) {
						// After the loop, ma is the major-total row index. With a single major
						// title that row already holds the totals.
						this._addToCell(r, g, _loopIdx(ma,_catAccessor.majorTitles()), mi, contributingCells, minorTotalStats);
					}
				}
				
			}
		}
		
		
	}
	
	private void _addToGroupTotalMajorCell(int r, int ma, int mi, TicketReportTableCell cell) {
		// get an existing group total cell for the current repeat
		TicketReportTableCell groupTotalCell = _cells[r][_catAccessor.groupTitles().count()-1][ma][mi];
		if (groupTotalCell == null) {
			groupTotalCell = new TicketReportTableCell();
			
			// set cells at this position
			_setCellForLoopIndexes(groupTotalCell, r, _catAccessor.groupTitles().count()-1, ma, mi);
			
			// if not the last repeat category (i.e. this is not the repeat total)
			if (r < _catAccessor.repeatTitles().count() - 1) {
				groupTotalCell.repeatCategoryItem	= (_catAccessor.repeatCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.repeatCategoryItems().objectAtIndex(r);
			}
			// if not the last minor category (i.e. this is not the minor total)
			if (mi < _catAccessor.minorTitles().count() - 1) {
				groupTotalCell.minorCategoryItem	= (_catAccessor.minorCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.minorCategoryItems().objectAtIndex(mi);
			}
		}
		
		// add that cell to the major category in for the current group 
		if (groupTotalCell.contributingCells == null) {
			groupTotalCell.contributingCells = new NSMutableArray();
		}
		((NSMutableArray)groupTotalCell.contributingCells).addObject(cell);
		
		// add the cell's statistics to the current minor heading total cell
		if (groupTotalCell.statistics == null) {
			groupTotalCell.statistics = new TicketStatistics(_ticketReport);
		}
		groupTotalCell.statistics.add(cell.statistics);
	}

	private void _addToRepeatTotalMajorCell(int g, int ma, int mi, TicketReportTableCell cell) {
		// get an existing repeat total cell for the current group
		TicketReportTableCell repeatTotalCell = _cells[_catAccessor.repeatTitles().count()-1][g][ma][mi];
		if (repeatTotalCell == null) {
			repeatTotalCell = new TicketReportTableCell();
			
			// set cells at this position
			_setCellForLoopIndexes(repeatTotalCell, _catAccessor.repeatTitles().count()-1, g, ma, mi);
			
			// if not the last group category (i.e. this is not the group total)
			if (g < _catAccessor.groupTitles().count() - 1) {
				repeatTotalCell.groupCategoryItem	= (_catAccessor.groupCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.groupCategoryItems().objectAtIndex(g);
			}
			// if not the last minor category (i.e. this is not the minor total)
			if (mi < _catAccessor.minorTitles().count() - 1) {
				repeatTotalCell.minorCategoryItem	= (_catAccessor.minorCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.minorCategoryItems().objectAtIndex(mi);
			}
			
			repeatTotalCell.statistics = new TicketStatistics(_ticketReport);
			repeatTotalCell.contributingCells = new NSMutableArray();
		}
		
		if (repeatTotalCell.contributingCells == null) {
			repeatTotalCell.contributingCells = new NSMutableArray();
		}
		// add that cell to the major category in the current repeat category 
		((NSMutableArray)repeatTotalCell.contributingCells).addObject(cell);
		
		// add the cell's statistics to the current minor heading total cell
		if (repeatTotalCell.statistics == null) {
			repeatTotalCell.statistics = new TicketStatistics(_ticketReport);
		}
		repeatTotalCell.statistics.add(cell.statistics);
	}
	
	/**
	 * Creates the cell on first use, then merges the contributing cells and adds the statistics.
	 * Repeated calls therefore accumulate.
	 */
	private void _addToCell(int ri, int gi, int mai, int mii, NSArray contributingCells, TicketStatistics stats) {
		// check if existing
		TicketReportTableCell cell = _cells[ri][gi][mai][mii];
		if (cell == null) {
			cell = new TicketReportTableCell();
			_cells[ri][gi][mai][mii] = cell;
			
			// if not the last repeat category (i.e. this is not the repeat total)
			if (ri < _catAccessor.repeatTitles().count() - 1) {
				cell.repeatCategoryItem	= (_catAccessor.repeatCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.repeatCategoryItems().objectAtIndex(ri);
			}
			// if not the last group category (i.e. this is not the group total)
			if (gi < _catAccessor.groupTitles().count() - 1) {
				cell.groupCategoryItem	= (_catAccessor.groupCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.groupCategoryItems().objectAtIndex(gi);
			}
			// a major total cell has no major category item
            cell.majorCategoryItem = null;
			// if not the last minor category (i.e. this is not the minor total)
			if (mii < _catAccessor.minorTitles().count() - 1) {
				cell.minorCategoryItem	= (_catAccessor.minorCategoryItems().count() == 0)?null:(CategoryItem)_catAccessor.minorCategoryItems().objectAtIndex(mii);
			}
		}
		if (contributingCells != null) {
			if (cell.contributingCells == null) {
				cell.contributingCells = new NSMutableArray();
			}
			((NSMutableArray)cell.contributingCells).addObjectsFromArray(contributingCells);
		}
		if (stats != null) {
			if (cell.statistics == null) {
				cell.statistics = new TicketStatistics(_ticketReport);
			}
			cell.statistics.add(stats);
		}
	}
	
	private void _computeStatistics() {
		
	}
	
	/**
	 * Takes raw array indexes with no _loopIdx mapping.
	 */
	TicketReportTableCell cellAtPosition(int ri, int gi, int mai, int mii) {
		return _cells[ri][gi][mai][mii];
	}
	
    /**
     * Rows are laid out as ((repeat * groups) + group) * majors + major. With 3 groups and 4 major
     * titles, row 17 gives repeat 1, group 1, major 1.
     */
    public int rowInRepeat(int row) { return row % rowsPerRepeat();	}
    public int repeatIdx(int row)   { return row / rowsPerRepeat();	}
    public int groupIdx(int row)    { return rowInRepeat(row) / rowsPerGroup(); }
    public int rowInGroup(int row)  { return rowInRepeat(row) % rowsPerGroup(); }
    public int majorIdx(int row)    { return rowInGroup(row); }

    public TicketReportTableCell cellAtRowAndCol(int row, int col) {
        int repIdx = repeatIdx(row);
        int grpIdx = groupIdx(row);
        int majIdx = majorIdx(row);
        // The column is used directly as the minor index.
        return _cells[repIdx][grpIdx][majIdx][col];
    }

    public int rowsTotal() {
        // When there are no repeats, the table counts as a single repeat.
        return (_catAccessor.hasRepeats() ? _catAccessor.repeatTitles().count() : 1) * rowsPerRepeat();
    }
    public int rowsPerRepeat() {
        return (_catAccessor.hasGroups() ? _catAccessor.groupTitles().count() : 1) * _catAccessor.majorTitles().count();
    }
    public int rowsPerGroup() {
        return _catAccessor.majorTitles().count();
    }
    public int colsTotal() {
        // When there is only one minor item, only one column is shown.
        return (_catAccessor.minorCategoryItems().count() == 1) ? 1 : _catAccessor.minorTitles().count();
    }

    public boolean isFirstRepeat(int row) {
        return ((repeatIdx(row) == 0) && isNewRepeat(row));
    }
    public boolean isNewRepeat(int row) {
        return ((groupIdx(row) == 0) && (majorIdx(row) == 0));
    }
    public boolean isNewGroup(int row) {
        return (majorIdx(row) == 0);
    }	
    
    
    // Accessor Methods
    public CategoryResultsCategoryAccessor catAccessor()       { return _catAccessor;    }
}
