package com.bravelin.util;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Builds index-creation SQL expressions. A JVM-wide cache of already-indexed columns stops
 * repeated calls from emitting the same index twice.
 */
public class IndexExpressionFactory {
  protected static Logger _logger = LoggerUtils.getLogger(IndexExpressionFactory.class);

    /**
     * Supplies the adaptor-specific SQL text that creates an index on one attribute's column.
     */
    public interface ExpressionFormatter {
        String expressionForAttribute(EOAttribute attr);
    }
    /**
     * Keys look like "ExprClass_PERSON_ADDRESS_ID", mapped to Boolean true. Entries are never
     * removed, so a column is emitted at most once per JVM.
     */
    private static NSMutableDictionary _cachedIndexes;
    private static NSMutableDictionary _indexedAttributes;

    /**
     * Returns a NSArray of {@link com.webobjects.eoaccess.EOSQLExpression EOSQLExpression}
     * objects to index the specified {@link com.webobjects.eoaccess.EORelationship EORelationship}
     * for the given {@link com.webobjects.eoaccess.EOAdaptor EOAdaptor}.
     *
     * @param adaptor EOAdaptor for which the expressions are to be constructed
     * @param relationship EORelationship object to be indexed
     * @param formatter IndexExpressionFactory.ExpressionFormatter
     * @return com.webobjects.foundation.NSArray of com.webobjects.eoaccess.EOSQLExpression objects, or an empty NSArray if the relationship should not be indexed
     * @see ExpressionFormatter
     */
    public static NSArray indexStatementsForRelationship(EOAdaptor adaptor,
                EORelationship relationship, ExpressionFormatter formatter) {
        NSMutableArray statements = new NSMutableArray();

        // Created lazily on the first call.
        if (_cachedIndexes == null)
            _cachedIndexes = new NSMutableDictionary();

        // These are the primary key attributes of the entity that owns the relationship.
        NSArray sourcePK = relationship.entity().primaryKeyAttributes();
        NSArray attrs = relationship.sourceAttributes();

        if (attrs != null) {
            Enumeration eList = attrs.objectEnumerator();

            while(eList.hasMoreElements()) {
                EOAttribute sourceAttribute = (EOAttribute)eList.nextElement();

                if (sourcePK.containsObject(sourceAttribute))
                    continue; // Primary key columns are already indexed.

                String entityName = relationship.entity().externalName();
                String columnName = sourceAttribute.columnName();

                // The expression class name is part of the key, so each adaptor expression type
                // gets its own statement for the same table and column.
                String testString = new StringBuffer()
                                    .append(adaptor.expressionFactory().expressionClass().getName())
                                                .append("_").append(entityName).append("_")
                                                .append(columnName).toString();


                // Only the first request for a column yields a statement. Later calls skip it,
                // even for a different relationship.
                if (_cachedIndexes.objectForKey(testString) == null) {

                    String idxName = new StringBuffer()
                                     .append(entityName).append("_")
                                                         .append(sourceAttribute.name()).toString();

                    if (idxName.length() > 30)
                        idxName = idxName.substring(0, 30);

                    String expStr = formatter.expressionForAttribute(sourceAttribute);
                    statements.addObject(adaptor.expressionFactory().expressionForString(expStr));

                    // The column is marked only after its statement was added. If the formatter
                    // throws, nothing is cached and a later call retries it.
                    _cachedIndexes.setObjectForKey(new Boolean(true), testString);
                }
            } // end while
        } // end if

        // Empty when there are no source attributes, all are primary key columns, or all were
        // cached.
        return statements;
    }

    /**
     * Returns a NSArray of {@link com.webobjects.eoaccess.EOSQLExpression EOSQLExpression}
     * objects to index the specified {@link com.webobjects.eoaccess.EOAttribute EOAttribute}
     * for the given {@link com.webobjects.eoaccess.EOAdaptor EOAdaptor}.
     *
     * @param adaptor EOAdaptor for which the expressions are to be constructed
     * @param attribute EOAttribute object to be indexed
     * @param formatter IndexExpressionFactory.ExpressionFormatter
     * @return com.webobjects.foundation.NSArray of com.webobjects.eoaccess.EOSQLExpression objects, or an empty NSArray if the EOAttribute should not be indexed
     * @see ExpressionFormatter
     */
    public static NSArray indexStatementsForAttribute(EOAdaptor adaptor,
                EOAttribute attribute, ExpressionFormatter formatter) {
        NSMutableArray statements = new NSMutableArray();

        // Primary-key and relationship-source attributes return an empty array and only get a log
        // line. This method does not consult or fill the cache.
        if (MDSDatabaseUtils.isPrimaryKeyAttribute(attribute)) {
            _logger.info("  Attribute '"+ attribute.entity().name() + "." + attribute.name() + "' is a primary key. Index should already have been created.");
        } else if (MDSDatabaseUtils.isRelationshipSourceAttribute(attribute)) {
            _logger.info("  Attribute '"+ attribute.entity().name() + "." + attribute.name() + "' is a foreign key. Index should already have been created.");
        } else {
            String expStr = formatter.expressionForAttribute(attribute);
            statements.addObject(adaptor.expressionFactory().expressionForString(expStr));
        }

        return statements;
    }
}
