package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

/**
 * Narrows the header list to the types returned by recognizedTypes(): PDF table declarations, PDF
 * headers and TSV headers.
 */
public class InlineCustomFieldHeaders extends AbstractCustomFieldHeaderListComponent {

  protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldHeaders.class);

  /**
   * Returns just the types needed for this component.
   * 
   * @return The types of headers to use.
   */
  protected String[] recognizedTypes() {
    return new String[] { "pdfTableDeclaration", "pdfHeader", "tsvHeader" };
  }
  
  public InlineCustomFieldHeaders(WOContext context) {
    super(context);
  }
}
