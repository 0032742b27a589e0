/*
 * Holds a saved search whose queryObject column stores an archived fetch specification, optionally
 * with a problem type. performQuery unarchives it in the record's own editing context, runs it,
 * and then narrows the results. Narrowing happens in two stages: first to results whose problem
 * type descends from the stored one, then through the custom-field filter driven by the fetch
 * specification's qualifier. Missing or undecodable query data yields an empty array instead of an
 * exception. The name accessor marks all-tech queries with a trailing asterisk.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.whd.ui.InlineCustomFieldsSearch;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueUnarchiver;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class Query extends MDSGenericRecord {

    //================================================================================
    // Class Variables 
    //================================================================================
    
    private static Logger _logger = LoggerUtils.getLogger(Query.class);

    //================================================================================
    // Instance Methods
    //================================================================================
    
    public NSArray performQuery() {
        // Fetching in the query's own editing context means the returned objects belong to that
        // context.
        EOEditingContext ec = editingContext();
        NSArray queryResults = null;
        
        if (queryObject() == null) {
            _logger.error("ERROR: In Query.performQuery(), Query.queryObject() is null. Returning empty array...");
            queryResults = new NSArray();
        } else {
            // The stored bytes are turned into text with the platform default charset. That text
            // is then converted into a dictionary whose entries can reference enterprise objects
            // in ec.
            NSDictionary queryDict = MDSDictionaryConverter.eoObjectDictionaryFromString(ec, new String(queryObject().bytes()));
            NSMutableDictionary mutableQueryDict = queryDict.mutableClone();
            
            EOKeyValueUnarchiver unarchiver = new EOKeyValueUnarchiver(mutableQueryDict);
            
            // The delegate hands back each reference object exactly as found in the dictionary, so
            // no further lookup is done for it.
            unarchiver.setDelegate(new EOKeyValueUnarchiver.Delegate() {
                public Object unarchiverObjectForReference(EOKeyValueUnarchiver archiver, Object obj) {
                    return obj;
                }
            });
            
            // Optional problem type; when present, results are limited to it and its descendants below.
            ProblemType problemType = (ProblemType)unarchiver.decodeObjectForKey("problemType");
            mutableQueryDict.removeObjectForKey("problemType");
            
            EOFetchSpecification queryFetchSpec = null;
            try {
                // A decode failure is logged and returns an empty array at once, before the
                // unarchiver is finished or anything is fetched.
                queryFetchSpec = (EOFetchSpecification)unarchiver.decodeObjectForKey("queryFetchSpec");
            } catch (Exception e) {
                _logger.error("Unable to decode query: " + e, e);
                queryResults = new NSArray();
                return queryResults;
            }
            
            // Decoded objects are finished and awakened here, and only then is the fetch
            // specification used to run the fetch.
            unarchiver.finishInitializationOfObjects();
            unarchiver.awakeObjects();
            
            queryResults = ec.objectsWithFetchSpecification(queryFetchSpec);
            
            if (problemType != null) {
                // The display group filters in memory. With the descendant qualifier and the
                // matching queryMatch entry, updateDisplayedObjects keeps only results whose
                // problemtype is the stored type or one of its descendants.
                WODisplayGroup problemTypeResults = new WODisplayGroup();
                problemTypeResults.setObjectArray(queryResults);
                
                problemTypeResults.setQualifier(new ProblemType.DescendantQualifier("problemtype", problemType));
                problemTypeResults.queryMatch().setObjectForKey(problemType, "problemtype");
                problemTypeResults.updateDisplayedObjects();
                
                queryResults = problemTypeResults.displayedObjects();
            }
            
            // This runs on every successful path, with or without a problem type, using the
            // qualifier from the decoded fetch specification.
            queryResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(queryResults, queryFetchSpec.qualifier());
        }
        
        return queryResults;
    }

    //================================================================================
    // Accessor Methods
    //================================================================================

    // type column
    public Number type() {
        return (Number)storedValueForKey("type");
    }
    
    public void setType(Number value) {
        takeStoredValueForKey(value, "type");
    }

    // Returns the name field; appends an asterisk when the query
    // is for all techs, to distinguish it from other queries.
    public String name() {
    	String name;
    	// allTechs yields 0 when the column is null, so a missing value never adds the asterisk. A
    	// query named "Open" with allTechs 1 is shown as "Open*".
    	if(allTechs().intValue() == 1) {
    		name = (String)storedValueForKey("name");
			name = name + "*";
			return name;
    	} else {
			return (String)storedValueForKey("name");
		}
    }
    
    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    // user query string
    public String queryString() {
        return (String)storedValueForKey("queryString");
    }
    
    public void setQueryString(String value) {
        takeStoredValueForKey(value, "queryString");
    }
    
    // allTechs column
    public Number allTechs() {
		// Null maps to 0 so callers such as name can call intValue without a null check.
		return (Number)storedValueForKey("allTechs") == null ? 
			new Integer(0) : (Number)storedValueForKey("allTechs");
	}
	
	public void setAllTechs(Number value) {
		takeStoredValueForKey(value, "allTechs");
	}
    
    
    // subscriberId column
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }
    
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
    
    // tech relationship 
    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }
    
    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }
    
    // queryObject column
    public NSData queryObject() {
        return (NSData)storedValueForKey("queryObject");
    }
    
    public void setQueryObject(NSData value) {
        takeStoredValueForKey(value, "queryObject");
    }
}
