package com.bravelin.whd.ui;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.EmailLogo;
import com.bravelin.whd.EmailTemplatePref;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

/** Lets the administrator edit the outgoing e-mail settings, the e-mail
 *  message layout and the e-mail logo.
 */
public class EmailPref extends DetailComponent {

  /**
   * Bound to the page's default action; setDefaultAction treats true as a one-shot request to
   * leave edit mode.
   */
  public boolean defaultAction;

  public NSArray smtpAuthenticationLabels;
  public NSArray smtpAuthenticationValues;

  // used for uploading the e-mail logo
  public NSData aFileContents;
  public String aFilePath;

  public EmailPref(WOContext aContext) {
    super(aContext);
    // Labels and values are parallel arrays: label i names value i, so both must keep the same
    // length and order.
    smtpAuthenticationLabels = new NSArray(new String[] { "Anonymous", "Simple" });
    smtpAuthenticationValues = new NSArray(new Integer[] { Preference.SMTP_ANONYMOUS,
        Preference.SMTP_SIMPLE });
  }

  /** Resets the message layout prefs to their defaults if any display order is
   *  missing or duplicated, then clears the cached values.
   */
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // The four parts of a message each need a display order that is non-null and distinct from the
    // others. For example, orders 1, 2, 2, 3 or a missing order reset the whole set to defaults.
    // Client and tech prefs are checked separately.
    EmailTemplatePref clientPref = clientEmailTemplatePrefs();
    Number clientInfoOrder = clientPref.clientInfoDisplayOrder();
    Number ticketInfoOrder = clientPref.ticketInfoDisplayOrder();
    Number noteOrder = clientPref.notesDisplayOrder();
    Number recipientsOrder = clientPref.recipientsDisplayOrder();
    if ((clientInfoOrder == null) || (ticketInfoOrder == null) || (noteOrder == null)
        || (recipientsOrder == null) || clientInfoOrder.equals(ticketInfoOrder)
        || clientInfoOrder.equals(noteOrder) || clientInfoOrder.equals(recipientsOrder)
        || ticketInfoOrder.equals(noteOrder) || ticketInfoOrder.equals(recipientsOrder)
        || noteOrder.equals(recipientsOrder)) {
      _logger.warn("EmailPref: E-mail message layout prefs for clients got corrupted somehow. Resetting to default values...");
      clientPref.setToDefaultValues();
    }
    EmailTemplatePref techPref = techEmailTemplatePrefs();
    clientInfoOrder = techPref.clientInfoDisplayOrder();
    ticketInfoOrder = techPref.ticketInfoDisplayOrder();
    noteOrder = techPref.notesDisplayOrder();
    recipientsOrder = techPref.recipientsDisplayOrder();
    if ((clientInfoOrder == null) || (ticketInfoOrder == null) || (noteOrder == null)
        || (recipientsOrder == null) || clientInfoOrder.equals(ticketInfoOrder)
        || clientInfoOrder.equals(noteOrder) || clientInfoOrder.equals(recipientsOrder)
        || ticketInfoOrder.equals(noteOrder) || ticketInfoOrder.equals(recipientsOrder)
        || noteOrder.equals(recipientsOrder)) {
      _logger.warn("EmailPref: E-mail message layout prefs for techs got corrupted somehow. Resetting to default values...");
      techPref.setToDefaultValues();
    }
    // The number of available positions depends on showRecipientsSection, which may have changed
    // during this request. Clearing the lists makes the next read rebuild them with 3 or 4
    // entries.
    _clientEmailMessagePartOrderingList = null;
    _techEmailMessagePartOrderingList = null;

    // in case the binding changed, manually clear the cached _aPreference, since
    // synchronizesVariablesWithBindings returns false
    _aPreference = null;

