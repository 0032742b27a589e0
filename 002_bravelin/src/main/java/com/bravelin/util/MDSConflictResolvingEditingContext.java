package com.bravelin.util;

import com.webobjects.eoaccess.EOAdaptorOperation;
import com.webobjects.eoaccess.EODatabaseOperation;
import com.webobjects.eoaccess.EOGeneralAdaptorException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * An editing context without an undo manager. When a save fails on an optimistic lock, it resolves
 * the conflict by the chosen method and saves again. Any other adaptor failure reverts all pending
 * changes.
 */
public class MDSConflictResolvingEditingContext extends EOEditingContext 
{
    /**
     * Resolves this class by name once and caches it in contextClass before creating the logger.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSConflictResolvingEditingContext.contextClass == null ? (MDSConflictResolvingEditingContext.contextClass = classForName("com.bravelin.util.MDSConflictResolvingEditingContext")) : MDSConflictResolvingEditingContext.contextClass);

    public static final int LAST_WRITE_WINS = 0;
    /**
     * saveChanges treats every value other than LAST_WRITE_WINS as REFAULT, so an unknown value
     * such as 5 refaults.
     */
    public static final int REFAULT = 1;

    private int _lockConflictResolutionMethod = LAST_WRITE_WINS;
    private String _ecName;
    private static int _instanceCount = -1;
    private int _thisInstanceId;
    private boolean _isDisposed=false;
    
    /**
     * Shared by all instances: maps a context name to the last ordinal handed out for that name.
     */
    private static NSMutableDictionary _instanceCounts=new NSMutableDictionary();

    
    /**
     * Constructs a peer instance of the default editing context, with no name, which uses last-write-wins strategy.
     */
    public MDSConflictResolvingEditingContext() {
        this(LAST_WRITE_WINS, null);
    }
    
    /**
     * Constructs a peer instance of the default editing context with given name, which uses last-write-wins strategy.
     * @param ecName
     */
    public MDSConflictResolvingEditingContext(String ecName) {
        this(LAST_WRITE_WINS, ecName);
    }

    /**
     * Constructs peer instance of the given default editing context, with no name, which uses the LAST_WRITE_WINS strategy.
     * @param eoStore The store to create the editing context for
     */
    public MDSConflictResolvingEditingContext(EOObjectStore eoStore) {
        this(eoStore, LAST_WRITE_WINS, null);
    }

    /**
     * Constructs peer instance of the given editing context, with given name, which uses the LAST_WRITE_WINS strategy.
     * @param eoStore The store to create the editing context for
     * @param ecName The name of the new MDSEditingContext
     */
    public MDSConflictResolvingEditingContext(EOObjectStore eoStore, String ecName) {
        this(eoStore, LAST_WRITE_WINS, ecName);
    }

    /**
     * @param eoStore
     * @param lockConflictResolutionMethod 
     */
    public MDSConflictResolvingEditingContext(EOObjectStore eoStore, int lockConflictResolutionMethod) {
        this(eoStore, lockConflictResolutionMethod, null);
    }
    
    /**
     * Construct a peer instance of a given editing context, with given name, which
     * uses the given lock conflict resolution (LAST_WRITE_WINS or REFAULT).
     * @param eoStore store to create instance of
     * @param lockConflictResolutionMethod lock conflict resolution method
     * @param ecName name of this new editing context
     */
    public MDSConflictResolvingEditingContext(EOObjectStore eoStore, int lockConflictResolutionMethod, String ecName) {
        super(eoStore);
        // With no undo manager, edits in this context are not registered for undo.
        setUndoManager(null);
        _initInstanceCount(ecName);
        _lockConflictResolutionMethod = lockConflictResolutionMethod;
    }
    
    public MDSConflictResolvingEditingContext(int lockConflictResolutionMethod) {
        this(lockConflictResolutionMethod, null);
    }
    
    public MDSConflictResolvingEditingContext(int lockConflictResolutionMethod, String ecName) {
        super();
        setUndoManager(null);
        _initInstanceCount(ecName);
        _lockConflictResolutionMethod = lockConflictResolutionMethod;        
    }

    /**
     * Gives each context an ordinal per name, starting at 0. For example, the first two unnamed
     * contexts become anonymous:0 and anonymous:1. A null name is counted as "anonymous".
     */
    private synchronized void _initInstanceCount(String ecName) {
        _ecName=ecName;
        if (_ecName==null) _ecName="anonymous";
        synchronized (_instanceCounts) {
        Number count=new Integer(0);
        Number lastCount=(Integer)_instanceCounts.objectForKey(_ecName);
        if (lastCount!=null) count=new Integer(lastCount.intValue()+1);
        
        _instanceCounts.setObjectForKey(count, _ecName);
        
		_thisInstanceId = count.intValue();
        }
        
    }
    
    
    /**
     * Example: the third context named "orders", once disposed, prints "MDSEditingContext
     * [orders:2 (disposed)]".
     */
    public String toString(){
        return "MDSEditingContext ["+(((_ecName!=null)?
        _ecName:Integer.toString(super.hashCode(),16))+":"+
        _thisInstanceId)+((_isDisposed)?" (disposed)":"")+
        "]";
    }
    
