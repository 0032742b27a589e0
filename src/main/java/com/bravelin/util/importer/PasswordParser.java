/*
 * Passes password values through MD5.encryptIfUnencrypted on both import and export, so a cell may
 * hold either plain or already-encrypted text. Import failures are wrapped in ImporterException.
 * On export, null is handled as an empty string and any non-string throws ExporterException.
 */
package com.bravelin.util.importer;

import com.bravelin.util.MD5;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class PasswordParser extends ObjectParserImpl {

    public static ObjectParser instance = new PasswordParser();

    public Object parse(String data) throws ImporterException {
        try {
            return MD5.encryptIfUnencrypted(data);
        } catch (Exception e) {
            throw new ImporterException("Error while parsing password value '"
                + data + "': " + e);
        }
    }

    public String format(Object obj, EOEnterpriseObject rootObject)
                    throws ExporterException
    {
        if (obj == null) {
            obj = "";
        }

        if (!(obj instanceof String)) {
            throw new ExporterException("INTERNAL ERROR: Attempt to format data " +
                "of type '" + obj.getClass().getName() + "' as a password.");
        } else {
            return MD5.encryptIfUnencrypted((String)obj);
        }
    }

}
