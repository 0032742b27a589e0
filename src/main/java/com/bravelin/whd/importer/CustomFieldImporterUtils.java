/*
 * Turns each custom field definition for a preference and entity type into an import/export
 * column. Each column gets a parser chosen by the field's data type and a post-processor that
 * writes the parsed value into the record's custom field slot. Columns are named by the field
 * label, which is also the record cache key the post-processor reads.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.importer.BigDecimalParser;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.CustomFieldsContainer;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CustomFieldImporterUtils {
  
  protected static Logger _logger = LoggerUtils.getLogger(CustomFieldImporterUtils.class);        
  
  public static NSArray customFieldImporterColumnsForPreferenceAndType(Preference aPreference, Number entityType) {
    NSMutableArray cols = new NSMutableArray();
    
    NSArray defs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(aPreference, entityType);
    for (Enumeration enumeration = defs.objectEnumerator(); enumeration.hasMoreElements(); ) {
      CustomFieldDefinition aDef = (CustomFieldDefinition)enumeration.nextElement();
      ImporterColumnPostProcessor postProcessor = new CustomFieldPostProcessor(aDef);
      ObjectParser parser = new CustomFieldParser(aDef);
      // No key path is given, so the value reaches the object only through the post-processor,
      // which addresses it by the definition's display order.
      ImporterColumn col = new ImporterAttribute(aDef.label(), false, true, false, parser, null, postProcessor);
      cols.addObject(col);
    }
    
    return cols;                
  }
  
  public static class CustomFieldPostProcessor implements ImporterColumnPostProcessor {
    private CustomFieldDefinition _definition;

    public CustomFieldPostProcessor(CustomFieldDefinition definition) {
      _definition = definition;
    }
    
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      // Skips records where the column was ignored, which keeps the existing custom value. The
      // base object must implement CustomFieldsContainer. The lookup by label works because the
      // column was named with that same label.
      if (context.colWasIgnored()) return;
      CustomFieldHandler handler = ((CustomFieldsContainer)baseObject).customFieldHandler();
      Object newValue = context.recordCacheObjectForKey(_definition.label());
      handler.setValueForCustomField(newValue, _definition.displayOrder().intValue());
    }
    
  }
  
  public static class CustomFieldParser implements ObjectParser {
    private CustomFieldDefinition _definition;
    
    public CustomFieldParser(CustomFieldDefinition definition) {
      _definition = definition;
    }
    
    public Object parse(String data) throws ImporterException {
      Object result = null;
      // String, number and time fields are parsed as a string, a BigDecimal and a date; the date
      // format comes from the definition's preference. Any other type code throws an
      // ImporterException instead of importing the cell.
      switch (_definition.dataType().intValue()) {
        case CustomFieldDefinition.STRING_TYPE: // string
          result = StringParser.instance.parse(data);
          break;
        case CustomFieldDefinition.NUMBER_TYPE: // number
          result = BigDecimalParser.instance.parse(data);
          break; 
        case CustomFieldDefinition.TIME_TYPE: // date
          result = new DateParser(_definition.preference().dateFormatter()).parse(data);
          break;          
        default:
          throw new ImporterException("INTERNAL ERROR: Unrecognized custom field data type: " + _definition.dataType());
      }
      return result;
    }
    
    /**
     * Ignores the passed object and reads the value from the root object's handler by display
     * order; a missing value exports as an empty string.
     */
    public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
      CustomFieldHandler handler = ((CustomFieldsContainer)rootObject).customFieldHandler();
      Object value = handler.valueForCustomField(_definition.displayOrder().intValue());
      return value == null ? "" : value.toString();
    }
    
  }
    
}
