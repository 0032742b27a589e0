/*
 * Carries out edits to one client record in an editing context on behalf of the current tech:
 * required-field checks, validation, saving, soft deletion and password reset. Failures meant for
 * the user are thrown as ClientModificationException subclasses whose message is the dialog text.
 * In demo mode, a client whose locked value is 1 can be neither edited nor deleted. saveChanges
 * only persists what the context holds, so the required-value and validation checks are separate
 * calls made before it.
 */
package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessages;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class ClientModificationHandler
{
	protected static Logger _logger = LoggerUtils.getLogger(ClientModificationHandler.class);

	private EOEditingContext _ec;

	private Client _client;

	private Tech _currentTech;

	private boolean _demoMode;

	public ClientModificationHandler(EOEditingContext ec, Client client, Tech currentTech, boolean demoMode)
	{
		_ec = ec;
		_client = client;
		_currentTech = currentTech;
		_demoMode = demoMode;
	}

	/**
	 * Base of the exceptions below; its message is text to show the user, not a technical
	 * description.
	 */
	public static class ClientModificationException extends Exception
	{
		public ClientModificationException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	public static class RequiredValueException extends ClientModificationException
	{
		public RequiredValueException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	public void checkForRequiredValues(NSDictionary translationDict) throws RequiredValueException
	{
		// For a locked demo client, the pending edits are discarded with revert before the
		// refusal, so they cannot ride along on a later save of the same context.
		if ( _demoMode && new Integer(1).equals(_client.locked()) )
		{
			_ec.revert();
			throw new RequiredValueException( 
					"Sorry, you cannot edit a Demo account.  Feel free to create a new Client if you like." );
		}

		// Which fields are required comes from the permissions on the client's subscriber's
		// preference; the validator's exception is rewrapped so callers catch a single type.
		ClientPermission clientPermission = _client.subscriber().preference().clientPermission();

		//Now check for required values

		try
		{
			clientPermission.validateRequiredFields(_currentTech, _client, translationDict);
		}
		catch (Permission.RequiredAttributeNotProvidedException e)
		{
			throw new RequiredValueException(e.getMessage());
		}
	}

	/**
	 * Delegates to ClientValidator, passing the client, dialog object and translation table
	 * straight through and returning its result.
	 */
	public boolean isErrorWhileValidatingClient(DialogMessage dialogMessageObject,
			NSDictionary translationDict)
	{
		return ClientValidator.isErrorWhileHandlingUserValidation(_client,
				dialogMessageObject, translationDict);
	}

	public static class ErrorWhileSavingChangesException extends ClientModificationException
	{
		public ErrorWhileSavingChangesException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	public void saveChanges() throws ErrorWhileSavingChangesException
	{
		try
		{
			MDSDatabaseUtils.saveChangesToDatabase(_ec);
		}
		catch (Exception ex)
		{
			// Any exception from the save is logged and rewrapped, with its text appended to the
			// user-facing message.
			_logger.error("Problem saving client: " + ex, ex );
			throw new ErrorWhileSavingChangesException("There was a problem saving the record " + ex);
		}
	}

	public static class ErrorWhileDeletingClientException extends ClientModificationException
	{
		public ErrorWhileDeletingClientException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	public void deleteClient() throws ErrorWhileDeletingClientException
	{
		// Unlike the edit check in checkForRequiredValues, this refusal leaves the context
		// unreverted.
		if ( _demoMode && new Integer(1).equals(_client.locked()) )
		{
			throw new ErrorWhileDeletingClientException(
				"Sorry, you cannot delete a Demo account." );
		}

		// The current tech must have permission to delete clients
		if ( !new Integer(1).equals( _currentTech.allowTechClientDelete() ) )
		{
			throw new ErrorWhileDeletingClientException(
				"Sorry, you do not have permission to delete clients." );
		}

		// Deletion is soft: the deleted flag is set to 1 and saved, and the record itself remains.
		_client.setDeleted(new Integer(1));
		MDSDatabaseUtils.saveChangesToDatabase(_ec);
	}

	public void resetPasswordTo(String newPassword, Preference aPreference,
			DialogMessage dialogMessageObject)
	{
		// The password is set before the sender address is checked, so on the error branch the
		// change stays unsaved in the context until some later save.
		_client.setPassword(newPassword);

		String fromAddress = aPreference.email();
		if ( fromAddress == null )
		{
			fromAddress = "";
			_logger.error( "Attempt to e-mail password to " + _client.email() +
					" without first setting the Help Desk email address.");
			dialogMessageObject.
				appendErrorMessage( "New login information could not be mailed to " +
					_client.email() + " because the Web Help Desk email address has not been specified. " +
					"(See Preferences > E-Mail.)" );
		}
		else
		{
			// Only when a sender address exists is the password saved, shown to the tech and
			// mailed. A mail failure is reported as a warning (type 2) after the save has already
			// happened.
			MDSDatabaseUtils.saveChangesToDatabase(_ec);
	
			dialogMessageObject.
				appendInfoMessage( "The client's password has been reset to \"" + _client.password() + "\"." + "<br>");
			try
			{
				EmailMessages.sendPasswordResetMessage(aPreference, _client, 
						_client.translationDictionaryFromLastLogin());
				dialogMessageObject.appendMessage( 
					"New login information has been sent to " + _client.email() + ".",
					1, false );
			}
			catch (Exception e)
			{
				_logger.error( e, e );
				dialogMessageObject.appendMessage( "An error occurred while attempting to e-mail " +
					"new password to " + _client.email() +
					": " + e.toString(), 2, false );
			}
		}
	}
}
