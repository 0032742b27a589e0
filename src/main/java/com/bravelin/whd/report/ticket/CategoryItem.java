/*
 * One selectable value of a category in a report. It holds the wrapped object, a display label,
 * the qualifier that selects matching records and an id used to find the item again. Equality and
 * hashing both rest on the id and the category.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.Report;
import com.webobjects.eocontrol.EOQualifier;

public class CategoryItem {
	
	private String _label;
	private EOQualifier _qualifier;
	private CategoryProvider _category;
	private Report _report;
	private Object _id; 
	private Object _object;
	
	public CategoryItem(Report report, CategoryProvider category, Object object, String label, EOQualifier qualifier, Object id) {
		this._category = category;
		this._object = object;
		this._label = label;
		this._qualifier = qualifier;
		this._report = report;
		this._id = id;
	}
	
	/**
	 * Requires the exact same class, so an instance of a subclass never equals a base instance;
	 * two null ids count as equal.
	 */
	public boolean equals(Object object) {
		boolean areEqual;
		if (object == null || ! (object instanceof CategoryItem))
			areEqual = false;
		else if (object.getClass() == this.getClass()) {  
			CategoryItem ci = (CategoryItem) object;
			areEqual = (id() == null ? ci.id() == null : this.id().equals(ci.id())) &&  this.category().equals(ci.category());
		}
		else
			areEqual = false;
		return areEqual;
	}
	
	public int hashCode() {
		int idHash = id() == null ? 0 : id().hashCode();
		int categoryHash = category() == null ? 0 : category().categoryId();
		// For example, an id hash of 10 and a category id of 112 give 31 * 10 + 112 = 422.
		return 31 * idHash + categoryHash;
	}
	
	public Object id() {
		return _id; 
	}
	
	public Object object() {
		return _object;
	}
	
	public String label() {
		return _label;
	}
	
	public EOQualifier qualifier() {
		return _qualifier;
	}
	
	public CategoryProvider category() {
		return _category;
	}
	
	public String toString() {
		return label();
	}
}
