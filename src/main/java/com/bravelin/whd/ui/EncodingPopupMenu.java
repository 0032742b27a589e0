package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/** Creates a popup menu of Java charset names for displaying or changing
 *  an encoding.
 */
public class EncodingPopupMenu extends WOComponent {

  // When encodingGroup is not bound, allows user to change the encoding to any of
  // the charsets returned by availableCharsets()
  public final static int ALL_ENCODINGS_GROUP = 0;
  /**
   * The switch matches on these values; any unknown group falls through to all charsets.
   */
  public final static int FILE_ENCODING_GROUP = 1;
  public final static int HTTP_ENCODING_GROUP = 2;

  public NSMutableArray labels;
  public NSMutableArray values;
  public String selectedEncodingValue;

  private static final String _ENCODING_GROUP_KEY = "encodingGroup";
  private static final String _SELECTION_KEY = "selection";
  private static final String _IS_EDIT_MODE_KEY = "editMode";

  // recommended shortlist of encodings for File import
  private static final String[] _fileEncodingLabels = { "ASCII", "MS Excel Unicode (UTF-16)" };
  /**
   * These values are parallel to their labels. The custom charset must stay at index 1 because
   * that index is removed when it is not available.
   */
  private static final String[] _fileEncodingValues = { "US-ASCII", "MDS-UTF-16LE-BOM" };

  // recommended shortlist of encodings for HTTP URL encoding
  private static final String[] _httpEncodingLabels = { "Western (ISO Latin 1)", "Unicode (UTF-8)" };
  private static final String[] _httpEncodingValues = { "ISO-8859-1", "UTF-8" };

  /**
   * The charset list is built once and shared. Synchronization makes concurrent first calls build
   * it only once.
   */
  private static NSArray _availableCharsets = null;
  public static synchronized NSArray availableCharsets() {
    if (_availableCharsets == null) {
      _availableCharsets = MDSUtils.availableCharsets();
    }
    return _availableCharsets;
  }

  ////////////////// Constructor
  public EncodingPopupMenu (WOContext aContext) {
    super(aContext);
  }

  // if you want valueForBinding() to be called on every page refresh (that is,
    // cached values are NOT returned), this value must be return false.
    public boolean synchronizesVariablesWithBindings() {
      return false;
    }

  ////////////// Accessors ///////////

  public boolean isEditMode() {
    // An unbound editMode means the popup is editable.
    Boolean isEditMode = (Boolean)valueForBinding(_IS_EDIT_MODE_KEY);
    if (isEditMode == null) {
      isEditMode = new Boolean(true);
    }
    return isEditMode;
  }

  private int _encodingGroup() {
    Number encodingGroupNumber = (Number)valueForBinding(_ENCODING_GROUP_KEY);
    // An unbound encodingGroup means all available charsets are offered.
    if (encodingGroupNumber == null) {
      encodingGroupNumber = new Integer(ALL_ENCODINGS_GROUP);
    }
    return encodingGroupNumber.intValue();
  }

  private String _selection() {
    return (String)valueForBinding(_SELECTION_KEY);
  }

  //////////////////////////////////////////////////// Behavior ////////

  // called before each response is rendered
  private void _initLabelsAndValues() {

    labels = new NSMutableArray();
    values = new NSMutableArray();
    selectedEncodingValue = _selection();

    switch (_encodingGroup()) {

      case FILE_ENCODING_GROUP:

        labels.addObjects((Object[]) _fileEncodingLabels);
        values.addObjects((Object[]) _fileEncodingValues);

        // The custom charset is not always registered, so its entry is dropped when it is missing.
        if (!availableCharsets().containsObject("MDS-UTF-16LE-BOM")) {
          labels.removeObjectAtIndex(1);
          values.removeObjectAtIndex(1);
        }

        break;   

      case HTTP_ENCODING_GROUP:

        labels.addObjects((Object[]) _httpEncodingLabels);
        values.addObjects((Object[]) _httpEncodingValues);

        break;

      case ALL_ENCODINGS_GROUP:
      default:

        labels.addObjectsFromArray(availableCharsets());
        // Labels and values hold the same charset names, but in separate arrays. Both are appended
        // to below, and one shared array would get the selection twice.
        values = labels.mutableClone();

        break;

    }

    // in case the current selection isn't in the list yet, tack it on the list...
    if ((selectedEncodingValue != null) && (!values.containsObject(selectedEncodingValue))) {
      labels.addObject(selectedEncodingValue);
      values.addObject(selectedEncodingValue);
    }

  }

  /**
   * This returns an empty string when there is no selection or it is not listed. values must
   * already have been built by appendToResponse.
   */
  public String labelForSelectedValue() {
    String label = "";
    if (_selection() != null) {
      int valuesIndex = values.indexOfObject(_selection());
      if (valuesIndex != -1) {
        label = (String)labels.objectAtIndex(values.indexOfObject(_selection()));
      }
    }
    return label;
  }

  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    // super fills selectedEncodingValue from the popup first, then the value is pushed to the
    // parent's selection binding.
    super.takeValuesFromRequest(aRequest, aContext);
    setValueForBinding(selectedEncodingValue, _SELECTION_KEY);
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // The lists are rebuilt on every render so they follow the current bindings.
    _initLabelsAndValues();
    super.appendToResponse(aResponse, aContext);
  }

}
