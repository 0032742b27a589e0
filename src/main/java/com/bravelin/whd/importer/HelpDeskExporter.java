package com.bravelin.whd.importer;

import com.bravelin.util.importer.TsvExporter;

/**
 * An export of one kind of help desk record as a tab-separated file.
 */
public interface HelpDeskExporter {

  public TsvExporter exporter();
}