    // This runs after the resets and cache clears so the page renders the corrected orders.
    super.appendToResponse(aResponse, aContext);
  }

  /** If you want valueForBinding() to be called on every page refresh (that is,
   *  cached values are NOT returned), this value must be return false.
   *
   *  @return You should probably return false.
   */
  public boolean synchronizesVariablesWithBindings() {
    // Returning false means bindings are never pushed or pulled automatically. Values are read
    // through valueForBinding, which is why aPreference() caches by hand.
    return false;
  }

  private Preference _aPreference = null;

  /** Method to return the Preference object bound to the aPreference
   *  binding. Implements caching of binding for better performance.
   */
  @Override
  public Preference aPreference() {
    // The cache lasts until appendToResponse nulls it. The two template pref caches below are
    // never cleared there and keep their first lookup.
    if (_aPreference == null) {
      _aPreference = (Preference) valueForBinding(_A_PREFERENCE_KEY);
    }
    return _aPreference;
  }

  /** Resets the recipients display order when the recipients section is not shown. */
  public WOComponent updateDisplay() {
    // Any value other than 1, including null, means the recipients section is hidden. A hidden
    // section goes back to the default order instead of keeping a position chosen while it was
    // shown.
    if (!new Integer(1).equals(clientEmailTemplatePrefs().showRecipientsSection())) {
      clientEmailTemplatePrefs().setRecipientsDisplayOrder(EmailTemplatePref.DEFAULT_RECIPIENTS_DISPLAY_ORDER);
    }
    if (!new Integer(1).equals(techEmailTemplatePrefs().showRecipientsSection())) {
      techEmailTemplatePrefs().setRecipientsDisplayOrder(EmailTemplatePref.DEFAULT_RECIPIENTS_DISPLAY_ORDER);
    }
    return null;
  }

  ///////////////////////////// ordering list bindings stuff ///////////////////////////

  private NSArray _clientEmailMessagePartOrderingList = null;

  /** Returns an NSArray of the display positions available for the parts of
   *  the client e-mail message.
   */
  public NSArray clientEmailMessagePartOrderingList() {
    // Positions 1 to 3 are offered without the recipients section and 1 to 4 with it. The list is
    // kept until appendToResponse clears it.
    if (_clientEmailMessagePartOrderingList == null) {
      if (new Integer(1).equals(clientEmailTemplatePrefs().showRecipientsSection())) {
        _clientEmailMessagePartOrderingList = new NSArray(new Integer[] { new Integer(1), new Integer(2),
            new Integer(3), new Integer(4) });
      } else {
        _clientEmailMessagePartOrderingList = new NSArray(new Integer[] { new Integer(1), new Integer(2),
            new Integer(3) });
      }
    }
    return _clientEmailMessagePartOrderingList;
  }

  private NSArray _techEmailMessagePartOrderingList = null;

  /** Returns an NSArray of the display positions available for the parts of
   *  the tech e-mail message.
   */
  public NSArray techEmailMessagePartOrderingList() {
    if (_techEmailMessagePartOrderingList == null) {
      if (new Integer(1).equals(techEmailTemplatePrefs().showRecipientsSection())) {
        _techEmailMessagePartOrderingList = new NSArray(new Integer[] { new Integer(1), new Integer(2),
            new Integer(3), new Integer(4) });
      } else {
        _techEmailMessagePartOrderingList = new NSArray(new Integer[] { new Integer(1), new Integer(2),
            new Integer(3) });
      }
    }
    return _techEmailMessagePartOrderingList;
  }

  ///////////////////////////// clientEmailTemplatePrefs() stuff ///////////////////////////

  private EmailTemplatePref _clientEmailTemplatePrefs = null;

  /* Returns the EmailTemplatePref object associated with the bound Preference. If it
   * doesn't exist, create it here and return it.
   */
  public EmailTemplatePref clientEmailTemplatePrefs() {
    // If the Preference has no template pref, a default one is built and flagged isNew. It is not
    // inserted into the editing context or linked here; saveChanges does both, so until then edits
    // live only on this component.
    if (_clientEmailTemplatePrefs == null) {
      _clientEmailTemplatePrefs = aPreference().clientEmailTemplatePref();
      if (_clientEmailTemplatePrefs == null) {
        _clientEmailTemplatePrefs = new EmailTemplatePref();
        _clientEmailTemplatePrefs.setToDefaultValues();
        _clientEmailTemplatePrefs.setIsNew(true);
      }
    }
    return _clientEmailTemplatePrefs;
  }

  ///////////////////////////// techEmailTemplatePrefs() stuff ///////////////////////////

  private EmailTemplatePref _techEmailTemplatePrefs = null;

  /* Returns the EmailTemplatePref object associated with the bound Preference. If it
   * doesn't exist, create it here and return it.
   */
  public EmailTemplatePref techEmailTemplatePrefs() {
    if (_techEmailTemplatePrefs == null) {
      _techEmailTemplatePrefs = aPreference().techEmailTemplatePref();
      if (_techEmailTemplatePrefs == null) {
        _techEmailTemplatePrefs = new EmailTemplatePref();
        _techEmailTemplatePrefs.setToDefaultValues();
        _techEmailTemplatePrefs.setIsNew(true);
      }
    }
    return _techEmailTemplatePrefs;
  }

  /**
   * The e-mail address check comes first. The demo guard then discards every unsaved edit through
   * revert. New template prefs are inserted before the single saveChanges so they are stored in
   * the same save.
   */
  public WOComponent saveChanges() {
    if (aPreference().email() == null) {
      dialogMessageObject().displayErrorMessage("You must supply an email address.");
      return null;
    }
    if (((Session) session()).demoMode()) {
      dialogMessageObject().displayErrorMessage("Preferences cannot be changed in the online demo.");
      ec().revert();
      return null;
    }

    // Insert, then link, then clear isNew, so a later save does not insert the same object again.
    if (clientEmailTemplatePrefs().isNew()) {
      ec().insertObject(clientEmailTemplatePrefs());
      aPreference().setClientEmailTemplatePref(clientEmailTemplatePrefs());
      clientEmailTemplatePrefs().setIsNew(false);
    }
    if (techEmailTemplatePrefs().isNew()) {
      ec().insertObject(techEmailTemplatePrefs());
      aPreference().setTechEmailTemplatePref(techEmailTemplatePrefs());
      techEmailTemplatePrefs().setIsNew(false);
    }
    ec().saveChanges();
    // SMTP validation runs after the save, so a failed connection still leaves the prefs stored.
    // It only produces a warning and keeps edit mode on. A null message means validation passed.
    String msg = EmailUtils.messageForSmtpValidationFailure(aPreference());
    // When hosted, any validation message is ignored and the save is reported as successful.
    if ((msg == null) || AppProperties.isHosted()) {
      dialogMessageObject().displayInfoMessage("Preferences were updated successfully.");
      setEditMode(false);
    } else {
      if (!AppProperties.isHosted()) {
        dialogMessageObject().displayWarningMessage(
            "Preferences were updated successfully. However, the following error occurred "
                + "while attempting a connection with the SMTP server: <br><br>"
                + "<font color=\"red\">" + msg + "</font>");
      }
    }
    ((Session) session()).setAPreference(aPreference());
    return null;
  }

  @Override
  public boolean defaultAction() {
    return defaultAction;
  }

  /**
   * Setting true leaves edit mode and immediately resets the flag, so defaultAction() reads false
   * afterwards.
   */
  @Override
  public void setDefaultAction(boolean newDefaultAction) {
    defaultAction = newDefaultAction;
    if (defaultAction) {
      editMode = false;
      defaultAction = false;
    }
  }

  /**
   * A missing or zero-length upload does nothing. A missing logo record is created, linked and
   * saved first, then the image data is saved in a second save. Only that second save is caught
   * and reported.
   */
  public WOComponent uploadLogo() {

    if (((Session) session()).demoMode()) {
      dialogMessageObject().displayErrorMessage("Sorry, you cannot upload files in the online demo.");
      return null;
    }

    if (aFileContents == null || aFileContents.length() <= 0) {
      return null;
    }
    if (aPreference().emailLogo() == null) {
      EmailLogo aEmailLogo = new EmailLogo();
      ec().insertObject(aEmailLogo);
      aPreference().addObjectToBothSidesOfRelationshipWithKey(aEmailLogo, "emailLogo");
      ec().saveChanges();
    }

    aPreference().emailLogo().setImageData(aFileContents);
    try {
      ec().saveChanges();
    } catch (Exception ex) {
      dialogMessageObject().displayErrorMessage("Problem uploading logo: " + ex);
      return null;
    }
    return null;
  }

  // clear contents, so they will not linger
  public WOComponent clearFile() {
    // This drops the uploaded bytes so a later uploadLogo call cannot store them again.
    aFileContents = null;
    return null;
  }

  // counterpart of uploadLogo()

  public WOComponent deleteEmailLogo() {
    aPreference().removeObjectFromBothSidesOfRelationshipWithKey(aPreference().emailLogo(), "emailLogo");
    ec().saveChanges();
    return null;
  }

  /**
   * This must match the binding name used by the parent component.
   */
  private static final String _A_PREFERENCE_KEY = "aPreference";

}
