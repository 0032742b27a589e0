package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

/**
 * One escalation step of a tech group: the techs of level 1, 2, ... and, flagged by managerLevel
 * and leadTechLevel, the group manager's and the problem type's lead tech's steps. Those two carry
 * MANAGER_LEVEL and LEAD_TECH_LEVEL as their level, so they sort after the numbered levels and
 * never collide with a level number; they are hidden from level lists.
 */
public class TechGroupLevel extends MDSGenericRecord {

	public static final int MANAGER_LEVEL = 1000;
	public static final int LEAD_TECH_LEVEL = 1001;

	public Number level() {
		return (Number) storedValueForKey("level");
	}

	public void setLevel(Number value) {
		takeStoredValueForKey(value, "level");
	}

	/** The name the user gave this level, e.g. "Tier 2"; may be null. */
	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number managerLevel() {
		return (Number) storedValueForKey("managerLevel");
	}

	public void setManagerLevel(Number value) {
		takeStoredValueForKey(value, "managerLevel");
	}

	public Number leadTechLevel() {
		return (Number) storedValueForKey("leadTechLevel");
	}

	public void setLeadTechLevel(Number value) {
		takeStoredValueForKey(value, "leadTechLevel");
	}

	/** 0 = none, 1 = a tech of this level, 2 = the group manager (level one only), 3 = the lead tech. */
	public Number autoAssign() {
		return (Number) storedValueForKey("autoAssign");
	}

	public void setAutoAssign(Number value) {
		takeStoredValueForKey(value, "autoAssign");
	}

	// E-mail flags copied onto a ticket when it reaches this level
	public Number sendClientEmail() {
		return (Number) storedValueForKey("sendClientEmail");
	}

	public void setSendClientEmail(Number value) {
		takeStoredValueForKey(value, "sendClientEmail");
	}

	public Number sendTechEmail() {
		return (Number) storedValueForKey("sendTechEmail");
	}

	public void setSendTechEmail(Number value) {
		takeStoredValueForKey(value, "sendTechEmail");
	}

	public Number sendLevelTechEmail() {
		return (Number) storedValueForKey("sendLevelTechEmail");
	}

	public void setSendLevelTechEmail(Number value) {
		takeStoredValueForKey(value, "sendLevelTechEmail");
	}

	public Number sendGroupMgrEmail() {
		return (Number) storedValueForKey("sendGroupMgrEmail");
	}

	public void setSendGroupMgrEmail(Number value) {
		takeStoredValueForKey(value, "sendGroupMgrEmail");
	}

	// Who is told when a client updates a ticket at this level
	public Number sendClientUpdateToTech() {
		return (Number) storedValueForKey("sendClientUpdateToTech");
	}

	public void setSendClientUpdateToTech(Number value) {
		takeStoredValueForKey(value, "sendClientUpdateToTech");
	}

	public Number sendClientUpdateToLevelTechs() {
		return (Number) storedValueForKey("sendClientUpdateToLevelTechs");
	}

	public void setSendClientUpdateToLevelTechs(Number value) {
		takeStoredValueForKey(value, "sendClientUpdateToLevelTechs");
	}

	public Number sendClientUpdateToLevelTechsIfUnassigned() {
		return (Number) storedValueForKey("sendClientUpdateToLevelTechsIfUnassigned");
	}

	public void setSendClientUpdateToLevelTechsIfUnassigned(Number value) {
		takeStoredValueForKey(value, "sendClientUpdateToLevelTechsIfUnassigned");
	}

	public Number sendClientUpdateToGroupMgr() {
		return (Number) storedValueForKey("sendClientUpdateToGroupMgr");
	}

	public void setSendClientUpdateToGroupMgr(Number value) {
		takeStoredValueForKey(value, "sendClientUpdateToGroupMgr");
	}

	public boolean sendClientUpdateToTechBoolean() {
		return Integer.valueOf(1).equals(sendClientUpdateToTech());
	}

	public boolean sendClientUpdateToLevelTechsBoolean() {
		return Integer.valueOf(1).equals(sendClientUpdateToLevelTechs());
	}

	public boolean sendClientUpdateToLevelTechsIfUnassignedBoolean() {
		return Integer.valueOf(1).equals(sendClientUpdateToLevelTechsIfUnassigned());
	}

	public boolean sendClientUpdateToGroupMgrBoolean() {
		return Integer.valueOf(1).equals(sendClientUpdateToGroupMgr());
	}

	/** True when any tech (assigned tech, level techs or group manager) hears of client updates. */
	public boolean isEmailSentToTechsOnClientTicketUpdates() {
		return sendClientUpdateToTechBoolean() || sendClientUpdateToLevelTechsBoolean() || sendClientUpdateToGroupMgrBoolean();
	}

	public TechGroup techGroup() {
		return (TechGroup) storedValueForKey("techGroup");
	}

	public void setTechGroup(TechGroup value) {
		takeStoredValueForKey(value, "techGroup");
	}

	public NSArray techs() {
		return (NSArray) storedValueForKey("techs");
	}

	public boolean isManagerLevel() {
		return Integer.valueOf(1).equals(managerLevel());
	}

	public boolean isLeadTechLevel() {
		return Integer.valueOf(1).equals(leadTechLevel());
	}

	/** The manager and lead-tech levels are hidden: they show their name, never their number. */
	public boolean isHidden() {
		return isManagerLevel() || isLeadTechLevel();
	}

	public boolean isLevelOne() {
		return !isHidden() && level() != null && level().intValue() == 1;
	}

	public boolean isAutoAssignLevelTech() {
		return Integer.valueOf(1).equals(autoAssign());
	}

	/** "Manager", "Lead Tech" or "Level 2". */
	public String shortLevelName() {
		if (isManagerLevel()) {
			return "Manager";
		}
		if (isLeadTechLevel()) {
			return "Lead Tech";
		}
		return "Level " + level();
	}

	/** The short name followed by the user's name for the level, e.g. "Level 2 (Tier 2)". */
	public String levelName() {
		if (name() == null || name().trim().length() == 0) {
			return shortLevelName();
		}
		return shortLevelName() + " (" + name() + ")";
	}

	public String techGroupNameAndLevel() {
		return (techGroup() == null ? "" : techGroup().name() + " ") + shortLevelName();
	}

	/** The visible level of the same group with the next higher number, or null at the top. */
	public TechGroupLevel nextLevel() {
		TechGroupLevel nextLevel = null;
		NSArray levels = (techGroup() == null || level() == null) ? null : (NSArray) techGroup().valueForKey("techGroupLevels");
		if (levels != null) {
			for (Enumeration objEnum = levels.objectEnumerator(); objEnum.hasMoreElements();) {
				TechGroupLevel aLevel = (TechGroupLevel) objEnum.nextElement();
				if (!aLevel.isHidden() && aLevel.level() != null && aLevel.level().intValue() > level().intValue()
						&& (nextLevel == null || aLevel.level().intValue() < nextLevel.level().intValue())) {
					nextLevel = aLevel;
				}
			}
		}
		return nextLevel;
	}
}
