/*
 * Packs a type, an entity id and a subscriber id into one int action value held by ActionKey, and
 * unpacks the three fields again. The widths 4, 17 and 11 add up to 32, so type sits in the top
 * four bits, id in the next 17 and subscriber in the low 11. The integer constructors pack the
 * fields and hand the result to setAction, and the accessors read it back through action().
 */
package com.bravelin.util;

import com.bravelin.util.license.ActionKey;
import com.bravelin.util.license.InvalidKeyException;

import org.apache.log4j.Logger;

public class CalendarActionKey extends ActionKey {
	
	protected static Logger _logger = LoggerUtils.getLogger (CalendarActionKey.class);
	
	public CalendarActionKey(String keyString) throws InvalidKeyException {
		super(keyString);
	}  //  --- public CalendarActionKey (String keyString) --------
	
	public CalendarActionKey(String keyString, String licenseKey) throws InvalidKeyException {
		super(keyString, licenseKey);
	}  //  --- public CalendarActionKey (String keyString, String licenseKey) --------
	
	public static final int TYPE_BITS = 4;
	public static final int ID_BITS = 17;
	public static final int SUBSCRIBER_BITS = 11;
	
	
	/**
	 * Builds a key with no license key; the null is passed on to setAction.
	 */
	public CalendarActionKey(int type, int id, int subscriberId) throws InvalidKeyException {
		this (type, id, subscriberId, null);
	}  //  ----------- public CalendarActionKey (int type, int id, int subscriberId) ---------
	
	public CalendarActionKey(int type, int id, int subscriberId, String licenseKey) throws InvalidKeyException {
		super();
		_logger.debug ("Generating CalendarActionKey for id: " + id + " type: " + type + " subscriberId: " + subscriberId);
		
		int action;
		// The field maxima come out as 15, 131071 and 2047.
		int typeMax = (1 << TYPE_BITS) - 1;
		int idMax = (1 << ID_BITS) - 1;
		int subscriberMax = (1 << SUBSCRIBER_BITS) - 1;
		
		
		// A value above its field's maximum throws RuntimeException instead of spilling into the
		// neighbouring field.
		if (type > typeMax) {
			throw new RuntimeException ("CalendarActionKey type '" + type + "' exceeds maximum value of " + typeMax);
		} else if (id > idMax) {
			throw new RuntimeException ("CalendarActionKey id '" + id + "' exceeds maximum value of " + idMax);
		} else if (subscriberId > subscriberMax) {
			throw new RuntimeException ("CalendarActionKey subscriberId '" + subscriberId + "' exceeds maximum value of " + subscriberMax);
		}
		
		// pack type, id and subscriberId into a single int: [type | id | subscriberId]
		action = (type << (ID_BITS + SUBSCRIBER_BITS)) | (id << SUBSCRIBER_BITS) | (subscriberId);
		
		_logger.debug ("  action: " + Integer.toString (action, 2) + " type: " + Integer.toString (type, 2) + " id: " + Integer.toString (id, 2) + " subscriberId: " + Integer.toString (subscriberId, 2));
		
		super.setAction (action, licenseKey);
		
	}  //  ----------- public CalendarActionKey (int type, int id, int subscriberId, String licenseKey) ---------

	
	
	public int typeId () {
		// The shift binds looser than +, so this is action >>> 28; the unsigned shift leaves only
		// the type bits even when type is 8 or more and the int is negative. With type 2, id 5 and
		// subscriber 3 the action is 536881155 and this returns 2.
		int value = super.action() >>> ID_BITS + SUBSCRIBER_BITS;
		
		_logger.debug ("Returning typeId: " + value + " (" + Integer.toString (super.action(), 2) + " --> " + Integer.toString (value, 2) + ")");
		
		return value;
	}  //  ------------------------ public typeId ---------------------
	
	
	public int entityId () {
		// Drops the 11 subscriber bits and masks 17 bits: 536881155 >>> 11 is 262149, and 262149 &
		// 131071 is 5.
		int value = (super.action() >>> SUBSCRIBER_BITS) & (int) ((1L << ID_BITS) - 1);
		
		_logger.debug ("Returning entityId: " + value + " (" + Integer.toString (super.action(), 2) + " --> " + Integer.toString (value, 2) + ")");
		
		return value;
	}  //  ------------------------ public entityId ---------------------
	
	
	public int subscriberId () {
		// Keeps the low 11 bits: 536881155 & 2047 is 3.
		int value = super.action() & (int) ((1L << SUBSCRIBER_BITS) - 1);
		
		_logger.debug ("Returning subscriberId: " + value + " (" + Integer.toString (super.action(), 2) + " --> " + Integer.toString (value, 2) + ")");
		
		return value;
	}  //  ------------------------ public subscriberId ---------------------
	
	
}
