package com.bravelin.util;

import com.bravelin.util.license.ActionKey;
import com.bravelin.util.license.InvalidKeyException;

import org.apache.log4j.Logger;

/**
 *   A specialized ActionKey that encodes 3 pieces of info: 1) the type of a "thing" (e.g. list type),
 *   2) the id of a "thing", and 3) the id of a subscriber (i.e., a Web Help Desk subscriber).
 */
public class TypeEntitySubscriberActionKey extends ActionKey {

    protected static Logger _logger = LoggerUtils.getLogger(TypeEntitySubscriberActionKey.class);

    //----------------- Constants related to the action key "bit layout" -----------------------

    /**
     *   The maximum number of bits we can encode (or at least the number of bits the code is
     *   prepared to handle).
     */
    public static final int TOTAL_BITS = 32;

    /**
     *   The maximum number of unique subscriber's we currently allow for each (Web Help Desk)
     *   installation --> 2047 subscribers.
     */
    public static final int SUBSCRIBER_BITS = 11;

    /**
     * With 4 type bits the entity id gets 32 - 11 - 4 = 17 bits, so its maximum is 131071.
     */
    public static final int DEFAULT_TYPE_BITS = 4;

    /**
     *   The actual number of bits being used for the "type" in the action key's bit layout.
     */
    private int _numTypeBits = DEFAULT_TYPE_BITS;

    //----------------- Constructors --------------------------

    /**
     *   Constructor: We just set the # type bits.
     *
     *   @param numTypeBits the number of bits to allocate for the entity "type"
     *   @param actionKey the alphanumeric action key
     *   @throws com.bravelin.util.license.InvalidKeyException if there is a problem interpreting the given key
     */
    public TypeEntitySubscriberActionKey(int numTypeBits, String actionKey) throws InvalidKeyException {
        // The key is only decoded lazily in typeId/entityId/subscriberId, so setting the type-bit
        // count after super() is early enough.
        super(actionKey);
        _setNumTypeBits(numTypeBits);
    }

    /**
     *   Second constructor: We just set the # type bits.
     *
     *   @param numTypeBits the number of bits to allocate for the entity "type"
     *   @param actionKey the alphanumeric action key
     *   @param licenseName the license name passed on to ActionKey
     *   @throws com.bravelin.util.license.InvalidKeyException if there is a problem interpreting the given key
     */
    public TypeEntitySubscriberActionKey(int numTypeBits, String actionKey, String licenseName) throws InvalidKeyException {
        super(actionKey,licenseName);
        _setNumTypeBits(numTypeBits);
    }

    /**
     *   Constructs a TypeEntitySubscriberActionKey, given the specified entity type id / entity id / subscriber id
     *   fields. Note that the maximum value for the subscriber id is automagically determined by the number of
     *   SUBSCRIBER_BITS (11 for Web Help Desk = 2047 max value allowed).  We throw an Exception if the values are too big.
     */
    public TypeEntitySubscriberActionKey(int numTypeBits, int type, int id, int subscriberId) {
        // Let's call the full-blown constructor, passing in null for license name.
        this(numTypeBits, type, id, subscriberId, null);
    }

