/* Stand-in for WebObjects' com.webobjects.eocontrol.EOQualifierEvaluation: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

/** Something that can tell whether an object matches it. */
public interface EOQualifierEvaluation {

	boolean evaluateWithObject(Object object);
}
