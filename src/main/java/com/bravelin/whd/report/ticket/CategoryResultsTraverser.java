package com.bravelin.whd.report.ticket;

import java.util.Enumeration;

/**
 * Walks a tree of CategoryResultsContainers, handing each container
 * to a Visitor.
 */
public class CategoryResultsTraverser {

	public static int PRE_ORDER = 1,
					POST_ORDER = 2; 
	
	/**
	 * Visits the root and all of its descendants depth first.
	 * 
	 * @param order PRE_ORDER (each container before its children) or
	 * POST_ORDER (each container after its children)
	 * @param root Base container.
	 * @param visitor
	 */
	public static void visitDepthFirst(int order, CategoryResultsContainer root, Visitor visitor) {
		Enumeration en;
		CategoryResultsContainer child;
		
		if (order == PRE_ORDER)
			visitor.visit(root);
		
		// Only subcategory containers have children. Other containers end the recursion.
		if (root instanceof CategoryResultsSubcategoryContainer) {
			en = ((CategoryResultsSubcategoryContainer)root).subCategoryContainers().objectEnumerator();
			while (en.hasMoreElements()) {
				child = (CategoryResultsContainer) en.nextElement();
				visitDepthFirst(order, child, visitor);
			}
		}
		
		if (order == POST_ORDER)
			visitor.visit(root);
	}
	
	public static interface Visitor {
		public void visit(CategoryResultsContainer container);
	}
}
