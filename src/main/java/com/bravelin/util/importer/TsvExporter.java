/*
 * Exports objects as a tab-separated text download. performExport builds the text with
 * _stringForExport and hands it to an ImporterTemplateComponent, together with the charset and the
 * filename plus ".txt". The text starts with the header row from ImporterUtils.headerForCols. Then
 * comes one CRLF-terminated row per root object, where each cell is read by key path, passed
 * through its column's parser format() and escaped by TSVFormatter.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TSVFormatter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TsvExporter {

    protected static Logger _logger =
        LoggerUtils.getLogger(Importer.class);

    private String _entityName;
    private ImporterColumn[] _cols;
    private String _filename;

    private TSVFormatter _tsvFormatter = new TSVFormatter();

    public TsvExporter(String entityName,
                       ImporterColumn[] cols,
                       String filename)
    {
        super();
        _entityName = entityName;
        _cols = cols;
        _filename = filename;
    }

    public WOComponent performExport(NSArray rootObjects,
                                     WOContext context,
                                     String charset)
        throws ExporterException
    {
        ImporterTemplateComponent comp =
            new ImporterTemplateComponent(context);

        // The ".txt" suffix is always appended, so callers pass a name without an extension.
        comp.setFilename(_filename + ".txt");
        comp.setCharset(charset);
        comp.setContent(_stringForExport(rootObjects, _cols, charset));
        return comp;
    }

    private String _stringForExport(NSArray rootObjects,
                                    ImporterColumn[] cols,
                                    String charset)
                        throws ExporterException
    {
        StringBuffer buf = new StringBuffer();

        // Append header row
        buf.append(ImporterUtils.headerForCols(_cols, '\t', charset));

        for (Enumeration enumeration = rootObjects.objectEnumerator();
            enumeration.hasMoreElements(); )
        {
            EOEnterpriseObject rootObject =
                (EOEnterpriseObject) enumeration.nextElement();
            _appendRowStringForObject(buf, rootObject, cols);
            buf.append("\r\n");
        }

        return buf.toString();
    }

    /**
     *  Appends to <code>buf</code> a row containing
     *  <code>rootObject</code>.
     */
    private void _appendRowStringForObject(StringBuffer buf,
                                           EOEnterpriseObject rootObject,
                                           ImporterColumn[] cols)
                        throws ExporterException
    {
        // Every cell is followed by a tab, so each row ends with an empty cell under the header's
        // NOTE column.
        for (int i=0; i<cols.length; i++) {
            ImporterColumn col = cols[i];
            Object colObj = null;
            try {
                if (col instanceof ImporterAttribute) {
                    ImporterAttribute impAttr =
                        (ImporterAttribute) col;
                    if (impAttr.attributeName != null) {
                        colObj = rootObject
                            .valueForKeyPath(impAttr.attributeName);
                    }
                } else if (col instanceof ImporterRelationship) {
                    ImporterRelationship impRel =
                        (ImporterRelationship) col;
                    if (impRel.relationshipName != null) {
                        // For example, relationshipName "department" and targetAttributeName
                        // "name" read the key path "department.name".
                        colObj = rootObject
                            .valueForKeyPath(impRel.relationshipName +
                                             "." +
                                             impRel.targetAttributeName);
                    }
                } else {
                    // This is caught by the catch below, so an unknown column type yields
                    // "[ERROR]" in its cell instead of stopping the export.
                    throw new ExporterException("INTERNAL ERROR: " +
                        "Unrecognized ImporterColumn type: " +
                        col.getClass().getName());
                }
            } catch (Exception e) {
                _logger.error("Error while retrieving column " + col.name +
                              ": " + e, e);
                // The error marker still passes through the column's format() call below.
                colObj = "[ERROR]";
            }
            // Call format() on the column's ObjectParser
            colObj = col.parser.format(colObj, rootObject);
            buf.append(
                    _tsvFormatter.format(colObj) +
                    "\t");
        }
    }

}
