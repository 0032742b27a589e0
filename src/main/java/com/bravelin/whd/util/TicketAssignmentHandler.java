/*
 * Chooses which tech a job ticket is assigned to and writes a history entry explaining the choice.
 * The choice depends on the ticket's problem type, its tech group level and that level's
 * auto-assign setting, location and department groups, tech availability and open job counts.
 * assignJob picks a strategy and hands off to assignToGroupLevelTechOrManager,
 * assignToManagerOrBackup or assignToLeadTechOrBackup. The load-balancing path,
 * _assignToGroupLevelTech, narrows the level's techs through group, availability and open-job
 * filters. Every step appends sentences with [b] markup to a shared ObjectWrapper, and the
 * finished text becomes the history entry's detail. The helpers re-read the ticket's relationships
 * on each call instead of caching them.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.Client;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

import java.util.Random;

import org.apache.log4j.Logger;

public class TicketAssignmentHandler {
	protected static Logger _logger = LoggerUtils.getLogger(TicketAssignmentHandler.class);
	
	private EOEditingContext	_ec;
	/**
	 * The ticket whose clientTech the assignment methods set; every manager, group and lead-tech
	 * lookup starts from it.
	 */
	private JobTicket			_aJobTicket;
	/**
	 * Localized names used only inside explanation text, such as "Location Group manager".
	 */
	private String 				_locationLabel;
	private String 				_departmentLabel;

	/**
	 * Each label comes from the default translation dictionary and falls back to a lowercase
	 * English word when its key is missing.
	 */
	public TicketAssignmentHandler(EOEditingContext ec, JobTicket jobTicket) {
		_ec = ec;
		_aJobTicket = jobTicket;
		_locationLabel = (String)LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.location");
		if (_locationLabel == null) {
			_locationLabel = "location";
		}
		_departmentLabel = (String)LocalizationUtils.defaultTranslationDictionary().valueForKey("lbl.department");
		if (_departmentLabel == null) {
			_departmentLabel = "department";
		}
	}
	
	/**
	 * Passing true skips the disabled check and also forces the level-tech branch in assignJob. A
	 * level set to manager or lead-tech auto-assign is therefore still handled by
	 * assignToGroupLevelTechOrManager.
	 */
	public void autoAssignJob(HelpdeskUser user) {
		assignJob(null, user, true);
	}
	
	/**
	 * Honors the level's auto-assign setting; with no user, the history entry is linked to neither
	 * a tech nor a client.
	 */
	public void assignJob() {
		assignJob(null, null, false);
	}

	/**
	 * Attempts to assign the job ticket encapsulated by this class instance. If the
	 * <code>explanationWrapper</code> argument is non-null, then a string will be appended to the value it points to
	 * that details how any ticket assignments were made and/or why the ticket went
	 * unassigned. All messages will include rich-text markup.
	 * @param explanationWrapper a breakdown of how ticket assignment occurred (if it did)
	 * @param user the user who caused the ticket assignment to occur: either a Tech or a Client
	 * @param ignoreAutoAssignDisabled true if force assignment (for auto assignment use cases)
	 */
	public void assignJob(ObjectWrapper explanationWrapper, HelpdeskUser user, boolean ignoreAutoAssignDisabled) {
		// A throwaway wrapper keeps every later append valid, and the explanation still reaches
		// the history entry.
		if (explanationWrapper == null) {
			explanationWrapper = new ObjectWrapper(new String(""));
		}
		_logger.info("Assigning ticket "+_aJobTicket.jobTicketId()+" . . .");
		// Returning here skips the history entry entirely; the ticket's current tech is not
		// touched.
		if (_aJobTicket.problemtype() == null) {
			_addString(explanationWrapper, "Ticket had no problem type, so was left unassigned. ");
			return; // no problem type so can't determine who to assign the job to
		}
		// Without a tech group, only the problem type's lead tech (or a backup) can take the
		// ticket.
		if (_aJobTicket.problemtype().techgroup() == null) {
			// check if problem type has a lead tech; if so assign ticket to her
			if (_leadTech() == null) {
				// no tech group for the problem type, so no one to assign the job to
				_addString(explanationWrapper, "Problem type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] did not belong to a tech group and did not have a lead tech assigned. Ticket was left unassigned.");
				// Clears any earlier assignment so the ticket does not keep a stale tech.
				_aJobTicket.setClientTech(null); // ensure tech assignment is null
			} else {
				_addString(explanationWrapper, "Problem type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] did not belong to a tech group. ");
				// The sentence names the lead tech even if a backup ends up taking the ticket;
				// assignToLeadTechOrBackup then appends the backup sentence.
				_addString(explanationWrapper, "Ticket was assigned to the problem type's lead tech, [b]"+_leadTech().fullName()+"[/b]. ");
				assignToLeadTechOrBackup(explanationWrapper);
			}
		} else {
			// A null level falls through with the tech left as it was, but the history entry below
			// is still written.
			TechGroupLevel techGroupLevel = _aJobTicket.techGroupLevel();
			_addString(explanationWrapper, "Problem type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] belonged to tech group [b]"+_aJobTicket.problemtype().techgroup().name()+"[/b]. ");
			if (techGroupLevel == null) {
				// no tech group levels to assign to
				_addString(explanationWrapper, "Tech group has no levels. ");
			} else {
				// 0 = disabled, 1 = tech in ticket's tech group level, 2 = tech group's manager, 3 = lead tech
				if (_autoAssignNone() && !ignoreAutoAssignDisabled) {
					_logger.info("Auto-Assign Disabled for Tech Group "+techGroupLevel.techGroup().name()+" "+techGroupLevel.levelName());
					_addString(explanationWrapper, "Auto assignment was disabled for this group. ");
				} else {
					_logger.info("Auto-Assign is enabled for "+techGroupLevel.techGroup().name()+" "+techGroupLevel.levelName());
					// When ignoreAutoAssignDisabled is true this branch is always taken, whatever
					// the level's setting.
					if (_autoAssignToLevelTech() || ignoreAutoAssignDisabled) {
						assignToGroupLevelTechOrManager(explanationWrapper);
					} else if (_autoAssignToGroupManager()) {
						// Precedence needs a tech group, a location group on the ticket's
						// location, and the tech group's flag all set.
						if (_locationGroupManagerHasPrecedence()) {
							_addString(explanationWrapper, "All tickets in this group were to be assigned to a manager, with precedence given to the manager of the ticket's "+_locationLabel+" Group. ");
						} else {
							_addString(explanationWrapper, "All tickets in this group were to be assigned to the group's manager. ");
						}
						assignToManagerOrBackup(explanationWrapper); // will be manager at group or location level
					} else if (_autoAssignToLeadTech()) {
						_addString(explanationWrapper, "All tickets in this group were to be assigned to the problem type's lead tech. ");
						if (_leadTech() != null) {
							_addString(explanationWrapper, "The lead tech for problem type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] was [b]"+_leadTech().fullName()+"[/b]. ");
						}
						assignToLeadTechOrBackup(explanationWrapper);
					}
				}
			}
		}
		// create the history association for the tech assignment
		_createAssignmentHistoryEntry(_aJobTicket.editingContext(),
				   "Assigned to "+_aJobTicket.responsibleParty().name(),
				   explanationWrapper.toString(),
				   user,
				   new NSTimestamp());
		
		_logger.debug("TicketAssignmentHandler.assignJob(): Explanation for ticket assignment: "+explanationWrapper);
	}
	
	/**
	 * Uses a fresh wrapper whose text is discarded, so the assignment is made without keeping an
	 * explanation.
	 */
	public void assignToGroupLevelTechOrManager() {
		assignToGroupLevelTechOrManager(new ObjectWrapper());
	}
	
	/**
	 * Requires the ticket to have a tech group level. Manager or lead-tech levels go straight to
	 * that person; any other level uses load balancing among its techs.
	 */
	public void assignToGroupLevelTechOrManager(ObjectWrapper explanationWrapper) {
		TechGroupLevel level = _aJobTicket.techGroupLevel();
		if (level.isManagerLevel() || level.isLeadTechLevel()) {
			Tech selectedTech = null;
			// Manager level is checked first, so a level flagged as both manager and lead tech is
			// treated as a manager level.
			if (level.isManagerLevel()) {
				if (level.techGroup().useLocationGroupMgrBoolean()) {
					if (_locationGroup() != null) {
						// The sentence is left without a period on purpose; the next fragment
						// completes it with either ", but ..." or ". Ticket was ...".
						_addString(explanationWrapper, "Ticket's escalation level was set to [b]"+_locationLabel+" Group Manager[/b] and ticket's "+_locationLabel+" belonged to "+_locationLabel+" Group [b]"+_locationGroup().name());
						// Whoever thisTechOrFirstAvailableBackup returns is later compared with
						// the manager; a difference means a backup was chosen and gets its own
						// sentence.
						selectedTech = (_locationGroupManager() == null) ? null : _locationGroupManager().thisTechOrFirstAvailableBackup();
						// Covers both a location group with no manager and a manager lookup that
						// yields null; either way the tech group manager is tried next.
						if (selectedTech == null) {
							// fall back to group manager
							selectedTech = (_techGroupManager() == null) ? null : _techGroupManager().thisTechOrFirstAvailableBackup();
							if (selectedTech == null) {
								_addString(explanationWrapper, ", but this "+_locationLabel+" Group had no manager, and the tech group had no manager. Ticket was left unassigned. ");
							} else {
								_addString(explanationWrapper, ", but this "+_locationLabel+" Group had no manager. Ticket was assigned to Tech Group manager [b]"+_techGroupManager().fullName()+"[/b]. ");
								if (!selectedTech.equals(_techGroupManager())) {
									_addString(explanationWrapper, _techGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
								}
							}
						} else {
							_addString(explanationWrapper, ". Ticket was assigned to "+_locationLabel+" Group manager [b]"+selectedTech.fullName()+"[/b]. ");
							if (!selectedTech.equals(_locationGroupManager())) {
								_addString(explanationWrapper, _locationGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
							}
						}
					} else {
						// no location group, so use the tech group's manager
						selectedTech = (_techGroupManager() == null) ? null : _techGroupManager().thisTechOrFirstAvailableBackup();
						_addString(explanationWrapper, "Ticket's escalation level was set to [b]"+_locationLabel+" Group Manager[/b] but ticket's "+_locationLabel+" did not belong to a "+_locationLabel+" Group. ");
						if (selectedTech == null) {
							// no tech group manager either
							_addString(explanationWrapper, "The Tech Group had no manager, either, so the ticket was left unassigned. ");
						} else {
							_addString(explanationWrapper, "Ticket was assigned to Tech Group manager [b]"+selectedTech.fullName()+"[/b]. ");
							if (!selectedTech.equals(_techGroupManager())) {
								_addString(explanationWrapper, _techGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
							}
						}
					}
				} else {
					// This tech group does not defer to location group managers, so only its own
					// manager (or that manager's backup) is considered.
					selectedTech = (_techGroupManager() == null) ? null : _techGroupManager().thisTechOrFirstAvailableBackup();
					if (selectedTech == null) {
						_addString(explanationWrapper, "Ticket's escalation level was set to [b]Tech Group Manager[/b], but the group had no manager. Ticket was left unassigned. ");
					} else {
						_addString(explanationWrapper, "Ticket's escalation level was set to [b]Tech Group Manager[/b], so ticket was assigned to group manager [b]"+selectedTech.fullName()+"[/b]. ");
						if (!selectedTech.equals(_techGroupManager())) {
							_addString(explanationWrapper, _techGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
						}
					}
				}
				// Set once after all manager branches; null leaves the ticket unassigned.
				_aJobTicket.setClientTech(selectedTech); // null leaves the ticket unassigned
			} else if (level.isLeadTechLevel()) {
				// assign ticket to its lead tech if selected
				selectedTech = (_leadTech() == null) ? null : _leadTech().thisTechOrFirstAvailableBackup();
				if (selectedTech == null) {
					_addString(explanationWrapper, "Ticket's escalation level was set to [b]Lead Tech[/b], but no lead tech was assigned to the problem type. Ticket was left unassigned. ");
				} else {
					_addString(explanationWrapper, "Ticket's escalation level was set to [b]Lead Tech[/b], so ticket was assigned to the problem type's lead tech, [b]"+selectedTech.fullName()+"[/b]. ");
					if (!selectedTech.equals(_leadTech())) {
						_addString(explanationWrapper, _leadTech().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+selectedTech.fullName()+"[/b]. ");
					}
				}
				_aJobTicket.setClientTech(selectedTech);
			} // else do nothing
		} else {
			// A level that is neither manager nor lead tech is served by its own techs.
			_assignToGroupLevelTech(explanationWrapper);
		}
	}
	
	/**
	 * Narrows the level's techs to those matching the ticket's groups, then to available ones,
	 * then to those with the fewest open jobs, and picks one at random. Whenever no candidate is
	 * left it falls back to assignToManagerOrBackup.
	 */
	private void _assignToGroupLevelTech(ObjectWrapper explanationWrapper)
	{
		// The best one to use is an available technician at this level
		// with the lowest open job count.
		NSArray techArray = _aJobTicket.techGroupLevel().techs();
		// For example "Tier 2" becomes "Tier 2 Level", while "Level 1" stays as it is because it
		// already contains "level" in any case.
		String levelName = _aJobTicket.techGroupLevel().shortLevelName();
		if (levelName.toLowerCase().indexOf("level") == -1) {
			levelName = levelName+" Level";
		}
		// A level with no techs at all goes straight to the manager, with no filtering.
		if (techArray == null || techArray.count() == 0) {
			_logger.info("\t\tNo techs in group so assigning to group manager");
			_addString(explanationWrapper, "No techs were included in "+levelName+" of this group. ");
			assignToManagerOrBackup(explanationWrapper);
		} else {
			NSArray filteredTechs = techArray;
			// explanation fragments and filter descriptions, joined into readable lists later
			NSMutableArray explanations = new NSMutableArray();
			NSMutableArray applicableFilters = new NSMutableArray();
			// A ticket with no location group and no department group is matched only to techs
			// that have no locations and no departments.
			if (_locationGroup() == null && _departmentGroup() == null) {
				// ticket has neither a location group nor a department group, so only techs
				// without locations or departments are considered
				filteredTechs = _techsWithoutLocationsOrDepartments(techArray);
				_logger.debug("  filteredTechs after filtering for techs not in a "+_locationLabel+" Group or "+_departmentLabel+" Group: "+filteredTechs.valueForKey("fullName"));
				applicableFilters.addObject("no "+_locationLabel+" Group nor "+_departmentLabel+" Group");
				techArray = filteredTechs;
			} else {
				// A location group whose clients relationship is empty is treated as no filter at
				// all.
				if (_locationGroup() != null && _locationGroup().clients().count() > 0) {
					_logger.debug("  techArray before filtering location Group: "+techArray.valueForKey("fullName"));
					filteredTechs = _techsMatchingLocationGroup(techArray, _locationGroup());
					_logger.debug("  filteredTechs after filtering for location group: "+filteredTechs.valueForKey("fullName"));
					applicableFilters.addObject(_locationLabel+" Group [b]"+_locationGroup().name()+"[/b]");
					techArray = filteredTechs;
				}
				// Runs on the location-filtered list, so a tech must pass both group filters when
				// both apply.
				if (_departmentGroup() != null && _departmentGroup().techs().count() > 0) {
					filteredTechs = _techsMatchingDepartmentGroup(techArray, _departmentGroup());
					_logger.debug("  Techs after filtering for department group: "+filteredTechs.count());
					applicableFilters.addObject(_departmentLabel+" Group [b]"+_departmentGroup().groupName()+"[/b]");
					techArray = filteredTechs;
				}
			}
			// The list can only be empty here if some filter removed every tech, so
			// applicableFilters is never empty in the else branch below.
			if (techArray.count() > 0) {
				int filtersCount = applicableFilters.count();
				// Longer name lists are cut to five by arrayToPrettyCommaSeparatedList.
				int MAX_TECHS_TO_SHOW_IN_LIST = 5;
				// With one tech and no filters this yields "Level 1 tech was [b]Full Name[/b]. ".
				// With several techs, "belonging to ..." lists the filters and the names follow
				// "were".
				explanations.addObject(levelName+" tech"+((techArray.count()==1)?"":"s")+" "+((filtersCount>0)?"belonging to "+MDSUtils.arrayToPrettyCommaSeparatedList(applicableFilters)+" ":"")+((techArray.count()==1)?"was":"were")+" "+((techArray.count()==1)?"[b]"+((Tech)techArray.objectAtIndex(0)).fullName()+"[/b]":MDSUtils.arrayToPrettyCommaSeparatedList((NSArray)techArray.valueForKey("firstInitialAndLastNameBolded"),MAX_TECHS_TO_SHOW_IN_LIST))+". "); // employs "truncating lists" pattern
				filteredTechs = _availableTechs(techArray);
				_logger.debug("  Techs after filtering for availability: "+filteredTechs.count());
				// Names the techs removed by the availability filter, for example "[b]A. Smith[/b]
				// was unavailable. ".
				_addFilteredTechsExplanation(explanations, techArray, filteredTechs, "unavailable");
				techArray = filteredTechs;
				// Written straight into the wrapper, so this sentence comes before the joined
				// explanation fragments.
				if (techArray.count() == 0) {
					_addString(explanationWrapper, "No techs qualified for the ticket. ");
				}
			} else {
				explanations.addObject("After filtering for "+levelName+" techs belonging to "+MDSUtils.arrayToPrettyCommaSeparatedList(applicableFilters)+", no techs were eligible. ");
			}
			if (explanations.count() > 0) {
				_addString(explanationWrapper, "\n\n"+explanations.componentsJoinedByString(" "));
			}
			// The blank lines separate the manager's explanation from the filtering details above.
			if (techArray.count() == 0) {
				_logger.info("No techs in tech group are available. Assigning to manager or backup...");
				_addString(explanationWrapper, "\n\n");
				assignToManagerOrBackup(explanationWrapper);
			} else {
				_logger.debug("  Techs before selecting for least open jobs: "+techArray.count());
				// numTechs is > 0
				NSArray openJobsCounts = (NSArray)techArray.valueForKey("openJobsCount");
				_logger.debug("  openJobsCounts = "+openJobsCounts);
				Number minNumJobs = (Number)openJobsCounts.valueForKey("@min.intValue");
				_logger.debug("  minNumJobs = "+minNumJobs);
				// Maps each tech (key) to its count (value), and allKeysForObject returns every
				// tech whose count equals the minimum. For example, counts [3, 1, 1] give minimum
				// 1 and leave the last two techs as candidates.
				NSMutableDictionary openJobsCountsKeyedByTech = new NSMutableDictionary(openJobsCounts, techArray);
				techArray = openJobsCountsKeyedByTech.allKeysForObject(minNumJobs);
				
				// pick a random element among the techs with the fewest open jobs
				Tech selectedTech = (Tech)techArray.objectAtIndex(new Random().nextInt(techArray.count()));
				// With a single candidate the random index is always 0.
				_logger.info("\tAssigned ticket "+_aJobTicket.jobTicketId()+" to tech: "+selectedTech.fullName()+" (load balancing)");
				// The closing sentence is added only when several techs tied for the fewest open
				// jobs.
				if (techArray.count() > 1) {
					_addString(explanationWrapper, "\n\nAssigned ticket to [b]"+selectedTech.fullName()+"[/b]. ");
				}
				_aJobTicket.setClientTech(selectedTech);
			}
		}
	}
	
	/**
	 * Appends by replacing the wrapped value with the concatenation; a null wrapped text or null
	 * str counts as empty.
	 */
	private void _addString(ObjectWrapper wrapper, String str) {
		String oldStr = (wrapper.toString() == null) ? "":wrapper.toString();
		wrapper.setObject(oldStr+((str == null) ? "":str));
	}
	
	/**
	 * Adds a fragment only when the filter removed someone. The removed techs come from set
	 * subtraction, so their order in the sentence need not match the original list.
	 */
	private void _addFilteredTechsExplanation(NSMutableArray explanations, NSArray originalTechs, NSArray filteredTechs, String explanation) {
		if (filteredTechs.count() < originalTechs.count()) {
			NSArray filteredOutTechs = new NSSet(originalTechs).setBySubtractingSet(new NSSet(filteredTechs)).allObjects();
			NSArray techNames = (NSArray)filteredOutTechs.valueForKey("firstInitialAndLastNameBolded");
			String techNamesStr = MDSUtils.arrayToPrettyCommaSeparatedList(techNames);
			explanations.addObject(techNamesStr+" "+(techNames.count() == 1 ? "was" : "were")+" "+explanation+". ");
		}
	}
	
	private NSArray _availableTechs(NSArray techs) {
		// Keeps the techs whose isAvailable key equals Boolean.TRUE.
		return EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("isAvailable = %@", new NSArray(Boolean.TRUE)));
	}
	
	private NSArray _techsMatchingLocationGroup(NSArray techs, LocationGroup group) {
		// A null group returns the input unchanged rather than an empty list.
		return (group == null) ? techs : EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("self isMemberOfLocationGroup %@", new NSArray(group)));
	}
	
	private NSArray _techsMatchingDepartmentGroup(NSArray techs, DepartmentGroup group) {
		return (group == null) ? techs : EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("self isMemberOfDepartmentGroup %@", new NSArray(group)));
	}
	
	
	// techs that have neither locations nor departments
	private NSArray _techsWithoutLocationsOrDepartments(NSArray techs) {
		// The format has no %@ placeholders, so no bindings are passed.
		return EOQualifier.filteredArrayWithQualifier(techs, EOQualifier.qualifierWithQualifierFormat("(locations.count = 0) and (departments.count = 0)", null));
	}
	
	/**
	 * Builds a TECH_ASSIGNMENT history entry in the given context, which assignJob passes as the
	 * ticket's own editing context rather than _ec. The user is linked as tech or client by type;
	 * any other user, or null, is linked as neither.
	 */
	private void _createAssignmentHistoryEntry(EOEditingContext ec,
	                        String note, String detail,
							HelpdeskUser user,
							NSTimestamp date)
	{
		HistoryEntry aHistoryEntry = new HistoryEntry();
		// Inserted before being related to the ticket, so both objects sit in the same editing
		// context when the relationship is set.
		ec.insertObject(aHistoryEntry);
		aHistoryEntry.setEntryText(note);
		aHistoryEntry.setDate(date);
		aHistoryEntry.setType(HistoryEntry.TECH_ASSIGNMENT);
		aHistoryEntry.setDetailText(detail);
		if (user != null && user instanceof Tech) {
			aHistoryEntry.setTech((Tech)user);
		} else if (user != null && user instanceof Client) {
			aHistoryEntry.setClient((Client)user);
		}
		// Sets the relationship on both sides, so the ticket's own list of history entries also
		// gains this entry.
		aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(_aJobTicket, "jobticket");
	}
	
	/**
	 * @category convenience
	 */
	public void assignToLeadTechOrBackup() {
		// Same as the wrapper version, but the explanation is discarded.
		assignToLeadTechOrBackup(new ObjectWrapper());
	}
	
	/**
	 * @category convenience
	 */
	public void assignToLeadTechOrBackup(ObjectWrapper explanationWrapper) {
		// A missing lead tech clears any existing assignment.
		if (_leadTech() == null) {
			// not every problem type will necessarily have a lead tech
			_addString(explanationWrapper, "Problem type [b]"+_aJobTicket.problemtype().detailDisplayName()+"[/b] had no lead tech. Ticket was left unassigned.");
			_aJobTicket.setClientTech(null); // ensure tech assignment is null
		} else {
			// The chosen tech is compared with the ticket's leadTech to decide whether the backup
			// sentence is needed.
			_aJobTicket.setClientTech(_leadTech().thisTechOrFirstAvailableBackup());
			if (!_aJobTicket.clientTech().equals(_aJobTicket.leadTech())) {
				_addString(explanationWrapper, _leadTech().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+_aJobTicket.clientTech().fullName()+"[/b]. ");
			}
		}
	}
	
	/**
	 * @category convenience
	 */
	public void assignToManagerOrBackup() {
		assignToManagerOrBackup(new ObjectWrapper());
	}
	
	/**
	 * @category convenience
	 */
	public void assignToManagerOrBackup(ObjectWrapper explanationWrapper)
	{
		// The location group manager is used only when precedence applies and that group actually
		// has a manager.
		if (_locationGroupManagerHasPrecedence() &&
			_locationGroupManager() != null)
		{
			// assign to location group's manager
			_aJobTicket.setClientTech(_locationGroupManager().thisTechOrFirstAvailableBackup());
			_addString(explanationWrapper, "Ticket was assigned to "+_locationLabel+" Group manager [b]"+_locationGroupManager().fullName()+"[/b]. ");
			if (!_aJobTicket.clientTech().equals(_locationGroupManager())) {
				_addString(explanationWrapper, _locationGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+_aJobTicket.clientTech().fullName()+"[/b]. ");
			}
		} else {
			// location group's manager either does not have precedence or is null, so assign to tech group manager
			if (_locationGroupManagerHasPrecedence()) {
				// Explains why the location group manager was skipped even though it had
				// precedence.
				_addString(explanationWrapper, "Ticket's "+_locationLabel+" did not have a group manager. ");
			}
			// With no tech group manager, only an error with a stack trace is logged; the ticket's
			// current tech is left unchanged.
			if (_techGroupManager() == null) {
				// no tech group manager to assign to
				_logger.error("Attempt to assign to tech group manager, but manager is null.", new Exception("STACK TRACE"));
			} else {
				_aJobTicket.setClientTech(_techGroupManager().thisTechOrFirstAvailableBackup());
				_addString(explanationWrapper, "Ticket was assigned to tech group manager [b]"+_techGroupManager().fullName()+"[/b]. ");
				if (!_aJobTicket.clientTech().equals(_techGroupManager())) {
					_addString(explanationWrapper, _techGroupManager().firstName()+" was not available, so ticket was reassigned to backup tech [b]"+_aJobTicket.clientTech().fullName()+"[/b]. ");
				}
			}
		}
	}

	/**
	 * The problem type's lead tech is read through its client relationship, which is typed as
	 * Tech.
	 */
	private Tech _leadTech() {
		return _aJobTicket.problemtype().client();
	}
	
	private boolean _autoAssignNone() {
		// Calling equals on the constant makes a null autoAssign compare as false instead of
		// throwing.
		return (_aJobTicket.techGroupLevel() != null) && new Integer(0).equals(_aJobTicket.techGroupLevel().autoAssign());
	}
	
	private boolean _autoAssignToLevelTech() {
		return (_aJobTicket.techGroupLevel() != null) && new Integer(1).equals(_aJobTicket.techGroupLevel().autoAssign());
	}
	
	private boolean _autoAssignToGroupManager() {
		// Manager auto-assignment applies only to level one; on other levels a setting of 2
		// matches none of the four checks.
		return (_aJobTicket.techGroupLevel() != null) && _aJobTicket.techGroupLevel().isLevelOne() && new Integer(2).equals(_aJobTicket.techGroupLevel().autoAssign());
	}
	
	private boolean _autoAssignToLeadTech() {
		return (_aJobTicket.techGroupLevel() != null) && new Integer(3).equals(_aJobTicket.techGroupLevel().autoAssign());
	}
	
	
	private Tech _locationGroupManager() {
		// Null when the ticket has no location or the location has no group; otherwise that
		// group's manager, which may itself be null.
		return (_hasLocationGroup()) ? _aJobTicket.location().locationgroup().manager() : null;
	}
	
	private Tech _techGroupManager() {
		return (_hasTechGroup()) ? _aJobTicket.problemtype().techgroup().manager() : null;
	}
	
	private boolean _hasTechGroup() {
		return (_aJobTicket.problemtype() != null && _aJobTicket.problemtype().techgroup() != null);
	}
	
	private boolean _hasLocationGroup() {
		return (_aJobTicket.location() != null && _aJobTicket.location().locationgroup() != null);
	}
	
	private boolean _locationGroupManagerHasPrecedence() {
		// All three conditions must hold; callers rely on this being false whenever the ticket has
		// no tech group or no location group.
		return _hasTechGroup() && _hasLocationGroup() && _aJobTicket.problemtype().techgroup().useLocationGroupMgrBoolean();
	}
	
	/**
	 * Null-safe walk from ticket to location to its group; the result is null if either step is
	 * missing.
	 */
	private LocationGroup _locationGroup() {
		LocationGroup locationGroup = null;
		if (_aJobTicket.location() != null) {
			if (_aJobTicket.location().locationgroup() != null) {
				locationGroup = _aJobTicket.location().locationgroup();
			}
		}
		return locationGroup;
	}
	
	/**
	 * Null-safe walk from ticket to department to department group, mirroring _locationGroup.
	 */
	private DepartmentGroup _departmentGroup() {
		DepartmentGroup departmentGroup = null;
		if (_aJobTicket.department() != null) {
			if (_aJobTicket.department().departmentGroup() != null) {
				departmentGroup = _aJobTicket.department().departmentGroup();
			}
		}
		return departmentGroup;
	}
	
	
	private Preference _preference() {
		return _aJobTicket.preference();
	}
	
}
