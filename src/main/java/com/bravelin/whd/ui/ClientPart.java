/*
 * Finds, creates and attaches the client who reported the ticket held in the "aJobTicket" binding.
 * Each render, appendToResponse copies client values into the ticket when a child editor has just
 * assigned one, picks which lookup script to show, and clears the search form on a first view.
 * clientSearch builds an AND qualifier from the filled search fields, fetches into clientDG, and
 * assigns the client directly when there is exactly one match. assignClient and insertClient set
 * clientReporter and copy location, room and department onto the ticket. showNewClient must run
 * before insertClient, filter or cancelNewClient, because they all dereference aNewClient.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Department;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

public class ClientPart extends DetailComponent {

    public boolean clientEdit;
    public WODisplayGroup clientDG;
    public boolean clientResults;
    public Client aClient;
    public boolean setupDefault;
    public String hideMessage;
    public String lastName;
    public Room selectedRoom;
    /**
     * Holds the session's bindings dictionary, read once when the component is created.
     */
    public NSMutableDictionary bindings = ((Session)session()).bindings();
    public String email;
    public boolean newClientEditor;
    public Client aNewClient;
    public Location aLocation;
    public Room aRoom;
    public Department aDepartment;
    public NSArray roomArray = new NSArray();
    public boolean newClientButtonVisible;
    public boolean locationVisible;
    public boolean addressVisible;
    public String firstName;
    public String userName;
    public String phone;
    public Location selectedLocation;
    public Department selectedDepartment;
    public boolean lastNameScript = false;
    public boolean emailScript = false;
    public boolean newClientScript = false;
    public EOQualifier customFieldsQualifier;
    public NSArray customSearchFields;
    public boolean clearCustomSearchFields;
    public ColumnSelectionsHandler columnSelectionsHandler;
    public boolean fetchLimitReached = false;
    public boolean resetOpenTickets;
    public BulkActionSelector bulkActionSelectorInstance;
    public BulkActionSelector quickTicketSelectorInstance;
    public String formSubmitActionMethodName;
    public GenericAttachment aGenericAttachment;

    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _INITIAL_TECH_NOTE_KEY = "initialTechNote";
    private static final String _CLIENT_FIRST_VIEW_KEY = "clientFirstView";
    private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";
    private static final String _DETAIL_FIRST_VIEW_KEY = "detailFirstView";
    private static final String _QUICK_TICKET_ARRAY_KEY = "quickTicketArray";
    private static final String _SHOW_QUICK_TICKET_ACTION_KEY = "showQuickTicketAction";
    private static final String _BULK_ACTION_SELECTOR_INSTANCE_KEY = "bulkActionSelectorInstance";

    public ClientPart(WOContext context) {
        super(context);
		listPanel = new ListPanel("ClientInfoList", currentTech(), clientDG, (Session)session());
	}

    /**
     * @param response The WOResponse
     * @param context The WOContext
     */
	public void appendToResponse(WOResponse response, WOContext context) {
        // The new-client button is offered only while the ticket has no client reporter.
        newClientButtonVisible = (aJobTicket().clientReporter() == null);
        // With synchronizesVariablesWithBindings false, a new ticket forces edit mode both in the
        // local field and in the parent's "editMode" binding.
        if (aJobTicket().isNew()) {
            editMode = true;
            setValueForBinding(Boolean.TRUE, _EDIT_MODE_KEY);
        }
        // ClientDetails sets assigningNewEntity to TRUE after it puts a saved client into
        // clientReporter. Here the client's values are copied once and the flag is cleared, so
        // later renders do not copy them again.
        if (Boolean.TRUE.equals(aJobTicket().assigningNewEntity())) {
            setClientTicketValues();
            aJobTicket().setAssigningNewEntity(Boolean.FALSE);
        }
        // checkScript runs before checkFirstView, so on a first view the script flags are worked
        // out from the clientResults value that checkFirstView is about to reset.
        checkScript();
        checkFirstView();
        formSubmitActionMethodName = null;
        // A new handler is built on every render from the current tech and the "clientColumnPrefs"
        // key.
        columnSelectionsHandler = new ColumnSelectionsHandler(CustomField.CLIENT_TYPE, currentTech, "clientColumnPrefs", 4);
		super.appendToResponse(response, context);
	}

	/**
	 * Calls the method named by formSubmitActionMethodName on the quick-ticket selector through
	 * key-value coding. appendToResponse clears the name on every render, so it has to be set
	 * again during the request that runs this action.
	 */
	public WOComponent formSubmitAction() {
		if (quickTicketSelectorInstance != null && formSubmitActionMethodName != null) {
			try {
				return (WOComponent)quickTicketSelectorInstance.valueForKey(formSubmitActionMethodName);
			} catch (NSKeyValueCoding.UnknownKeyException e) {
                // An unknown key becomes a RuntimeException naming the method that was asked for.
                throw new RuntimeException("Attempt to call non-existent method: "+formSubmitActionMethodName+"() in BulkActionSelector.java.");
			}
		}
		// With no selector or no method name, a warning is logged and the current page is shown
		// again.
		_logger.warn("ClientPart.formSubmitAction(): Could not determine which method to call.");
		return null;
	}

    public static NSArray columnSelectionKeys = new NSArray(new String[] {"department"});

    public WOComponent refreshTicketInfo() {
        return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    public boolean editMode() {
        // Unboxes the binding, so "editMode" must be bound to a non-null Boolean or a
        // NullPointerException is thrown.
        return ((Boolean)valueForBinding(_EDIT_MODE_KEY)).booleanValue();
    }

    TechNote _initialTechNote = null;
    public TechNote initialTechNote() {
        // The tech note is cached after the first non-null read; a null binding value is read
        // again on each call.
        if (_initialTechNote == null) {
            _initialTechNote = (TechNote)valueForBinding(_INITIAL_TECH_NOTE_KEY);
        }
        return _initialTechNote;
    }

    /**
     * Method checkFirstView
     */
    public void checkFirstView() {
        // "clientFirstView" must be bound to a non-null Boolean; removeClient sets it to TRUE.
        Boolean _clientFirstView = (Boolean)valueForBinding(_CLIENT_FIRST_VIEW_KEY);
        if (_clientFirstView.booleanValue()) {
            // On arrival, the location and address sections open only when the existing reporter
            // has those values.
            if (aJobTicket().clientReporter() != null) {
                locationVisible = aJobTicket().clientReporter().location() != null;
                addressVisible = aJobTicket().clientReporter().address() != null;
            }

            // Clears every search term and hides the results, so a new ticket view starts with an
            // empty lookup form.
            phone = null;
            email = null;
            userName = null;
            lastName = null;
            firstName = null;
            selectedLocation = null;
            selectedDepartment = null;
            clearCustomSearchFields = true;
            clientResults = false;
            resetOpenTickets = true;

            // Writing FALSE back makes this reset happen once per arrival.
            setValueForBinding(Boolean.FALSE, _CLIENT_FIRST_VIEW_KEY);
        }
    }

    public NSArray quickTicketArray() {
        return (NSArray)valueForBinding(_QUICK_TICKET_ARRAY_KEY);
    }

    public WOComponent showQuickTicketAction() {
        _logger.debug("ClientPart.showQuickTicketAction(): ec = "+ec());
        return (WOComponent) valueForBinding(_SHOW_QUICK_TICKET_ACTION_KEY);
    }

    public BulkActionSelector bulkActionSelectorInstance() {
        bulkActionSelectorInstance = (BulkActionSelector)valueForBinding(_BULK_ACTION_SELECTOR_INSTANCE_KEY);
        return bulkActionSelectorInstance;
    }

    public void checkScript() {
        newClientScript = false;
        emailScript = false;
        lastNameScript = false;
        // At most one flag ends up true. With no reporter, no results shown, no new-client editor
        // open and edit mode on, email lookup is chosen when the preference's clientLookupByEmail
        // is 1 and last-name lookup otherwise.
        if (aJobTicket().clientReporter() == null && !clientResults && ((Session)session()).aPreference().clientLookupByEmail().intValue() == 1 && !newClientEditor && editMode() == true) {
            emailScript = true;
            return;
        } else if (aJobTicket().clientReporter() == null && !clientResults && ((Session)session()).aPreference().clientLookupByEmail().intValue() != 1 && !newClientEditor && editMode() == true) {
            lastNameScript = true;
            return;
        }
        // newClientEditor is only set true by showNewClient, which also creates aNewClient, so
        // aNewClient is non-null here.
        if (newClientEditor && aNewClient.location() == null) {
            newClientScript = true;
            return;
        }
    }

	public boolean clientEdit() {
		return clientEdit;
	}

	public void setClientEdit(boolean newClientEdit) {
		clientEdit = newClientEdit;
	}


	public boolean clientResults() {
		return clientResults;
	}

	public void setClientResults(boolean newClientResults) {
		clientResults = newClientResults;
	}

	public Client aClient() {
		return aClient;
	}

	public void setAClient(Client newAClient) {
		aClient = newAClient;
	}

	public WOComponent toggleClientEdit() {
		if (clientEdit) {
			setClientEdit(false);
		} else {
			setClientEdit(true);
		}

		return null;
	}

	public WOComponent removeClient() {
		aJobTicket().setClientReporter(null);
		// The new client is deleted only while it is still just inserted in ec(); a client that
		// has already been saved stays in place.
		if (aNewClient != null && ec().insertedObjects().containsObject(aNewClient)) {
			ec().deleteObject(aNewClient);
		}
		aNewClient = null;
		// Asking for a first view makes the next render clear the search fields.
		setValueForBinding(Boolean.TRUE, _CLIENT_FIRST_VIEW_KEY);
		return null;
	}

	/**
	 * Every non-null search field adds one qualifier, and all of them are ANDed with the
	 * subscriber and not-deleted conditions.
	 */
	public WOComponent clientSearch() {
        fetchLimitReached = false;
		clientResults = true;

        qualifierArray = new NSMutableArray();

        addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());

        // Rows with deleted equal to 0 or null count as live clients.
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);

		if (lastName != null) {
            addEqualsOrLikeQualifierToArray("lastName", lastName);
		}

		if (email != null) {
            // The email term matches either email or secondaryEmail, and one match is enough.
            qualifierArray.addObject(new EOOrQualifier(new NSArray(new EOQualifier[] {
            		MDSUtils.equalsOrLikeQualifier("email", MDSUtils.appendAsterisk(email)),
            		MDSUtils.equalsOrLikeQualifier("secondaryEmail", MDSUtils.wrapWithAsterisks(email))
            })));
		}

		if (firstName != null) {
			addEqualsOrLikeQualifierToArray("firstName", firstName);
		}

		if (userName != null) {
			addEqualsOrLikeQualifierToArray("userName", userName);
		}

		if (phone != null) {
			String asteriskedPhone = MDSUtils.wrapWithAsterisks(phone);
			addEqualsOrLikeQualifierToArray("phone", asteriskedPhone);
		}

		if (selectedLocation != null) {
			addEqualsQualifierToArray("location", selectedLocation);
		} else if (selectedLocation == null && currentUser.limitTicketView().intValue() == 1) {
			addOrQualifierUsingArrayAndAttribute(currentUser.locations(), "location");
		}

		if (selectedDepartment != null) {
			addEqualsQualifierToArray("department", selectedDepartment);
		}

        if (customFieldsQualifier != null) {
            qualifierArray.addObject(customFieldsQualifier);
        }

        EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

        NSMutableArray orderings = new NSMutableArray();
        // Results sort by last name, then first name, both ignoring case.
        EOSortOrdering s1 = new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending);
        orderings.addObject(s1);
        EOSortOrdering s2 = new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending);
        orderings.addObject(s2);

        EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQualifier, orderings);

        Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
        if (fetchLimit != null) {
            fetchSpec.setFetchLimit(fetchLimit.intValue());
        }

        NSArray fetchResults = ec().objectsWithFetchSpecification(fetchSpec);
        // The limit counts as reached when the row count equals it. For example, with a limit of
        // 100 and 100 rows returned, the flag is set even if exactly 100 clients matched.
        if (fetchLimit != null && fetchResults != null && fetchLimit.intValue() == fetchResults.count()) {
          fetchLimitReached = true;
        }

        // Custom-field filtering happens in memory after the fetch, so fewer rows than the limit
        // may be shown while fetchLimitReached is still true.
        fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(fetchResults, fetchQualifier);
        clientDG.setObjectArray(fetchResults);
        clientDG.setNumberOfObjectsPerBatch(25);

		// A single match is assigned at once, which also closes the result list.
		if (clientDG.allObjects().count() == 1) {
			aClient = (Client)clientDG.allObjects().objectAtIndex(0);
			assignClient();
		}
		return null;
	}

	/**
	 * This method assigns the client that was selected to the ticket.
	 */
	public WOComponent assignClient() {
		// aClient must be non-null, because the location check below dereferences the reporter.
		aJobTicket().setClientReporter(aClient);
		setClientTicketValues();
		setClientResults(false);
		setClientEdit(false);
        setShowMessage(false);
		newClientEditor = false;
        locationVisible = aJobTicket().clientReporter().location() != null;
        addressVisible = aJobTicket().clientReporter().address() != null;
		return null;
	}

    /**
     * This method copies the settings from the assigned client
     * to the ticket, unless the asset has defined these settings itself.
     */
    public void setClientTicketValues() {
        // Location, room and department are copied from the client only when the ticket has no
        // asset or the asset lacks that value, so an asset's own settings win.
        if (aJobTicket().clientReporter() != null) {
            if (aJobTicket().clientReporter().location() != null) {
                // check to see if location needs to change.
                if (aJobTicket().asset() == null || (aJobTicket().asset() != null && aJobTicket().asset().location() == null)) {
                    // if the client location exists and the asset is not set or the asset does not have a location,
                    // then set the ticket location & billing rate to the client's.
                    aJobTicket().setLocation(aJobTicket().clientReporter().location());
                    // The initial tech note takes the location's billing rate only when the note
                    // exists and the rate is set. The ticket's priority type then follows the
                    // location.
                    if (initialTechNote() != null && aJobTicket().location().billingRate() != null) {
                        initialTechNote().setBillingRate(aJobTicket().location().billingRate());
                    }
                    aJobTicket().setPrioritytype(aJobTicket().location().priorityType());
                }
            }
            if (aJobTicket().clientReporter().room() != null) {
                // check to see if room needs to change.
                if (((Session)session()).aPreference.roomType().intValue() == 2) {
                    if (aJobTicket().asset() == null || (aJobTicket().asset() != null && aJobTicket().asset().room() == null)) {
                        aJobTicket().setRoom(aJobTicket().clientReporter().room().roomName());
                    }
                } else if (((Session)session()).aPreference.roomType().intValue() == 1) {
                    if (aJobTicket().asset() == null || (aJobTicket().asset() != null && aJobTicket().asset().room() == null)) {
                        selectedRoom = aJobTicket().clientReporter().room();
                        aJobTicket().setRoom(aJobTicket().clientReporter().room().roomName());
                    }
                }
            }
            if (aJobTicket().clientReporter().department() != null) {
                // check to see if department needs to change.
                if (aJobTicket().asset() == null || (aJobTicket().asset() != null && aJobTicket().asset().department() == null)) {
                    aJobTicket().setDepartment(aJobTicket().clientReporter().department());
                }
            }
        }
        // detailFirstView is set even when there is no reporter, so the detail part refreshes
        // after every call.
        setValueForBinding(Boolean.TRUE, _DETAIL_FIRST_VIEW_KEY);
    }
	
	

	public boolean setupDefault() {
		return setupDefault;
	}

	public void setSetupDefault(boolean newSetupDefault) {
		setupDefault = newSetupDefault;
		// setupDefault is mirrored into clientEdit.
		if (setupDefault) {
			setClientEdit(true);
		} else {
			setClientEdit(false);
		}
	}
    
    public PrintView printView() {
        PrintView nextPage = (PrintView)pageWithName("PrintView");
        nextPage.setAJobTicket(aJobTicket());

        return nextPage;
    }

    public WOComponent makeItHot() {
        // Any non-null isHot counts as already hot. Otherwise it is set to 1 and ec() is saved,
        // and a failed save propagates to the caller.
        if (aJobTicket().isHot() != null) {
           displayMessage("This is already a hot ticket!", 3, false);
           return null;
        }
        aJobTicket().setIsHot(new Integer(1));
		ec().saveChanges();
		return null;
    }

    public WOComponent filter() {
        // The room list follows the new client's location and is empty when none is chosen.
        roomArray = (aNewClient.location() != null ? aNewClient.location().sortedRooms() : new NSArray());
        return null;
    }

	public WOComponent insertClient() {
		// The password is set from MD5.encrypt of the email only when an email is present.
		if (aNewClient.email() != null) {
			aNewClient.setPassword(MD5.encrypt(aNewClient.email()));
		}
        ClientPermission clientPermission = aNewClient.subscriber().preference().clientPermission();
        try {
            clientPermission.validateRequiredFields(((Session)session()).currentTech(), aNewClient, ((Session)session()).translationDict());
        } catch (Permission.RequiredAttributeNotProvidedException e) {
           displayMessage(e.getMessage(), 3, false);
           return null;
        }
        // This component itself receives the validation messages.
        if (ClientValidator.isErrorWhileHandlingUserValidation(aNewClient, this, ((Session)session()).translationDict())) {
        	return null;
        }
        
		// Nothing is saved here: the new client stays inserted in ec() and is only attached to the
		// ticket. Its location and room replace the ticket's without the asset check used in
		// setClientTicketValues.
		aJobTicket().setClientReporter(aNewClient);
		if (aNewClient.location() != null) {
			aJobTicket().setLocation(aNewClient.location());
			if (aJobTicket().location().billingRate() != null) {
				initialTechNote().setBillingRate(aJobTicket().location().billingRate());
			}
		}
        if (aNewClient.room() != null) {
            if (((Session)session()).aPreference.roomType().intValue() == 2) {
                aJobTicket().setRoom(aNewClient.room().roomName());
            } else if (((Session)session()).aPreference.roomType().intValue() == 1) {
                selectedRoom = aNewClient.room();
                aJobTicket().setRoom(aNewClient.room().roomName());
            }
		}
		setClientResults(false);
		setClientEdit(false);
		newClientEditor = false;
        showMessage = false;
		return null;
	}

	public WOComponent cancelNewClient() {
		// Drops the pending client from ec() and closes the editor.
		ec().deleteObject(aNewClient);
		newClientEditor = false;
		return null;
	}

    public WOComponent showNewClient() {
		aNewClient = new Client();
        ec().insertObject(aNewClient);
		aNewClient.setSubscriber(((Session)session()).subscriber());
		// New clients start with deleted and locked set to 0, the location section open and the
		// address section closed.
		aNewClient.setDeleted(new Integer(0));
		aNewClient.setLocked(new Integer(0));
		locationVisible = true;
		addressVisible = false;
		newClientEditor = true;
		return null;
    }
    
    public WOComponent toggleLocation() {
        locationVisible = !locationVisible;
        return null;
    }
    
    public WOComponent toggleAddress() {
        addressVisible = !addressVisible;
        return null;
    }

    public WOComponent makeItCool() {
        aJobTicket().setIsHot(null);
        // childTickets is copied into a new array first, because the loop removes each child from
        // that same relationship while enumerating it.
        for (Enumeration enumerator = new NSArray(aJobTicket().childTickets()).objectEnumerator(); enumerator.hasMoreElements();) {
            JobTicket aChildTicket = (JobTicket)enumerator.nextElement();
            aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
            // Each child loses its parent link, and a single saveChanges below commits the
            // detachment together with the cleared hot flag.
            aChildTicket.setParent(null);
        }
        ec().saveChanges();
        return null;
    }

    public WOComponent save() {
    	return parentSave();
    }

    public WOComponent saveAndNew() {
        save();
        // Only a save that left no error clears the selection and returns the parent's refresh
        // action, so the ticket detail opens empty for a new ticket.
        if (!dialogMessageObject().isShowingErrorMessage()) {
            detailItemDG().setSelectedObject(null);
            dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
            return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
        }
        return null;
    }

}
