package com.bravelin.util;

import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Validates an EOModel by running a list of {@link Validator Validators} over each of its entities, attributes and
 * relationships. A validator may name a subprotocol ({@link Validator#subprotocol() subprotocol}) whose prototypes
 * are swapped into the model before it runs.
 */
public class ModelValidator
	{
	private static Logger _logger = LoggerUtils.getLogger(ModelValidator.class);
	private NSMutableArray _validators;
	private String _modelsDir;
	
	private Validator _debugValidator = new Validator()
		{
		public String name()
			{
			return "Debug";
			}
			
		/**
		 * @see Validator#validateAttribute(EOAttribute)
		 */
		public void validateAttribute(EOAttribute attribute) throws IllegalStateException
			{
			_logger.info("  Validating attribute '" + attribute.name() + "'...");
			}
		
		public void validateRelationship(EORelationship relationship) throws IllegalStateException
			{
			_logger.info("  Validating relationship '" + relationship.name() + "'...");
			}

		public void validateEntity(EOEntity entity) throws IllegalStateException
			{
			_logger.info("Validating entity '" + entity.name() + "'...");
			}
		};
	
	/**
	 * Provides primitive validation to the model. Make sure:
	 * <ol>
	 * <li>Attributes have a prototype.</li>
	 * <li>Primary key attributes don't allow null values.</li>
	 * </ol>
	 */
	private Validator _defaultValidator = new Validator()
		{
		public String name()
			{
			return "Default";
			}
			
		/**
		* Checks:
		* 1) Existence of prototype.
		* 2) Primary key attributes don't allow null.
		* @see Validator#validateAttribute(EOAttribute)
		*/
		public void validateAttribute(EOAttribute attribute) throws IllegalStateException
			{
			if(attribute.prototype() == null)
				throw new IllegalStateException("No prototype specified.");

			if(attribute.entity().primaryKeyAttributes().containsObject(attribute) && attribute.allowsNull())
				{
				throw new IllegalStateException("Primary key attribute '" + attribute.entity().name() + "." + attribute.name() 
				+ "' allows null values.");
				}
			}
		};

	/**
 	 *
 	 * @param modelsDir Folder containing the needed models. This scheme is required so that
	 *  {@link MDSDatabaseUtils#swapInPrototypesForSubprotocol(EOModel model, String subprotocolName, String modelsDir)}
	 * can be invoked when circumstances require.
	 */
	public ModelValidator(String modelsDir)
		{
		_validators = new NSMutableArray();
		_modelsDir = modelsDir;
		_validators.addObject(_defaultValidator);
		}
	
	// API
	/**
	 * Adds the <code>Validator</code> object to the list of checks to be done when running the <code>ModelValidator</code>.
	 */
	public void addValidator(ModelValidator.Validator validator)
		{
		if(validator != null)
			_validators.addObject(validator);
		}
		
	private void _runValidatorsForObject(Object object) throws IllegalStateException
		{
		Enumeration e = _validators.objectEnumerator();
		while(e.hasMoreElements())
			{
			ModelValidator.Validator validator = (ModelValidator.Validator)e.nextElement();
			if(object instanceof EOEntity)
				validator.validateEntity((EOEntity)object);
			else if(object instanceof EOAttribute)
				validator.validateAttribute((EOAttribute)object);
			else if(object instanceof EORelationship)
				validator.validateRelationship((EORelationship)object);
			else
				throw new IllegalStateException("Unable to validate objects of type '" + object.getClass().getName() + "'");
			}
		}
		
    public void validateModel(EOModel model) throws IllegalStateException
    	{
    	EOModelGroup group = new EOModelGroup();
    	group.addModel(model);
    	_logger.info("Validating model...");
    	
		// Validate
		Enumeration vEnum = _validators.objectEnumerator();
		while(vEnum.hasMoreElements())
			{
			ModelValidator.Validator validator = (ModelValidator.Validator)vEnum.nextElement();
			_logger.info("Running " + validator.name() + " validator...");
			
			if(!MDSUtils.isEmptyOrNullString(validator.subprotocol()))
				{
				// Swap in the prototypes of the validator's subprotocol
				MDSDatabaseUtils.swapInPrototypesForSubprotocol(model, validator.subprotocol(), _modelsDir);
				}
			
			NSArray entities = model.entities();
    		for(Enumeration eEnum = entities.objectEnumerator(); eEnum.hasMoreElements(); )
        		{
        		EOEntity entity = (EOEntity)eEnum.nextElement();
        		
            	// Skip the prototypes entity
            	if("EOPrototypes".equals(entity.name()))
            		continue;

       			try	{ validator.validateEntity(entity); }
    			catch(IllegalStateException ex)
   	 				{
					IllegalStateException wrapped = new IllegalStateException(
						validator.name() + " Validation error for entity '" + entity.name() + "' (" + entity.externalName() + "): " + ex.getMessage());
					wrapped.initCause(ex);
					throw wrapped;
					}
        		
            	// Validate attributes
            	for(Enumeration aEnum = entity.attributes().objectEnumerator(); aEnum.hasMoreElements(); )
                	{
                	EOAttribute attribute = (EOAttribute)aEnum.nextElement();
                	try	{ validator.validateAttribute(attribute); }
       				catch(IllegalStateException ex)
   	 					{
						IllegalStateException wrapped = new IllegalStateException(
							validator.name() + " Validation error for attribute '" + entity.name() + "." + attribute.name() + "' (" + entity.externalName() 
							+ "." + attribute.columnName() + "): " + ex.getMessage());
						wrapped.initCause(ex);
						throw wrapped;
						}
                	}

            	for(Enumeration rEnum = entity.relationships().objectEnumerator(); rEnum.hasMoreElements(); )
                	{
                	EORelationship relationship = (EORelationship)rEnum.nextElement();
                	try	{ validator.validateRelationship(relationship); }
       				catch(IllegalStateException ex)
   	 					{
						IllegalStateException wrapped = new IllegalStateException(
							validator.name() 
							+ " Validation error for relationship '" + entity.name() + "." + relationship.name() + "': "
							+ ex.getMessage());
						wrapped.initCause(ex);
						throw wrapped;
						}
                	}
            	}// entities
        	}
		}

	/**
	 * A set of checks run by {@link ModelValidator#validateModel(EOModel)} for each entity, attribute and
	 * relationship of the model. Checks report problems by throwing an <code>IllegalStateException</code>.
	 */
	public abstract static class Validator
		{
		/** Name of the validator, used for runtime debugging and exception messages. */
		public abstract String name();
	
		/**
		 * Subprotocol whose prototypes are swapped into the model before validating. Return null or an empty
		 * String to disable prototype swapping.
		 */
		public String subprotocol()
			{
			return "";
			}
	
		/**
		 * Checks done for each attribute, once per call to validateModel.
		 */
		public void validateAttribute(EOAttribute attribute) throws IllegalStateException
			{
			}
			
		public void validateRelationship(EORelationship relationship) throws IllegalStateException
			{
			}
			
		public void validateEntity(EOEntity entity) throws IllegalStateException
			{
			}
		}
	}
