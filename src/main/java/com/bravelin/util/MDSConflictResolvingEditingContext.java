/*
 * Wraps the standard editing-context save so that adaptor failures during saveChanges are retried
 * up to three times, with each context tagged by a name and a per-name sequence number for
 * logging. An optimistic locking failure is resolved before the next attempt, either by refetching
 * the object and reapplying the failed changes (last write wins) or by only refetching it. Other
 * adaptor failures wait one second before retrying. IllegalStateException and NullPointerException
 * from the save are never retried: they log details of the pending database operations and
 * rethrow. The resolution method is fixed at construction and read on every locking failure.
 */
package com.bravelin.util;

import com.webobjects.eoaccess.EOAccessPackageAccessor;
import com.webobjects.eoaccess.EOAdaptorOperation;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EODatabaseOperation;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOGeneralAdaptorException;
import com.webobjects.eocontrol.EOCooperatingObjectStore;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class MDSConflictResolvingEditingContext extends LockErrorScreamerEditingContext {
  protected static Logger _logger = LoggerUtils.getLogger(MDSConflictResolvingEditingContext.class);
 
  /**
   * Any resolution value other than LAST_WRITE_WINS, REFAULT included, takes the refaulting path
   * in saveChanges.
   */
  public final static int LAST_WRITE_WINS = 0; 
  public final static int REFAULT = 1; 
 
  private int _lockConflictResolutionMethod;
  private static final int _MAX_SAVE_TRIES = 3;
 
  private String _ecName;
  private static int _instanceCount = -1;
  private int _thisInstanceId;
  private boolean _isDisposed = false;
  /**
   * Maps each context name to the last id handed out for it, shared by all instances and guarded
   * by synchronizing on itself.
   */
  private static NSMutableDictionary _instanceCounts = new NSMutableDictionary();
 
  public MDSConflictResolvingEditingContext() {
    this(LAST_WRITE_WINS, null);
  }
 
  public MDSConflictResolvingEditingContext(String ecName) {
    this(LAST_WRITE_WINS, ecName);
  }
 
  public MDSConflictResolvingEditingContext(EOObjectStore eoStore) {
    this(eoStore, LAST_WRITE_WINS, null);
  }
 
  public MDSConflictResolvingEditingContext(EOObjectStore eoStore, String ecName) {
    this(eoStore, LAST_WRITE_WINS, ecName);
  }
 
  public MDSConflictResolvingEditingContext(EOObjectStore eoStore, int lockConflictResolutionMethod) {
    this(eoStore, lockConflictResolutionMethod, null);
  }
  
  /**
   * The undo manager is cleared in both constructor chains, so changes made in this context cannot
   * be undone through it.
   */
  public MDSConflictResolvingEditingContext(EOObjectStore eoStore, int lockConflictResolutionMethod, String ecName) {
    super(eoStore);
    setUndoManager(null);
    _initInstanceCount(ecName);
    _lockConflictResolutionMethod = lockConflictResolutionMethod;
  }
  
  public MDSConflictResolvingEditingContext(int lockConflictResolutionMethod) {
    this(lockConflictResolutionMethod, null);
  }
  
  /**
   * With no object store given, the no-argument superclass constructor runs implicitly before the
   * name and resolution method are set.
   */
  public MDSConflictResolvingEditingContext(int lockConflictResolutionMethod, String ecName) {
    setUndoManager(null);
    _initInstanceCount(ecName);
    _lockConflictResolutionMethod = lockConflictResolutionMethod;
  }
  
  /**
   * Gives each context a sequence number per name: the first context named "orders" gets 0 and the
   * next gets 1. All unnamed contexts share the "anonymous" counter.
   */
  private synchronized void _initInstanceCount(String ecName) {
    _ecName = ecName;
    if (_ecName == null)
      _ecName = "anonymous";

    synchronized (_instanceCounts) {
    Number count = Integer.valueOf(0);
    Number lastCount = (Integer) _instanceCounts.objectForKey(_ecName);
    if (lastCount != null)
      count = Integer.valueOf(lastCount.intValue() + 1);
    
    _instanceCounts.setObjectForKey(count, _ecName);
    
    _thisInstanceId = count.intValue();
    }
  }
  
  public String toString() {
    String parentStr = "";
    if (parentObjectStore() instanceof EOEditingContext)
      parentStr = " ParentObjectStore = " + ((EOEditingContext) parentObjectStore()).toString();
    else if (parentObjectStore() instanceof EODatabaseContext)
      parentStr = " ParentObjectStore = EODatabaseContext";
    
    // Yields for example "MDSEditingContext [orders:1 (disposed)]", and a nested context also
    // appends its parent editing context's own string.
    return "MDSEditingContext [" + (_ecName != null ? _ecName : Integer.toString(hashCode(), 16)) + ":" + _thisInstanceId + (_isDisposed ? " (disposed)" : "") + parentStr + "]";
  }
  
  public void dispose() {
    // The flag is set before the superclass disposes, and only toString reads it.
    _isDisposed = true;
    super.dispose();
  }
  
  /** 
   * Saves changes, retrying on adaptor failures and resolving optimistic
   * locking conflicts according to the configured resolution method.
   */
  public void saveChanges() {
    boolean success = false;
    // Counts attempts across all catch paths; only the adaptor-exception path compares it to
    // _MAX_SAVE_TRIES.
    int curTry = 0;
    EOGeneralAdaptorException saveException = null;
    while (!success) {
      curTry++;
      try {
        super.saveChanges();
        success = true;
      }
      catch (IllegalStateException e) {
        _logger.error("Encountered error while saving changes: " + e, e);

        EODatabaseContext dbContext = MDSDatabaseUtils.databaseContextForAdaptorChannel(MDSDatabaseUtils.adaptorChannelForOnlyModel());
        // Prepares the single model's database context for this editing context, so its
        // operations-by-global-ID table can be read for the diagnostics below.
        dbContext.prepareForSaveWithCoordinator(null, this);
        NSMutableDictionary dbOpsDict = EOAccessPackageAccessor.dbOperationsByGlobalIDForDatabaseContext(dbContext);
        _logger.error("dbOpsDict = " + dbOpsDict);
        NSArray dbOps = dbOpsDict.allValues();
        _logger.error("dbOps = " + dbOps);
        _logger.error("databaseContextState = " + dbContext._databaseContextState());

        Enumeration opsEnum = dbOps.objectEnumerator();
        while (opsEnum.hasMoreElements()) {
          EODatabaseOperation dbOp = (EODatabaseOperation) opsEnum.nextElement();
          EOEntity entity = dbOp.entity();
          NSArray keys = EOAccessPackageAccessor.dbSnapshotKeysForEntity(entity);
          NSDictionary dbSnapshot = dbContext.snapshotForGlobalID(dbOp.globalID());
          NSDictionary newRow = dbOp.newRow();
          _logger.error("keys = " + keys + " dbSnapshot = " + dbSnapshot + " newRow = " + newRow);
          // A missing snapshot, as for an object not yet fetched, is treated as empty, so every
          // non-null new value counts as changed.
          if (dbSnapshot == null)
            dbSnapshot = NSDictionary.EmptyDictionary;
          Enumeration keysEnum = keys.reverseObjectEnumerator();
          while (keysEnum.hasMoreElements()) {
            String key = (String) keysEnum.nextElement();
            EOAttribute att = entity.attributeNamed(key);
            // Skips attributes that may be updated, and non-updateable ones whose snapshot and
            // new-row values are equal, treating two nulls as equal. Only changed non-updateable
            // attributes reach the checks below.
            if (!att._isNonUpdateable() || (dbSnapshot.objectForKey(key) == null ? newRow.objectForKey(key) == null : dbSnapshot.objectForKey(key).equals(newRow.objectForKey(key))))
              continue;
            if (att.isReadOnly()) {
              // A changed read-only attribute throws a new IllegalStateException naming the key
              // and entity, replacing the original exception.
              throw new IllegalStateException("cannot update read-only key '" + key + "' on object:" + dbOp.object() + " of entity: " + entity.name() + " in databaseContext " + this);
            }
            Object fromVal = dbSnapshot.objectForKey(key);
            Object toVal = newRow.objectForKey(key);
            _logger.error("fromVal equals toVal? " + (fromVal == null ? toVal == null : fromVal.equals(toVal)));
            _logger.error("FromVal = '" + fromVal + "'" + (fromVal == null ? "" : " (" + fromVal.getClass().getName() + ")") + " ToVal = '" + toVal + "'" + (toVal == null ? "" : " (" + toVal.getClass().getName() + ")"));
          }
        }
        // After logging, the original exception is rethrown unless a read-only key threw first;
        // this path never retries.
        throw e;
      }
      catch (EOGeneralAdaptorException e1) {
        // With _MAX_SAVE_TRIES at 3, the first and second adaptor failures lead to another
        // attempt. The third reverts all unsaved changes in this context and rethrows the
        // exception.
        if (curTry >= _MAX_SAVE_TRIES) {
          _logger.error("Attempt to save " + toString() + " still failed after " + curTry + " tries. Giving up...");
          super.revert();
          throw e1;
        }
        
        saveException = e1;
        _logger.error("Exception while saving changes to " + toString() + ": " + saveException, saveException);
        
        // A locking conflict is resolved at once, with no delay, before the loop saves again.
        if (isOptimisticLockingFailure(saveException)) {
          switch (_lockConflictResolutionMethod) {
          case LAST_WRITE_WINS:
            handleOptimisticLockingFailureByLastWriteWins(saveException);
            break;
          default:
            handleOptimisticLockingFailureByRefaulting(saveException);
            break;
          }
          
        }
        else {
          // Other adaptor failures pause one second before the next attempt; an interrupt restores
          // the thread's interrupt flag and rethrows the adaptor exception instead of retrying.
          try { Thread.sleep(1000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw e1; };
        }
        
        _logger.warn("Attempting to save " + toString() + " again...");
      }
      catch (NullPointerException e) {
        _logger.error("ERROR while saving changes: " + e, e);

        // Assumes the root store is a coordinator, and logs the pending operations of each
        // database context it coordinates before rethrowing the NullPointerException.
        EOObjectStoreCoordinator rootStore = (EOObjectStoreCoordinator) rootObjectStore();
        Collection<?> cooperatingStores = rootStore.cooperatingObjectStores();
        Iterator<?> storeEnum = cooperatingStores.iterator();
        while (storeEnum.hasNext()) {
          EOCooperatingObjectStore aStore = (EOCooperatingObjectStore) storeEnum.next();
          if (!(aStore instanceof EODatabaseContext)) {
            _logger.error("MDSConflictResolvingEditingContext.saveChanges(): Cooperating object store returned by rootObjectStore is not of type EODatabaseContext object, but of " + aStore.getClass().getName() + ". Skipping debug info for this store...");
            continue;
          }
          
          NSDictionary dbOperationsByGlobalID = EOAccessPackageAccessor.dbOperationsByGlobalIDForDatabaseContext((EODatabaseContext) aStore);
          Enumeration mapEnumerator = dbOperationsByGlobalID.keyEnumerator();
          while (mapEnumerator.hasMoreElements()) {
            EOGlobalID gid = (EOGlobalID) mapEnumerator.nextElement();
            EODatabaseOperation dbOp = (EODatabaseOperation) dbOperationsByGlobalID.objectForKey(gid);
            EOEntity entity = dbOp.entity();
            NSArray keys = EOAccessPackageAccessor.dbSnapshotKeysForEntity(entity);
            NSDictionary dbSnapshot = dbOp.dbSnapshot();
            NSDictionary newRow = dbOp.newRow();
            _logger.warn("MDSConflictResolvingEditingContext.saveChanges(): dbOp = " + dbOp + " dbSnapshot = " + dbSnapshot + " newRow = " + newRow + " dbOp.databaseOperator = " + dbOp.databaseOperator() + " entity.hasNonUpdatabaseAttributes = " + EOAccessPackageAccessor.entityHasNonUpdateableAttributes(entity));
            Enumeration keysEnum = keys.reverseObjectEnumerator();
            while (keysEnum.hasMoreElements()) {
              String key = (String) keysEnum.nextElement();
              EOAttribute att = entity.attributeNamed(key);
              _logger.warn("  att = " + att + (att == null ? "" : " att._isNonUpdateable = " + att._isNonUpdateable()) + " dbSnapshot[" + key + "] = " + dbSnapshot.objectForKey(key) + " newRow[" + key + "] = " + newRow.objectForKey(key) );
            }
          }
        }
        
        throw e;
      }
    }
  }
  
  /**
   * Returns true only when the exception's userInfo holds the optimistic-locking marker under the
   * adaptor failure key; a missing userInfo or key gives false.
   */
  public boolean isOptimisticLockingFailure(EOGeneralAdaptorException exceptionWhileSaving) {
    NSDictionary exceptionInfo = exceptionWhileSaving.userInfo();
    Object failureType = (exceptionInfo != null ? exceptionInfo.objectForKey("EOAdaptorFailureKey") : null);
    
    if (failureType != null && failureType.equals("EOAdaptorOptimisticLockingFailure"))
      return true;
    
    return false;
  }
  
  /**
   * Invalidates the failed object so its next access refetches the database values, discarding
   * this context's unsaved edits to it. Failures on inserts or deletes are wrapped and rethrown,
   * which ends the save loop.
   */
  public void handleOptimisticLockingFailureByRefaulting(EOGeneralAdaptorException lockingException) {
    NSDictionary info = lockingException.userInfo();
    EOAdaptorOperation adaptorOperation = (EOAdaptorOperation) info.objectForKey("EOFailedAdaptorOperationKey");
    int operationType = adaptorOperation.adaptorOperator();
    EODatabaseOperation dbOperation = (EODatabaseOperation) info.objectForKey("EOFailedDatabaseOperationKey");
    EOEnterpriseObject failedEO = dbOperation.object();
    
    // 2 is the adaptor update operator
    if (operationType == EOAdaptorOperation.AdaptorUpdateOperator)
      failedEO.editingContext().invalidateObjectsWithGlobalIDs(new NSArray(super.globalIDForObject(failedEO)));
    else
      throw new NSForwardException(lockingException, "Unknown adaptorOperator " + operationType + " in optimistic locking exception.");
  }
  
  /**
   * Keeps this context's edits over the conflicting database row by reading the values the failed
   * update tried to write before anything is invalidated.
   */
  public void handleOptimisticLockingFailureByLastWriteWins(EOGeneralAdaptorException lockingException) {
    NSDictionary info = lockingException.userInfo();
    EOAdaptorOperation adaptorOperation = (EOAdaptorOperation) info.objectForKey("EOFailedAdaptorOperationKey");
    int operationType = adaptorOperation.adaptorOperator();
    EODatabaseOperation dbOperation = (EODatabaseOperation) info.objectForKey("EOFailedDatabaseOperationKey");
    EOEnterpriseObject failedEO = dbOperation.object();
    NSDictionary valuesInFailedSave = adaptorOperation.changedValues();
    
    NSLog.out.appendln("valuesInFailedSave: " + valuesInFailedSave);
    
    // 2 is the adaptor update operator
    if (operationType == EOAdaptorOperation.AdaptorUpdateOperator) {
      // invalidate the current object so it is refetched from the database
      failedEO.editingContext().invalidateObjectsWithGlobalIDs(new NSArray(super.globalIDForObject(failedEO)));
      
      // now reapply the values from the failed save on top of it
      failedEO.reapplyChangesFromDictionary(valuesInFailedSave);
    }
    else {
      // Only updates can be recovered; a conflicting insert or delete is wrapped and rethrown,
      // ending the save loop.
      _logger.warn("Can't recover from conflict during operation " + adaptorOperation);
      throw new NSForwardException(lockingException, "Unknown adaptorOperator " + operationType + " in optimistic locking exception.");
    }
  }

}
