package com.bravelin.whd.report;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

/**
 * Base of the report models. A model works on one {@class Report} for the user viewing it, and
 * keeps its settings as arguments in the report's argument dictionary, which is saved with the
 * report.
 */
public abstract class AbstractReport {

  private Report _report;
  private HelpdeskUser _currentUser;

  public AbstractReport(Report report, HelpdeskUser currentUser) {
    _report = report;
    _currentUser = currentUser;
  }

  public Report report() {
    return _report;
  }

  public HelpdeskUser currentUser() {
    return _currentUser;
  }

  /**
   * @return the argument stored under the key, or null
   */
  public Object argForKey(String key) {
    return _report.argsDict().objectForKey(key);
  }

  /**
   * Stores the argument under the key; a null value removes it.
   */
  public void setArgForKey(Object value, String key) {
    if (value == null) {
      _report.argsDict().removeObjectForKey(key);
    } else {
      _report.argsDict().setObjectForKey(value, key);
    }
  }
}
