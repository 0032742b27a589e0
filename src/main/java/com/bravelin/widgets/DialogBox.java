/*
 * Holds the state of a message dialog: its text, a message type that picks an icon, whether to
 * show a button, and the name of a parent action. Setting the type to 1, 2 or 3 sets the icon to
 * an info, warning or stop image. The OK action forwards to the named action of the enclosing
 * component.
 */
package com.bravelin.widgets;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DialogBox extends WOComponent {
	
	protected String icon;
	protected String message;
	protected int messageType;
	protected String parentAction;
	protected boolean showButton;
	
	public DialogBox(WOContext context) {
		super(context);
	}


	public String icon() {
		return icon;
	}

	public void setIcon(String anIcon) {
		icon = anIcon;
	}

	public String message() {
		return message;
	}

	public void setMessage(String aMessage) {
		message = aMessage;
	}

	public int messageType() {
		return messageType;
	}

	public void setMessageType(int aMessageType) { 
		messageType = aMessageType;
		// 1 = information, 2 = warning, 3 = stop
		switch (messageType) {	
			case 1:
				setIcon("info_icon_small.gif");
				break;
			case 2:
				setIcon("warning_icon_small.gif");
				break;	
			case 3:
				setIcon("stop_icon_small.gif");
				break;
			// Any other type, including 0 before a type is set, keeps whatever icon was set
			// through setIcon.
			default:
				// NOP
		}
	}
	
	public WOComponent okAction() {
		// Runs the action bound under parentAction in the parent component; returning null keeps
		// the current page.
		performParentAction(parentAction);
		return null;
	}


	/**
	 * @return Returns the parentAction.
	 */
	public String parentAction() {
		return parentAction;
	}
	/**
	 * @param parentAction The parentAction to set.
	 */
	public void setParentAction(String parentAction) {
		this.parentAction = parentAction;
	}
	
	public boolean showButton() {
		return showButton;
	}

	public void setShowButton(boolean showButton) {
		this.showButton = showButton;
	}
	
}// DialogBox