    /**
     *   Constructs a TypeEntitySubscriberActionKey, given the specified entity type id / entity id / subscriber id
     *   fields. Note that the maximum value for the subscriber id is automagically determined by the number of
     *   SUBSCRIBER_BITS (11 for Web Help Desk = 2047 max value allowed).  We throw an Exception if the values are too big.
     *
     *   @param numTypeBits the number of bits allocated to the type id's.
     */
    public TypeEntitySubscriberActionKey(int numTypeBits, int type, int id, int subscriberId, String licenseName) {
        // This must come first, because every mask and shift below depends on _numIdBits(), which
        // is derived from it.
        _setNumTypeBits(numTypeBits);

        // Always leave room for the subscriber id
        int maxAllowedTypeId = (1 << _numTypeBits())-1;
        // With 4 type bits the maximums are type 15, entity id 131071 and subscriber id 2047. Only
        // upper bounds are checked.
        int maxAllowedEntityId = (1 << _numIdBits())-1;
        int maxAllowedSubscriberId = (1 << SUBSCRIBER_BITS)-1;

        // Guarantee that we don't exceed the max type, entity id's, or subscriber id.
        if (type > maxAllowedTypeId) {
            throw new RuntimeException("TypeEntitySubscriberActionKey type '" + type + "' exceeds maximum value of " + maxAllowedTypeId);
        }
        if (id > maxAllowedEntityId) {
            throw new RuntimeException("TypeEntitySubscriberActionKey id '" + id + "' exceeds maximum value of " + maxAllowedEntityId);
        }
        if (subscriberId > maxAllowedSubscriberId) {
            throw new RuntimeException("TypeEntitySubscriberActionKey subscriberId '" + subscriberId + "' exceeds maximum value of " + maxAllowedSubscriberId);
        }

        // Layout from high to low bits: type id, entity id, subscriber id
        int typeBits       = type         << (_numIdBits()+SUBSCRIBER_BITS);

        // Worked example with 4 type bits: type 3, id 5, subscriber 7 gives 3<<28 | 5<<11 | 7 =
        // 805316615.
        int entityBits     = id           << SUBSCRIBER_BITS;
        int subscriberBits = subscriberId;

        // Bitwise OR together the bit representations of the type, entity, and subscriber fields
        int action = typeBits | entityBits | subscriberBits;

        // Super's setAction builds the alphanumeric "ActionKey" string for us
        super.setAction(action, licenseName);
    }

    //----------------------------- Methods for manipulating the bit layout ----------------------

    /**
     *   Sets the number of bits that we want to allocate for the entity "type" bits.
     */
    private void _setNumTypeBits(int nbits) {
        // No range check is done here. Callers must keep nbits small enough that type plus id
        // still fit in the 21 bits above the subscriber field.
        _numTypeBits = nbits;
    }

    /**
     *   @return the number of bits allocated for the entity "type" field. This value is
     *   variable, though it will always leave room for the SUBSCRIBER_BITS (11).
     */
    private int _numTypeBits() {
        return _numTypeBits;
    }

    /**
     *   Calculates the number of bits used for the entity Id, based on the TOTAL_BITS and
     *   (variable) number of bits left over for "type".
     */
    private int _numIdBits() {
        // Whatever is not used by subscriber and type goes to the id, e.g. 32 - 11 - 4 = 17.
        return TOTAL_BITS - SUBSCRIBER_BITS - _numTypeBits();
    }

    /**
     *   @return the type id.
     */
    public int typeId() {
        // An unsigned shift is used because a type whose top bit lands on bit 31 makes the int
        // negative. With >>, type 8 would decode as a negative number. No mask is needed because
        // type occupies the highest bits.
        int value = super.action() >>> (_numIdBits()+SUBSCRIBER_BITS);
        _logger.debug("Returning typeId: " + value + " (" + Integer.toString(super.action(),2) + " --> " + Integer.toString(value,2) + ")");
        return value;
    }

    /**
     *   @return the entity's id.
     */
    public int entityId() {
        // After shifting the subscriber bits away, the mask removes the type bits that now sit
        // above the id.
        int value = (super.action() >>> SUBSCRIBER_BITS) & ((1 << _numIdBits())-1);
        _logger.debug("Returning entityId: " + value + " (" + Integer.toString(super.action(),2) + " --> " + Integer.toString(value,2) + ")");
        return value;
    }

    /**
     *   @return the subscriber's id.
     */
    public int subscriberId() {
        // The subscriber id is always the lowest 11 bits, whatever the type-bit count.
        int value = super.action() & ((1 << SUBSCRIBER_BITS)-1);
        _logger.debug("Returning subscriberId: " + value + " (" + Integer.toString(super.action(),2) + " --> " + Integer.toString(value,2) + ")");
        return value;
    }

} // End of TypeEntitySubscriberActionKey
