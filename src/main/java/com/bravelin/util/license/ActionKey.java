package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;

import org.apache.log4j.Logger;

/**
 * A convenience class for action-specific license keys.<br/>
 * Don't get confused about the meaning of "action": to the generic license key
 * architecture, an action key falls neatly into the category of
 * "miscellaneous data". In other words, a misc data field in a license key can
 * be used as an action key. An action field in an action key can obviously not
 * be used as the miscellaneous data field in a license key.
 */

public class ActionKey {

    protected static Logger _logger = LoggerUtils.getLogger(ActionKey.actionKeyClass == null ? (ActionKey.actionKeyClass = ActionKey
            .classForName("com.bravelin.util.license.ActionKey"))
            : ActionKey.actionKeyClass);

    private short _actionId;

    private short _actionData;

    private String _licenseName;

    private static final int ACTION_KEY_APP_ID = 0;

    private static final String ACTION_KEY_LICENSE_NAME = "MDS Action Key";

    static Class actionKeyClass;

    /**
     * Creates a new action value from the given Action Key.
     * 
     * @param actionKey
     *            The action key for the desired action.
     * @exception InvalidKeyException
     *                The given action key is not valid.
     */
    public ActionKey(String actionKey) throws InvalidKeyException {
        this(actionKey, ACTION_KEY_LICENSE_NAME);
    }

    /**
     * Creates a new action value from the given Action Key.
     * 
     * @param actionKey
     *            The action key for the desired action.
     * @param licenseName
     *            The name of the licensee of the given action key.
     * @exception InvalidKeyException
     *                The given action key is not valid.
     */
    public ActionKey(String actionKey, String licenseName) throws InvalidKeyException {
        super();
        if (actionKey == null) {
            throw new InvalidKeyException("Null action key.");
        }

        if (licenseName != null) {
            _licenseName = licenseName;
        } else {
            _licenseName = ACTION_KEY_LICENSE_NAME;
        }

        try {
            LicenseKey lk = new LicenseKey(ACTION_KEY_APP_ID, _licenseName,
                    actionKey.trim());
            _actionId = lk.getMiscData();
            _actionData = lk.getExpData();
        } catch (InvalidKeySyntaxException e) {
            throw new InvalidKeyException("Invalid action key syntax: " + actionKey);
        }
    }

    /**
     * Create an empty ActionKey.
     */
    public ActionKey() {
        _actionData = 0;
        _actionId = 0;
        _licenseName = ACTION_KEY_LICENSE_NAME;
    }

    /**
     * Creates a new ActionKey with the specified actionId and actionData.
     * 
     * @param actionId
     * @param actionData
     * @param licenseName
     */
    public ActionKey(final short actionId, final short actionData,
            final String licenseName) {
        super();
        _actionId = actionId;
        _actionData = actionData;
        _licenseName = licenseName;
        if (_licenseName == null) {
            _licenseName = ACTION_KEY_LICENSE_NAME;
        }
    }

    /**
     * Creates a new ActionKey with the specified actionId and actionData.
     * 
     * @param actionId
     * @param actionData
     */
    public ActionKey(final short actionId, final short actionData) {
        this(actionId, actionData, ACTION_KEY_LICENSE_NAME);
    }

    /**
     * Creates a new ActionKey with the specified action.
     * 
     * @param action
     */
    public ActionKey(int action) {
        setAction(action, ACTION_KEY_LICENSE_NAME);
    }

    /**
     * Sets this action value to the specified action, and its license's
     * name to the specified licenseName.
     * 
     * @param action
     * @param licenseName
     */
    public void setAction(int action, String licenseName) {
        _licenseName = licenseName;
        if (_licenseName == null) {
            _licenseName = ACTION_KEY_LICENSE_NAME;
        }
        setAction(action);
    }

    /**
     * Returns the specified unsigned Short interpreted as an Integer.
     * 
     * @param s
     *            A primitive short which is to be interpreted as an unsigned
     *            integer.
     * @return An unsigned int equal to s.
     */
    protected int intFromUnsignedShort(final short s) {
        int result;

        // Maps the negative range -32768 to -1 onto 0x8000 to 0xFFFF
        if (s < 0) {
            result = 0xFFFF + s + 1;
        } else {
            result = s;
        }

        return result;
    }

    /**
     * Sets this action value to the specified action, keeping the current
     * license name.
     * 
     * @param action
     *            The action value.
     */
    public void setAction(int action) {
        // need a 32 bit wide action field..
        _actionId = (short) (action >>> 16);
        _actionData = (short) (action & 0xffff);
        _logger.debug("ActionKey: Setting action: " + Integer.toString(action, 2)
                + " (actionId: " + Integer.toString(_actionId, 2) + " actionData: "
                + Integer.toString(intFromUnsignedShort(_actionData), 2) + ")");

    }

    /**
     * @return The action id.
     */
    public short id() {
        return _actionId;
    }

    /**
     * @return The action data.
     */
    public short data() {
        return _actionData;
    }

    /**
     * @return The total action value. (As a 32 bit value.)
     */
    public int action() {
        int result = (_actionId << 16 | intFromUnsignedShort(_actionData));

        _logger.debug("ActionKey: Returning action: " + Integer.toString(result, 2)
                + " (actionId: " + Integer.toString(_actionId, 2) + " actionData: "
                + Integer.toString(intFromUnsignedShort(_actionData), 2) + ")");

        return result;

    }

    /**
     * @return The action key string.
     */
    public String toString() {
        LicenseKey k = new LicenseKey(ACTION_KEY_APP_ID, _licenseName, LicenseKey
                .shortToHexStr(_actionData), LicenseKey.shortToHexStr(_actionId),
                null, null);

        k.setCrcField(k.calcCrcField());
        k.setKeyCrcField(k.calcKeyCrcField());

        k.scramble();

        return k.unformattedLicense();
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
