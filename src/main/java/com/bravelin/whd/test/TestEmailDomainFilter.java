/*
 * Checks that EmailDomainFilter.domainFromEmailAddress returns the text after the at sign, whether
 * or not that text contains a dot.
 */
package com.bravelin.whd.test;

import com.bravelin.whd.util.EmailDomainFilter;

import junit.framework.TestCase;

public class TestEmailDomainFilter extends TestCase {

	public TestEmailDomainFilter(String name) {
		super(name);
	}
	
	public void testFilter() {
		assertEquals(EmailDomainFilter.domainFromEmailAddress("jdoe@widgets.example"), 
			"widgets.example");
		assertEquals(EmailDomainFilter.domainFromEmailAddress("jdoe@widgets"), 
			"widgets");
		// An address with nothing before the at sign must throw IllegalArgumentException; reaching
		// fail means nothing was thrown.
		try {
			EmailDomainFilter.domainFromEmailAddress("@widgets");
			fail("Failed to throw Illegal Argument exception for '@widgets'");
		} catch (IllegalArgumentException e) {
			assertTrue(true);
		}
	}
}
