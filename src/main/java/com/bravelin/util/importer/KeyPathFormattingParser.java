package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;

import org.apache.log4j.Logger;

/**
 *  Class that allows the production of a text representation of an
 *  arbitrary key path to any data type, using any specified formatter
 *  object.
 */
public class KeyPathFormattingParser implements ObjectParser {

    protected static Logger _logger =
        LoggerUtils.getLogger(KeyPathFormattingParser.class);

    private String _keyPath;
    private ObjectParser _parser;

    public KeyPathFormattingParser(String keyPath) {
        // Without a parser, values are formatted as plain strings.
        this(keyPath, StringParser.instance);
    }

    public KeyPathFormattingParser(String keyPath,
                                   ObjectParser parser)
    {
        _keyPath = keyPath;
        _parser = parser;
    }

    public Object parse(String data) throws ImporterException {
        return _parser.parse(data);
    }

    /**
     *  Formats the value at <code>_keyPath</code> of
     *  <code>rootObject</code> using the formatter object passed to the
     *  constructor; <code>object</code> itself is not used.
     */
    public String format(Object object, EOEnterpriseObject rootObject)
                    throws ExporterException
    {
        // A null value at the key path, or any failure including an ExporterException from the
        // parser, yields "" and never propagates; failures are only logged.
        String result = "";
        try {
            Object obj = rootObject.valueForKeyPath(_keyPath);
            if (obj != null) {
                result = _parser.format(obj, rootObject);
            }
        } catch (Exception e) {
            _logger.error("Error while formatting object Asset." + _keyPath +
                          ": " + e);
        }

        return result;
    }

}
