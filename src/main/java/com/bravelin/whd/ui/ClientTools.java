/*
 * Acts as the client-side frame: it switches between the HelpRequest, HelpHistory, FaqViewer and
 * UserProfile subpages by setting componentName, and shows the matching tab image as pressed. The
 * constructor picks the starting page from the preference's client module option, unless the
 * session already names a ticket to view. Each go method first reverts the session's default
 * editing context, discarding unsaved edits. As a MessageDisplayer it holds one message to show,
 * which awake clears on every request. The Preference and ClientPermission are cached and dropped
 * after each render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class ClientTools extends WOComponent implements MessageDisplayer {

	// ~ Constructors
	// ====================================================================================================

	public ClientTools(WOContext context) {
		super(context);
		// The client must be set before the switch, because option 1 asks whether this client may
		// create web tickets.
		this.setAClient(((Session) this.session()).currentClient());
		// When a ticket id is present, no subpage is chosen here, so componentName stays null.
		if (((Session) session()).viewTicketId == null) { // A ticket hasn't been specified for viewing
			// Option 1 opens help requests but falls back to history for clients without web
			// ticket rights; 2 opens history, 3 FAQs and 4 the profile, and any other value opens
			// help requests.
			switch (preference().clientModuleOption().intValue()) {
				case 1: // Help Request
					if (aClient().createWebTickets()) {
						goRequestHelp();
					} else {
						goHelpHistory();
					}
					break;
				case 2: // History
					goHelpHistory();
					break;
				case 3: // Faqs
					goFaqViewer();
					break;
				case 4: // Client Profile
					goUserProfile();
					break;

				default:
					goRequestHelp();
					break;
			}
		}
	}

	// ~ Properties
	// =========================================================================================================
	
	public Boolean trueBoolean = new Boolean(true);
	public Boolean falseBoolean = new Boolean(false);
	/**
	 * Set once during construction to the session's default editing context; the go methods revert
	 * this same context.
	 */
	public EOEditingContext ec = ((Session) session()).defaultEditingContext();
    public Client aClient;
    public String button1, button2, button3, button4;
    public boolean showMessage;
    public String message;
    public int messageType;
    public boolean showButton;
    public MDSUtils.BrowserInfo browserInfo;
    public Number newTicketId;
	
    @Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Refreshed from the current request on each render.
		browserInfo = MDSUtils.browserInfo(aContext.request());
		super.appendToResponse(aResponse, aContext);
		//Reset cached Preference helper
		_preference = null;
		//Reset cached ClientPermission
		_clientPermission = null;
	}
	
	public void clearMessage() {
		showMessage = false;
	}
	
	/**
	 * Stores the text, type and button flag for the page to show; the message lasts until awake
	 * clears it on the next request.
	 */
	public void displayMessage(String message, int messageType, boolean showButton) {
		showMessage = true;
		this.message = message;
		this.messageType = messageType;
		this.showButton = showButton;
	}
	
	/**
	 * Preference helper -- cached 
	 */
	private Preference _preference = null;
	
	/**
	 * @return preference helper
	 */
	public Preference preference() {
		if (_preference == null) {
			_preference = ((Session) session()).aPreference();
		}
		return _preference;
	}

	/**
	 * ClientPermission -- cached 
	 */
	private ClientPermission _clientPermission;
	
	/**
	 * @return ClientPermission
	 */
	public ClientPermission clientPermission() {
		if (_clientPermission == null) {
			_clientPermission = preference().clientPermission();
		}
		return _clientPermission;
	}


	public String componentName;
	public Boolean defaultAction;

	public String componentName() {
		return componentName;
	}

	public void setComponentName(String newComponentName) {
		componentName = newComponentName;
	}
	
	public void awake() {
		//clear any persisted messages
		showMessage = false;
	}
	
	public Boolean defaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(Boolean newDefaultAction) {
		defaultAction = newDefaultAction;
	}

	// ~ Actions
	// ===============================================================================================================

	public WOComponent goRequestHelp() {
		this.ec.revert();
		// If a required field is missing for this user and client, the profile page is shown
		// instead of the help request. The profile tab is then the one pressed, and the help
		// request is never selected.
		try {
			clientPermission().validateRequiredFields(((Session)session()).currentUser(), aClient, ((Session)session()).translationDict());
		}
		catch(Permission.RequiredAttributeNotProvidedException e) {
			goUserProfile();
			return null;
		}
		this.setComponentName("HelpRequest");
		this.selectedButton(1);
		this.setDefaultAction(trueBoolean);
		return null;
	}

	public Client aClient() {
		return aClient;
	}

	public void setAClient(Client newAClient) {
		aClient = newAClient;
	}

	public WOComponent finalizeTicket() {
		this.setComponentName("FinalizeTicket");
		// Button 5 falls through to the default case, so all four tabs show their up images.
		this.selectedButton(5);
		this.setDefaultAction(trueBoolean);
		return null;
	}

	public String button1() {
		return button1;
	}

	public void setButton1(String newButton1) {
		button1 = newButton1;
	}

	public String button2() {
		return button2;
	}

	public void setButton2(String newButton2) {
		button2 = newButton2;
	}

	public String button3() {
		return button3;
	}

	public void setButton3(String newButton3) {
		button3 = newButton3;
	}

	public String button4() {
		return button4;
	}

	public void setButton4(String newButton4) {
		button4 = newButton4;
	}

	public void selectedButton(int button) {

		// Every tab is set to its up image first, so at most one tab is shown pressed.
		resetButtons();

		switch (button) {
			case 1 :
				this.setButton1("/helpdesk/client/request_down.gif");
				break;
			case 2 :
				this.setButton2("/helpdesk/client/history_down.gif");
				break;
			case 3 :
				this.setButton3("/helpdesk/client/faqs_down.gif");
				break;
			case 4 :
				this.setButton4("/helpdesk/client/profile_down.gif");
				break;
			default :
				break;
		}
	}

	public void resetButtons() {
		this.setButton1("/helpdesk/client/request_up.gif");
		this.setButton2("/helpdesk/client/history_up.gif");
		this.setButton3("/helpdesk/client/faqs_up.gif");
		this.setButton4("/helpdesk/client/profile_up.gif");
	}

	public WOComponent goHelpHistory() {
		this.ec.revert();
		this.setComponentName("HelpHistory");
		this.selectedButton(2);
		this.setDefaultAction(trueBoolean);
		return null;
	}
    
    public WOComponent goUserProfile() {
    	this.ec.revert();
		this.setComponentName("UserProfile");
		this.selectedButton(4);
		this.setDefaultAction(trueBoolean);
		return null;
    }

    public WOComponent goFaqViewer() {
    	this.ec.revert();
		this.setComponentName("FaqViewer");
		this.selectedButton(3);
		this.setDefaultAction(trueBoolean);
		return null;
    }

    public WOComponent logout() {
		LogoutPage nextPage;
		// The logout page gets the session's preference assigned directly before it is returned.
		nextPage = (LogoutPage) pageWithName("LogoutPage");
		nextPage.preference = ((Session) session()).aPreference();
		return nextPage;
	}	
    
}
