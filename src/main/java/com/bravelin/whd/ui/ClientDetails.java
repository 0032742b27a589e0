package com.bravelin.whd.ui;

import com.bravelin.util.ClientModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;

import java.util.Locale;

import org.apache.log4j.Logger;

public class ClientDetails extends DetailComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(ClientDetails.class);
	public boolean demoMode = ((Session)session()).demoMode();
    public Locale selectedLocale;
    
	public Integer passwordResetSelection;
	
	public boolean ticketsFirstView;
	public boolean assetsFirstView;
	public boolean clientFirstView;
	public boolean hideWindow;
	public boolean showClientPanel;
	public boolean showAssetPanel;
	public boolean showTicketPanel;
	public boolean ticketPanelFirstView;
	public boolean assetPanelFirstView;
	
	private static final String _FIRST_VIEW_KEY = "firstView";
	private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
	private static final String _PARENT_OBJECT_KEY = "parentObject";
	
	/* * * * * * * * * * * * * *
	 * 
	 * Editing context methods
	 * 
	 * * * * * * * * * * * * * */
	private EOEditingContext _ec = null;

	/**
	 * Provides this component's own, local EC, registered with the session's EC lock manager.
	 */
	public EOEditingContext ec()
	{
		// Created lazily, once per component instance, and registered with the session's lock
		// manager so it is locked along with the session's other editing contexts.
		if (_ec == null) {
			_ec = new MDSConflictResolvingEditingContext("clientDetailEc");
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
		}
		return _ec;
	}

	public ClientDetails(WOContext context)
	{
		super(context);
		bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
	}

	public boolean synchronizesVariablesWithBindings() { return false; }

	/**
	 * editMode is recomputed on every render: the tech's edit permission first, then the
	 * new-client state or the 'editMode' binding, then the permission again.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// hide the list for the current context.
		((Session)session()).setIsListVisibleForContextId(false, aContext.contextID());
		// if the tech is forbidden to edit client info, then set editMode to false.

		if (!new Integer(1).equals(currentTech().allowTechClientEdit())) {
			editMode = false;
		}

		// firstView is set to TRUE by nextItem, previousItem or the popup link, and
		// refreshClientInfo clears it, so panels reset once per arrival.
		if (Boolean.TRUE.equals(firstView())) {
			refreshClientInfo();
		}

		// aClient() may create and select a new client here when nothing is selected; a new client
		// always opens in edit mode unless the permission check below overrides it.
		if (aClient().isNew()) {
			editMode = true;
		} else  {
			Boolean editModeBinding = (Boolean)valueForBinding("editMode"); 
			if (editModeBinding == null) {
				editModeBinding = Boolean.FALSE;
			}
			editMode = editModeBinding;
		}

		// The binding read above can turn editMode back on, so the permission check is repeated
		// last; without it a tech lacking client-edit rights would get edit mode.
		if(!new Integer(1).equals(currentTech().allowTechClientEdit()))
			editMode = false;

		super.appendToResponse(aResponse,aContext);
	}

	/**
	 * With synchronizesVariablesWithBindings false, nothing is pushed to the parent automatically,
	 * so editMode is written back after each action when the binding is settable.
	 */
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		WOActionResults results = super.invokeAction(aRequest, aContext);
		// Set editMode binding value, if it's bound.
		if (canSetValueForBinding("editMode")) {
			setValueForBinding(new Boolean(editMode), "editMode");
		}
		return results;
	}


	/* * * * * * * * * * * * * *
	 * 
	 * Component bindings or corollaries
	 * 
	 * * * * * * * * * * * * * */
	public Boolean firstView() {
		return (Boolean)valueForBinding(_FIRST_VIEW_KEY);
	}
	
	public EOEnterpriseObject parentObject() {
		return (EOEnterpriseObject)valueForBinding(_PARENT_OBJECT_KEY);
	}

	/* * * * * * * * * * * * * *
	 * 
	 * aClient Methods
	 * 
	 * * * * * * * * * * * * * */
	
	/* The local instance of the detailItemDG's selected object is cached; 
	 * EOUtilities.localInstanceOfObject is only called when the selected object changes.
	 * With no selection, a new client is created and selected.
	 */
	private Client _aClientLocalInstance = null;
	private Object _prevSelectedObject = null;
	public Client aClient() {
		// Reading the client has side effects: with no selection it inserts a new Client, selects
		// it, forces edit mode and switches to the "Client Info" tab.
		Object selectedObject = detailItemDG().selectedObject();
		if (selectedObject == null) {
			_aClientLocalInstance = _createNewClient();
			_prevSelectedObject = _aClientLocalInstance;
			editMode = true;
			selectedTabName = "Client Info";
		} else {
			// Identity comparison: a new local instance is made only when the display group's
			// selection changes. After a new client is created, selection and _prevSelectedObject
			// are the same object, so no second client is made.
			if (selectedObject != _prevSelectedObject) {
				// The selected object is brought into this component's own EC so edits and saves
				// go through ec().
				_aClientLocalInstance = (Client)EOUtilities.localInstanceOfObject(ec(), (Client)selectedObject);
				_prevSelectedObject = selectedObject;
			}
		}
		return _aClientLocalInstance;
	}
	
	private Client _createNewClient() {
			Subscriber localSubscriber = (Subscriber)EOUtilities.localInstanceOfObject(ec(), ((Session)session()).subscriber());
			Client newClient = new Client();
			ec().insertObject(newClient);
			newClient.setSubscriber(localSubscriber);
		detailItemDG().setSelectedObject(newClient);
		return newClient;
	}
	
	


	/* * * * * * * * * * * * * *
	 * ClientModificationHandler methods
	 * * * * * * * * * * * * * */
	private ClientModificationHandler _clientModificationHandler = null;
	private Client _prevClient = null;
	public ClientModificationHandler clientModificationHandler() {
		Client currentClient = aClient();
		// The handler holds the client, EC, tech and demoMode, so it is rebuilt whenever aClient()
		// returns a different object.
		if (currentClient != _prevClient) {
			_clientModificationHandler = new ClientModificationHandler(ec(), currentClient, currentTech(), demoMode);
			_prevClient = currentClient;
		}
		return _clientModificationHandler;
	}

	/* * * * * * * * * * * * * *
	 * End of ClientModificationHandler methods
	 * * * * * * * * * * * * * */
	public void refreshClientInfo()
	{
		hideWindow = false;
		clientFirstView = true;
		ticketsFirstView = true;
		assetsFirstView = true;
		showClientPanel = true;
		// Clearing the binding makes this reset happen once; nextItem and previousItem set it back
		// to TRUE.
		setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
	}

	/**
	 * Inserts a new client.<br>
	 * If we are taking over search results handling, "pop" this client back into our parent's binding.
	 * @return WOComponent to redirect to, or null to return to the current component.
	 */
	public WOComponent insertClient()
	{	
		dialogMessageObject().clearMessage();

		Preference aPreference = ((Session)session()).aPreference();
		_logger.debug("ec() = " + ec());
		_logger.debug("session.subscriber = " + ((Session)session()).subscriber());
		// The subscriber must be the instance in ec(), the same EC as the client, before the
		// relationship is set.
		aClient().setSubscriber((Subscriber)EOUtilities.localInstanceOfObject(ec(), ((Session)session()).subscriber()));
		_logger.debug("passwordResetSelection = " + passwordResetSelection);

		// Any selection other than 2 replaces the password with a generated one; with 2 the
		// password entered for the client is kept and must not be empty.
		if (!passwordResetSelection.equals(new Integer(2))){
			_logger.debug("generating password");
			//set password
			String newPassword = HelpdeskPasswordGenerator.passwordForUserAndPreference(aClient(), aPreference);
			aClient().setPassword(newPassword);
		}
		else if (MDSUtils.isEmptyOrNullString(aClient().password())) {
			dialogMessageObject().displayErrorMessage("You must provide a password.");
			return null;
		}

		// make sure we've got the fields required by the Preference's ClientPermission object.
		ClientPermission clientPermission = aClient().subscriber().preference().clientPermission();
		try {
			clientPermission.validateRequiredFields(((Session)session()).currentTech(), aClient(), ((Session)session()).translationDict());
		} 
		catch (Permission.RequiredAttributeNotProvidedException e) {
			dialogMessageObject().appendMessage(e.getMessage(), 3, false);
			return null;
		}

		// Validate the client
		if (ClientValidator.isErrorWhileHandlingUserValidation(aClient(), dialogMessageObject(), ((Session)session()).translationDict())) {
			return null;
		}

		try {
			ec().saveChanges();
		} catch (Exception ex) {
			// revert() drops all unsaved changes in ec(), the inserted client included.
			ec().revert();
			// Put the still-selected client back into ec() so a corrected resubmit saves it.
			ec().insertObject(aClient());
			_logger.error("Problem inserting new client " + ex);
			dialogMessageObject().appendMessage("There was a problem adding the client " + ex, 3, false);
			return null;
		}

		// The login name is read through the key named by the preference, so it may be an
		// attribute other than the e-mail address.
		String msgUserName = (String)aClient().valueForKey(aPreference.loginAttributeString());
		dialogMessageObject().appendMessage("The client was added successfully and can log in with " + 
				aPreference.friendlyLoginAttributeString().toLowerCase() + " \"" + _escapeHTML(msgUserName) + "\" and password \"" + 
				_escapeHTML(aClient().password()) + "\".<br><br>", 1, false);
		String fromAddress = aPreference.email();
		// The client is already saved here; this only reports that login details cannot be mailed,
		// and the display-group insert and parent hand-off below still take place.
		if (fromAddress == null) {
			fromAddress="";
			_logger.error("Attempt to e-mail password to " + aClient().email() + " without first setting the Help Desk email address.");
			dialogMessageObject().appendMessage(
					"However, login information could not be mailed to " + _escapeHTML(aClient().email()) + " because the Help Desk email address has not been specified. (See Preferences > E-Mail.)", 3, false);
		}
		// Mail is sent only when emailOnAccountCreation equals 1; a sending failure is reported
		// but does not undo the save.
		if (new Integer(1).equals(aPreference.emailOnAccountCreation())) {
			try {
				EmailMessages.sendNewClientMessageIfEnabled(aPreference, aClient(), aClient().translationDictionaryFromLastLogin());
				dialogMessageObject().appendMessage("An e-mail has been sent to " + _escapeHTML(aClient().email()) + ".", 1, false);
			}
			catch (Exception e) {
				dialogMessageObject().appendMessage("However, an error occurred while attempting to e-mail login information to " + _escapeHTML(aClient().email()) + ": " + _escapeHTML(e.toString()), 1, false);
			}
		}

		// Index 0 puts the new client first in the list.
		detailItemDG().insertObjectAtIndex(aClient(), 0);
		if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
			// The parent object lives in another EC, so it receives the client's instance from
			// that EC.
			parentObject().takeValueForKey((Client)EOUtilities.localInstanceOfObject(parentObject().editingContext(), aClient()), "clientReporter");
			parentObject().takeValueForKey(Boolean.TRUE, "assigningNewEntity");
			hideWindow = true;
		}

		return null;
	}


	/**
	 * Method to save changes.
	 * If we are taking over search results handling, "pop" this client back into our parent's binding.
	 * @return WOComponent page to redirect to after saving.
	 */
	public WOComponent saveChanges() {
		dialogMessageObject().clearMessage();
		// (1) Check for the required values and report any errors found.
		try {
			clientModificationHandler().checkForRequiredValues(((Session)session()).translationDict());
		} 
		catch (ClientModificationHandler.RequiredValueException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
		// (2) Run the client validation and report any errors found.
		if (clientModificationHandler().isErrorWhileValidatingClient(dialogMessageObject(), ((Session)session()).translationDict())) {
			return null;
		}
		// (3) Store any changes that have been made.
		try {
			clientModificationHandler().saveChanges();
		}
		catch (ClientModificationHandler.ErrorWhileSavingChangesException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
		// (4) If search results are handled externally, we need to set the
		//    saved client into our parent's binding
		if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
			parentObject().takeValueForKey((Client)EOUtilities.localInstanceOfObject(parentObject().editingContext(), aClient()), "clientReporter");
			parentObject().takeValueForKey(Boolean.TRUE, "assigningNewEntity");
			//...and indicate that the enclosing window should be dismissed.
			hideWindow = true;
		} 
		else {
			dialogMessageObject().appendMessage("The record was updated successfully.", 1 , false);
		}
		return null;
	}

	/**
	 * Leaves edit mode and shows the password-reset message.
	 * @return null
	 */
	public WOComponent passwordReset()
	{
		setEditMode(false);
		dialogMessageObject().displayInfoMessage("The Password has been set to the Client E-mail address");
		return null;
	}

	public WOComponent showAsset(){
		showAssetPanel = true;
		showTicketPanel = false;
		showClientPanel = false;
		assetPanelFirstView = true;
		return null;
	}

	public WOComponent showTicket(){
		showTicketPanel = true;
		showAssetPanel = false;
		showClientPanel = false;
		ticketPanelFirstView = true;
		return null;
	}

	public WOComponent redisplayClient()
	{
		showClientPanel = true;
		showAssetPanel = false;
		showTicketPanel = false;
		return null;
	}

	/**
	 * Deletes the client and removes it from the display group.
	 * @return null
	 */
	public WOComponent deleteClient() {
		try {
			clientModificationHandler().deleteClient();
		}
		catch (ClientModificationHandler.ErrorWhileDeletingClientException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
		// The display group is changed only after the handler's delete succeeds.
		detailItemDG().deleteSelection();
		cancel();
		return null;
	}
	
	public Boolean searchResultsHandledExternally() {
		return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}

	/**
	 * A null value passes through as null and appears as "null" when concatenated.
	 */
	private static String _escapeHTML(String value) {
		return value == null ? null : WOMessage.stringByEscapingHTMLString(value);
	}
	
	/* * * * * * * * * * * * * *
	 * End of aClient methods
	 * * * * * * * * * * * * * */

	@Override
	public WOComponent nextItem()
	{
		// Setting firstView makes the next render call refreshClientInfo for the newly selected
		// client.
		setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		detailItemDG().selectNext();
		return null;
	}

	@Override
	public WOComponent previousItem()
	{
		setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		detailItemDG().selectPrevious();
		return null;
	}
	
}
