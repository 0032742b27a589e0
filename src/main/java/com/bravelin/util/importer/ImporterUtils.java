/*
 * Helpers shared by the importers and the TSV exporter. They build the header row, cut a key/value
 * dictionary down to an entity's properties and turn it into a fetch qualifier or initial values,
 * fill lookup caches from fetched objects, and scan an uploaded file's primary key column. Each
 * file-reading method opens its own reader on aFileContents.stream(), so one upload can be scanned
 * several times. updatePrimaryKeyToMaxOfSpecifiedKeys chains primaryKeyColumnIndex, rowIsHeader
 * and maxSpecifiedPrimaryKey, then inserts and removes a placeholder row around a key-generator
 * update.
 */
package com.bravelin.util.importer;

import com.bravelin.util.CSVReader;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSPlugInExtensions;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TSVFormatter;
import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ImporterUtils {

    protected static Logger _logger =
        LoggerUtils.getLogger(ImporterUtils.class);

    private static TSVFormatter _tsvFormatter = new TSVFormatter();

    public static ImporterColumn[]
        importerColumnArrayFromNSArray(NSArray cols)
    {
        // Every element must be an ImporterColumn, or the cast throws ClassCastException.
        ImporterColumn[] newCols = new ImporterColumn[cols.count()];
        for (int i=0; i<cols.count(); i++) {
            newCols[i] = (ImporterColumn) cols.objectAtIndex(i);
        }
        return newCols;
    }

    private static String _formatForSeparatorChar(String text,
                                                  char separatorChar)
    {
        // Only tab-separated text goes through TSVFormatter; any other separator gets the text
        // unchanged.
        if (separatorChar == '\t') {
            return _tsvFormatter.format(text);
        } else {
            return text;
        }
    }

    public static String headerForCols(ImporterColumn[] cols,
                                       char separatorChar,
                                       String charset)
    {
        String header = "";

        // Required columns get a leading "*". With separator ',' and columns Name (required) and
        // Email, the row is "*Name,Email,NOTE: * = Field required for new records." followed by
        // CRLF. The note always takes the column after the last field.
        for (int i=0; i<cols.length; i++) {
            header += _formatForSeparatorChar(
                        (cols[i].requiredForNewRecords ? "*" : "") +
                        cols[i].name,
                        separatorChar);
            header += separatorChar;
        }

        header += _formatForSeparatorChar(
                      "NOTE: * = Field required for new records.",
                      separatorChar);

        header += "\r\n";

        try {
            // Encoding to the charset and decoding back replaces characters the charset cannot
            // hold with its replacement character. An unsupported charset is only logged, and the
            // header is returned unchanged.
            header = new String(header.getBytes(charset), charset);
        } catch (UnsupportedEncodingException e) {
            _logger.error("ERROR: Unsupported encoding: " + e);
        }

        return header;
    }

    /**
     *  Returns a filtered version of <code>attrDict</code> containing only
     *  the mappings that correspond to attributes or relationships of the
     *  entity named <code>entityName</code>.
     */
    public static NSDictionary attributeDictionaryFilteredForEntityNamed
        (NSDictionary attrDict,
         String entityName)
    {
        EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);

        // Keys are removed from a clone while the original is enumerated, so the enumeration is
        // not disturbed. A key is kept if it names either an attribute or a relationship.
        NSMutableDictionary newDict = attrDict.mutableClone();

        for (Enumeration keyEnum = attrDict.keyEnumerator();
             keyEnum.hasMoreElements(); )
        {
            String attrName = (String)keyEnum.nextElement();
            EOAttribute attr = entity.attributeNamed(attrName);
            if (attr == null) {
                EORelationship rel = entity.relationshipNamed(attrName);
                if (rel == null) {
                    newDict.removeObjectForKey(attrName);
                }
            }
        }

        return newDict;
    }

    /**
     *  Fills a <code>NSMutableDictionary</code> with objects from an
     *  <code>NSArray</code>, using the value of the specified attribute
     *  of each object as its key.
     */
    public static void fillDictionaryWithObjectsUsingAttributeNamedForKey
    (NSMutableDictionary dict,
     NSArray objects,
     String attributeName)
    {
        Object keyObj;

        if (objects != null) {
            for (Enumeration enumeration = objects.objectEnumerator();
                enumeration.hasMoreElements(); )
            {
                EOEnterpriseObject eo =
                    (EOEnterpriseObject) enumeration.nextElement();

                // Null keys are logged and skipped. Non-empty strings are uppercased, so lookups
                // in dict must use uppercase keys. When two objects share a key, the later one
                // replaces the earlier.
                keyObj = eo.valueForKey(attributeName);

                if (keyObj == null) {
                    _logger.warn("Importer: Null encountered for key value " +
                        eo.getClass().getName() + "." +
                        attributeName +
                        " while filling cache with existing objects (Object: " +
                        EOUtilities.primaryKeyForObject(eo.editingContext(),
                        eo) + ")");
                } else {
                    // If the object is a String, uppercase it before
                    // adding it to the cache (except null and empty
                    // strings)
                    if (keyObj instanceof String) {
                        if (!MDSUtils.isEmptyOrNullString((String)keyObj)) {
                            keyObj = ((String)keyObj).toUpperCase();
                        }
                    }
                    dict.setObjectForKey(eo, keyObj);
                }
            }
        }
    }

    /**
     *  Fills <code>dict</code> with the objects or raw rows of
     *  <code>objects</code>, keyed by <code>EOCache.cacheKey</code> of the
     *  value the accessor gives for each; null keys are left out.
     */
    public static void fillDictionaryWithObjectsUsingAttributeAccessorForKey
    (ImporterContext context,
     NSMutableDictionary dict,
     NSArray objects,
     ImporterAttribute.AttributeAccessor accessor)
    {
        for (Enumeration enumeration = objects.objectEnumerator();
            enumeration.hasMoreElements(); )
        {
            Object obj = enumeration.nextElement();
            Object keyObj = accessor.keyForObject(obj);
            if (keyObj == null) {
                _logger.warn("Importer: Null key value while filling cache with existing objects (Object: " + obj + ")");
            } else {
                // Duplicate keys keep the last object enumerated.
                dict.setObjectForKey(obj, EOCache.cacheKey(keyObj));
            }
        }
    }

    /**
     *  Returns the AND of "key = value" over the mappings of
     *  <code>filter</code> that apply to the entity named
     *  <code>entityName</code>; an empty AND (matching all) when none do.
     *  A filter of deleted = 0 also accepts nil, as imported rows may leave it unset.
     */
    public static EOQualifier fetchQualifierForFilterAndEntityNamed
        (NSDictionary filter,
         String entityName)
    {
        NSDictionary entityFilter =
            attributeDictionaryFilteredForEntityNamed(filter, entityName);
        NSMutableArray quals = new NSMutableArray();
        for (Enumeration keyEnum = entityFilter.keyEnumerator();
             keyEnum.hasMoreElements(); )
        {
            String key = (String)keyEnum.nextElement();
            // Only an Integer 0 for "deleted" is widened to also match nil. For example,
            // {deleted=0, name="x"} on an entity with both properties gives ((deleted = 0) or
            // (deleted = nil)) AND name = "x". Keys the entity lacks are dropped before this loop.
            if ("deleted".equals(key) && new Integer(0).equals(entityFilter.objectForKey(key))) {
                quals.addObject(EOQualifier.qualifierWithQualifierFormat("(deleted = 0) or (deleted = nil)", null));
                continue;
            }
            quals.addObject(new EOKeyValueQualifier(key,
                EOQualifier.QualifierOperatorEqual, entityFilter.objectForKey(key)));
        }
        return new EOAndQualifier(quals);
    }

    /**
     *  Assigns to <code>eo</code> the values present in
     *  <code>filter</code> using key-value coding, one key at a time, so
     *  that keys unknown to <code>eo</code> are ignored.
     */
    public static void initEntityWithValues(EOEnterpriseObject eo,
                                            NSDictionary filter)
    {
        for (Enumeration keyEnum = filter.keyEnumerator();
             keyEnum.hasMoreElements(); )
        {
            String key = (String)keyEnum.nextElement();
            Object value = filter.objectForKey(key);

            try {
                // If this is an enterprise object and its editing
                // context doesn't match that of the target enterprise
                // object, get our own instance of it and use that
                // instead
                if (value instanceof EOEnterpriseObject) {
                    // Objects in a relationship must share one editing context, so a value from
                    // another context is swapped for its local instance in eo's context.
                    if ( ((EOEnterpriseObject)value).editingContext()
                         != eo.editingContext() )
                    {
                        value = EOUtilities.localInstanceOfObject
                                    (eo.editingContext(),
                                     (EOEnterpriseObject)value);
                    }
                }
                eo.takeValueForKey(value, key);
            }
            catch (NSKeyValueCoding.UnknownKeyException e) {
                // Keys unknown to the object are ignored
            }
        }
    }

    /**
     *  Returns the number of rows in <code>aFileContents</code>.
     */
    public static int rowCount(NSData aFileContents,
                               char separatorChar,
                               String charset)
        throws IOException
    {
        InputStreamReader inStream = new InputStreamReader
                                             (aFileContents.stream(),
                                             charset);
        CSVReader reader = new CSVReader(inStream, separatorChar);

        // Read file line-by-line
        int count = 0;
        // Counts every line the reader returns, including a header row if there is one.
        while ((reader.getLine()) != null) {
            count++;
        }

        return count;
    }

    /**
     *  Returns the zero-based index of this importer's primary key
     *  column, or -1 if none is defined.
     */
    public static int primaryKeyColumnIndex(ImporterColumn[] cols) {
        int keyCol = -1;
        // The first ImporterAttribute flagged as primary key wins. Relationship columns are never
        // picked.
        for (int i=0; i<cols.length; i++) {
            if (cols[i] instanceof ImporterAttribute) {
                if (((ImporterAttribute)cols[i]).isPrimaryKey) {
                    keyCol = i;
                    break;
                }
            }
        }
        return keyCol;
    }

    /**
     *  Returns the maximum value of all non-<code>null</code> entries in
     *  the primary key column of <code>aFileContents</code> or zero if
     *  no non-<code>null</code> values are found.
     *
     *  @exception ImporterException Thrown if no primary key column is
     *  defined.
     */
    public static int maxSpecifiedPrimaryKey(NSData aFileContents,
                                             ImporterColumn[] cols,
                                             char separatorChar,
                                             String charset)
        throws IOException, ImporterException
    {
        InputStreamReader inStream = new InputStreamReader
                                             (aFileContents.stream(),
                                             charset);
        CSVReader reader = new CSVReader(inStream, separatorChar,
                                         cols.length);

        // Read file line-by-line
        int count = 0;
        String[] row = null;
        int maxKeySoFar = 0;

        int pkColIdx = ImporterUtils.primaryKeyColumnIndex(cols);
        // The check runs before any row is read, so a column set without a key fails even on an
        // empty file.
        if (pkColIdx == -1) {
            throw new ImporterException("INTERNAL ERROR: Attempt to get " +
                "max specified primary key when none is defined for this " +
                "importer.");
        }

        boolean isFirstRow = true;
        while ((row = reader.getLine()) != null) {

            // Only the first row is tested as a header. If it is a header and no row follows, the
            // result is 0.
            if (isFirstRow) {
                isFirstRow = false;

                if (ImporterUtils.rowIsHeader(row, cols)) {
                    // Skip to next row
                    row = reader.getLine();
                    if (row == null) {
                        // No data below header
                        return maxKeySoFar;
                    }
                }
            }

            count++;

            String idStr = row[pkColIdx];

            // Blank and non-integer cells are ignored. For example, the key cells "12", "", "abc"
            // and "7.0" give 12, because "7.0" fails parseInt. Keys of 0 or less never raise the
            // result above its starting 0.
            if (idStr != null && !("".equals(idStr.trim())) ) {
                int id;
                try {
                    id = Integer.parseInt(idStr);
                    if (id > maxKeySoFar)
                        maxKeySoFar = id;
                } catch (NumberFormatException e) {
                    // Non-numeric IDs are skipped here
                }
            }
        }

        return maxKeySoFar;
    }

    public static boolean rowIsHeader(String[] row, ImporterColumn[] cols)
    {
        boolean isHeader = false;

        // Only the first cell is compared with the first column's name. The cell is trimmed, one
        // leading "*" is dropped and underscores become spaces, so "*First_Name" matches a column
        // named "first name", ignoring case. A null cell is treated as empty.
        String headerFirstCol = row[0];
        if (headerFirstCol == null) {
            headerFirstCol = "";
        }
        headerFirstCol = headerFirstCol.trim();
        if (headerFirstCol.startsWith("*")) {
            headerFirstCol = headerFirstCol.substring(1);
        }
        headerFirstCol = headerFirstCol.replaceAll("_"," ");

        if (cols[0].name.equalsIgnoreCase(headerFirstCol)) {
            isHeader = true;
        }

        return isHeader;
    }

    public static void updatePrimaryKeyToMaxOfSpecifiedKeys(
                           EOEditingContext ec,
                           NSData aFileContents,
                           String entityName,
                           ImporterColumn[] cols,
                           char separatorChar,
                           NSDictionary dummyValuesForNonNullAttributes,
                           String charset)
        throws IOException, ImporterException
    {
        // This throws ImporterException when cols has no primary key column.
        int maxSpecifiedKey = maxSpecifiedPrimaryKey(aFileContents,
                                                     cols,
                                                     separatorChar,
                                                     charset);
        Integer
            highestExistingPK = MDSDatabaseUtils.highestPKForEntityNamed(
                                    entityName);

        _logger.debug(
            "ImporterUtils.updatePrimaryKeyToMaxOfSpecififiedKeys(): " +
            "maxSpecifiedKey = " + maxSpecifiedKey +
            " highestExistingKey: " + highestExistingPK);

        // Nothing changes unless the file names a key above the table's highest. For example, a
        // file maximum of 500 against an existing 320 inserts a placeholder row with key 500.
        if (maxSpecifiedKey > highestExistingPK.intValue()) {
            _logger.info("Adjusting primary key of " + entityName + " table " +
                        "to " + maxSpecifiedKey + " to accomodate IDs " +
                        "specified in import.");

            // Defaults to an empty dictionary, so the placeholder row is inserted with no extra
            // values.
            if (dummyValuesForNonNullAttributes == null)
                dummyValuesForNonNullAttributes = new NSDictionary();

            EOEnterpriseObject aDummyObject =
                MDSDatabaseUtils.objectByInsertingRowWithPrimaryKeyAndAttributes(
                        ec,
                        entityName,
                        new Integer(maxSpecifiedKey),
                        dummyValuesForNonNullAttributes);
            EOAdaptor
                adaptor =
                    MDSDatabaseUtils.adaptorChannelForOnlyModel()
                                .adaptorContext().adaptor();
            // The key-generator update runs while the placeholder row exists. The row is then
            // deleted through ec, and the deletion is saved with saveChanges.
            MDSDatabaseUtils.plugInExtensionsFromAdaptor(adaptor)
                .updatePrimaryKeyGeneratorForEntity(entityName);
            ec.deleteObject(aDummyObject);
            ec.saveChanges();
        }
    }

}
