package com.bravelin.whd.importer;

import com.bravelin.util.importer.Importer;

/**
 * An import of one kind of help desk record from a tab-separated file.
 */
public interface HelpDeskImporter {

  public Importer importer();

  /** The name of the template file offered for download, without extension. */
  public String templateFilename();
}