    public void dispose(){
        _isDisposed=true; 
        super.dispose();
    }
    
    /**
     * Only EOGeneralAdaptorException is caught. Other exceptions reach the caller, as does the
     * NSForwardException the handlers throw for operations other than updates.
     */
    public void saveChanges() {
        try {
            super.saveChanges();
        }
        catch(EOGeneralAdaptorException saveException) {
            _logger.error("Exception while saving changes: " + saveException);
            if(isOptimisticLockingFailure(saveException)) {
                // After resolving, the save is retried by calling this method again. This repeats
                // until a save succeeds or a failure of another kind occurs.
                switch(_lockConflictResolutionMethod) {
                    case LAST_WRITE_WINS:
                        handleOptimisticLockingFailureByLastWriteWins(saveException);
                        break;
                    default:
                        handleOptimisticLockingFailureByRefaulting(saveException);
                }
                // retry save after handling optimistic locking failure
                saveChanges();
            }
            else {
                // Discards every unsaved insert, update and delete in this context, and rethrows.
                super.revert();
                throw saveException;
            }
        }
    }
    
    /**
     * 
     * @param exceptionWhileSaving
     * @return boolean flag which indicates whether or not saving changes failed due to an attempt 
     * by multiple users to concurrently modify the same object(s).
     */
    public boolean isOptimisticLockingFailure(EOGeneralAdaptorException exceptionWhileSaving) {
    	// A null userInfo, a missing key or any other failure type counts as not a locking
    	// failure.
    	NSDictionary exceptionInfo = exceptionWhileSaving.userInfo();
        Object failureType = exceptionInfo != null ? exceptionInfo.objectForKey("EOAdaptorFailureKey") : null;
        if (failureType != null && failureType.equals("EOAdaptorOptimisticLockingFailure")) {
            return true;
        }
        else {
            return false;
        }    	
    }
    
    /**
     * The database version wins: invalidating turns the object back into a fault and drops its
     * pending changes, so the retried save no longer writes them. Expects userInfo to hold both
     * the failed adaptor operation and the failed database operation.
     */
    public void handleOptimisticLockingFailureByRefaulting(EOGeneralAdaptorException lockingException) {
        NSDictionary info = lockingException.userInfo();
        EOAdaptorOperation adaptorOperation = (EOAdaptorOperation)info.objectForKey("EOFailedAdaptorOperationKey");
        int operationType = adaptorOperation.adaptorOperator();
        EODatabaseOperation dbOperation = (EODatabaseOperation)info.objectForKey("EOFailedDatabaseOperationKey");
        EOEnterpriseObject failedEO = (EOEnterpriseObject)dbOperation.object();
        
        // 2 is the adaptor update operator
        if(operationType == 2) {
            failedEO.editingContext().invalidateObjectsWithGlobalIDs(new NSArray(super.globalIDForObject(failedEO)));
        }
        else {
            // Only updates are resolved. Any other failed operator is rethrown, wrapped around the
            // original exception.
            throw new NSForwardException(lockingException, "Unknown adaptorOperator " + operationType + " in optimistic locking exception.");
        }
    }

    public void handleOptimisticLockingFailureByLastWriteWins(EOGeneralAdaptorException lockingException) {
        NSDictionary info = lockingException.userInfo();
        EOAdaptorOperation adaptorOperation = (EOAdaptorOperation)info.objectForKey("EOFailedAdaptorOperationKey");
        int operationType = adaptorOperation.adaptorOperator();
        EODatabaseOperation dbOperation = (EODatabaseOperation)info.objectForKey("EOFailedDatabaseOperationKey");
        EOEnterpriseObject failedEO = (EOEnterpriseObject)dbOperation.object();
        // Captured before invalidation, because invalidating discards the object's in-memory
        // changes.
        NSDictionary valuesInFailedSave = adaptorOperation.changedValues();
		NSLog.out.appendln("valuesInFailedSave: " + valuesInFailedSave);
        
        // 2 is the adaptor update operator
        if(operationType == 2) {
            // Order matters: invalidate first to pick up the current database row, then reapply
            // the failed values over it so the retry writes them again.
            failedEO.editingContext().invalidateObjectsWithGlobalIDs(new NSArray(super.globalIDForObject(failedEO)));
			// reapply the values that failed to save
			failedEO.reapplyChangesFromDictionary(valuesInFailedSave);
        }
        else {
			_logger.warn("Can't recover from conflict during operation " + adaptorOperation);
            throw new NSForwardException(lockingException, "Unknown adaptorOperator " + operationType + " in optimistic locking exception.");
        }
    }
    
	static Class contextClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an Error so this can be called from a static
	 * field initializer.
	 */
	static Class classForName(String s)
	{
		try
		{
			return java.lang.Class.forName(s);
		} catch(ClassNotFoundException _ex){
			throw new NoClassDefFoundError(_ex.getMessage());
		}
	}	
	
}
