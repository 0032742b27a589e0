/*
 * Timer task that works under a lock object shared by its creator, using the daemon database
 * manager's editing context. It runs each task returned by the reminder fetch for the current
 * time, then advances task workflows. In that second step, a task ticket whose status is one of
 * its task element's listed statuses is marked complete, and the next element in the workflow
 * creates a new ticket. The context is locked and refreshed before both steps and unlocked in the
 * finally block. The workflow step saves all its changes once at the end.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Email;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskElement;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A Daemon for managing the execution of Tasks and TaskItems 
 **/

public class TaskDaemon extends TimerTask {
  // ---------------------------------------------------------------------
  // Attributes
  // ---------------------------------------------------------------------

  // Synchronization object
  private Object _lock;

  protected static Logger _logger = Logger
      .getLogger("whd.daemon.daemons.task");

  private EOEditingContext ec;

  // ---------------------------------------------------------------------
  // Constructors & Deallocation
  // ---------------------------------------------------------------------
  public TaskDaemon(Object lock) {
    this._lock = lock;
  }

  public void run() {
    _logger.info("Running the Task Daemon . . .");

    // Serializes this run with any other work that synchronizes on the same object passed to the
    // constructor.
    synchronized (_lock) {
      try {
        // Cleared first so the finally block unlocks only a context obtained in this run; an early
        // return on a bad connection leaves it null.
        ec = null;
        if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
          _logger.warn("Invalid database connection...");
          return;
        }

        ec = DaemonDBManager.mgr.defaultEditingContext();
        ec.lock();
        // Discards cached objects so the fetches below read current database rows rather than
        // values left from an earlier run.
        ec.invalidateAllObjects();

        executeTasks();
        checkTaskTicketsNeedingUpdate();
      } catch (Throwable t) {
        _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: "
            + t.toString(), t);
      } finally {
        try {
          if (ec != null) {
            ec.unlock();
          }
        } catch (Throwable t) {
          _logger.error("ERROR while unlocking editing context: "
              + t.toString(), t);
        }
      }
    }
  }

  private void executeTasks() {
    _logger.info("Checking for due tasks...");

    // Create an Email instance before running any tasks.
    new Email();

    NSMutableDictionary bindings = new NSMutableDictionary();
    // The current time is bound to curDate in the TasksNeedingReminder fetch, so selection is
    // relative to the moment this run starts.
    bindings.setObjectForKey(new NSTimestamp(), "curDate");
    NSArray tasks = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
            ec, "Task", "TasksNeedingReminder", bindings);

    _logger.info("found " + tasks.count() + " tasks needing reminder");
    
    // For every task...
    Enumeration objectEnum = tasks.objectEnumerator();
    while (objectEnum.hasMoreElements()) {
      Task task = (Task) objectEnum.nextElement();
      // Each task has its own try block, so a failing task is logged and the loop continues with
      // the remaining tasks.
      try {
        _logger.debug("Executing task '" + task.name() + "'...");
        task.runTask(false, null);
      } catch (Throwable t) {
        _logger.error("An error occured while executing task '"
            + task.name() + "' for "
            + task.subscriber().preference().licenseName() + ": " + t, t);
      }
    }
  }
  
  private void checkTaskTicketsNeedingUpdate() {
    _logger.info("checkTaskTicketsNeedingUpdate");
    
    // Fetch all task tickets that need updating
    NSArray taskTickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
      ec, "JobTicket", "taskTicketsNeedingUpdate", null);
    
    _logger.info("found: " + taskTickets.count() + " tickets");
    
    // For every task ticket...
    Enumeration objectEnum = taskTickets.objectEnumerator();
    while (objectEnum.hasMoreElements()) {
      JobTicket aTicket = (JobTicket)objectEnum.nextElement();
      TaskElement aTaskElement = aTicket.taskelement();
      _logger.info("statusTypes: " + (aTaskElement != null ? aTaskElement.statusTypes() : null));
      _logger.info("ticket status: " + aTicket.statustype());
      // Advances only when the ticket has a task element, that element lists status types, and the
      // ticket's current status is among them; otherwise the ticket is left unchanged.
      if (
        aTaskElement != null &&
        aTaskElement.statusTypes() != null &&
        MDSUtils.eoArrayContainsEo(aTaskElement.statusTypes(), aTicket.statustype())
      ) {
        // Marks this step complete. If the element has a successor, it creates a new ticket for
        // the same client reporter; with no successor, the workflow ends here.
        aTicket.setTaskElementComplete(new Integer(1));
        TaskElement nextElement = aTaskElement.getNextElement();
        if (nextElement != null) {
          _logger.info("found element and creating a ticket");
          nextElement.createTicket(aTicket.clientReporter());
        }
      }
    }
    // A single save after the loop commits every completion flag and new ticket together; a
    // failure propagates to run, which logs it.
    ec.saveChanges();
  }
}
