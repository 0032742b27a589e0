/* Stand-in for WebObjects' com.webobjects.eocontrol.EOKeyValueArchiving: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

/**
 * An object that EOKeyValueArchiver can write into a dictionary. Its class also has a public
 * static method decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver) that makes it again.
 */
public interface EOKeyValueArchiving {

	void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver);
}
