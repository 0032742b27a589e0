/*
 * Checks an EOModel by running each registered validator over every entity, then over that
 * entity's attributes, then its relationships. Validators run in the order they were added, with
 * the built-in Default validator always first. Before a validator's pass, a non-empty subprotocol
 * from that validator causes MDSDatabaseUtils.swapInPrototypesForSubprotocol to be called with the
 * model, that subprotocol and the models directory given at construction. The first
 * IllegalStateException from any check stops the whole run and is rethrown with a message naming
 * the validator and the failing object.
 */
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
 * A utility class for validating WebObjects EOEntity and related objects
 * (attributes, relationships) against criteria.  To use, create as many
 * ModelValidator.Validator subclasses to represent the test cases you wish
 * to perform, register the validators with this class and then call
 * validateModel() to do the work.
 */
public class ModelValidator {

    /** logging support */
    private static Logger _logger = LoggerUtils.getLogger(ModelValidator.class);

    /**
     * Holds Validator instances in the order they run; index 0 is always the Default validator
     * added by the constructor.
     */
    private NSMutableArray _validators;
    /**
     * Passed through to the prototype swap for validators that name a subprotocol; it is not read
     * anywhere else.
     */
    private String _modelsDir;

    /**
     * Every check method is a no-op by default, so a subclass overrides only the checks it needs.
     * A failure is reported by throwing IllegalStateException. An empty or null subprotocol means
     * no prototype swap before this validator runs.
     */
    public static abstract class Validator {
        public abstract String name();
        public String subprotocol() { return ""; }
        public void validateAttribute(EOAttribute attribute) throws IllegalStateException {}
        public void validateRelationship(EORelationship relationship) throws IllegalStateException {}
        public void validateEntity(EOEntity entity) throws IllegalStateException {}
    };

    public ModelValidator(String modelsDir) {
        _validators = new NSMutableArray();
        _modelsDir = modelsDir;
        // Instance field initializers run before the constructor body, so _defaultValidator is
        // already built when it is added here.
        _validators.addObject(_defaultValidator);
    }


    /**
     * A null validator is silently ignored. Duplicates are not checked, so adding the same
     * instance twice makes it run twice.
     */
    public void addValidator(Validator validator) {
        if (validator != null) {
            _validators.addObject(validator);
        }
    }

    /**
     * Dispatches one object to every validator's matching check by its runtime type. Any object
     * that is not an entity, attribute or relationship throws on the first validator.
     */
    private void _runValidatorsForObject(Object object) throws IllegalStateException {
        Enumeration objEnum = _validators.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            Validator validator = (Validator)objEnum.nextElement();
            if (object instanceof EOEntity) {
                validator.validateEntity((EOEntity)object);
            } else if (object instanceof EOAttribute) {
                validator.validateAttribute((EOAttribute)object);
            } else if (object instanceof EORelationship) {
                validator.validateRelationship((EORelationship)object);
            } else {
                throw new IllegalStateException("Unable to validate objects of type '" + object.getClass().getName() + "'");
            }
        }
    }

    public void validateModel(EOModel model) throws IllegalStateException {
        // Add the model to a model group so that the connections between the entities (ie: relationships) get set up.
        new EOModelGroup().addModel(model);
        _logger.info("Validating model...");
        Enumeration validatorEnum = _validators.objectEnumerator();
        while (validatorEnum.hasMoreElements()) {
            Validator validator = (Validator)validatorEnum.nextElement();
            _logger.info("Running " + validator.name() + " validator...");
            // The swap happens inside the validator loop, so each validator with a subprotocol is
            // applied to the model before its own pass.
            if (!MDSUtils.isEmptyOrNullString(validator.subprotocol())) {
                MDSDatabaseUtils.swapInPrototypesForSubprotocol(model, validator.subprotocol(), _modelsDir);
            }

            NSArray entities = model.entities();
            Enumeration objEnum = entities.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                EOEntity entity = (EOEntity)objEnum.nextElement();
                // This entity is skipped for every validator, so none of its attributes or
                // relationships are checked either.
                if ("EOPrototypes".equals(entity.name())) {
                    continue;
                }
                try {
                    validator.validateEntity(entity);
                } catch (IllegalStateException e) {
                    // The wrapper keeps the original exception as its cause. For example, a
                    // missing prototype on Person.id mapped to PERSON.ID would give "Default
                    // Validation error for attribute 'Person.id' (PERSON.ID): No prototype
                    // specified."
                    IllegalStateException wrapper = new IllegalStateException(validator.name() + " Validation error for entity '" + entity.name() + "' (" + entity.externalName() + "): " + e.getMessage());
                    wrapper.initCause(e);
                    throw wrapper;
                }
                Enumeration attrEnum = entity.attributes().objectEnumerator();
                while(attrEnum.hasMoreElements()) {
                    EOAttribute attr = (EOAttribute)attrEnum.nextElement();
                    try {
                        validator.validateAttribute(attr);
                    } catch (IllegalStateException e) {
                        IllegalStateException wrapper = new IllegalStateException(validator.name() + " Validation error for attribute '" + entity.name() + "." + attr.name() + "' (" + entity.externalName() + "." + attr.columnName() + "): " + e.getMessage());
                        wrapper.initCause(e);
                        throw wrapper;
                    }
                }
                Enumeration relEnum = entity.relationships().objectEnumerator();
                while(relEnum.hasMoreElements()) {
                    EORelationship rel = (EORelationship)relEnum.nextElement();
                    try {
                        validator.validateRelationship(rel);
                    } catch (IllegalStateException e) {
                        // Unlike the entity and attribute messages, this one gives only model
                        // names, with no external table or column names.
                        IllegalStateException wrapper = new IllegalStateException(validator.name() + " Validation error for relationship '" + entity.name() + "." + rel.name() + "': " + e.getMessage());
                        wrapper.initCause(e);
                        throw wrapper;
                    }
                }
            }
        }
    }

    /**
     * Only writes each visited entity, attribute and relationship name to the log at info level
     * and never throws.
     */
    private Validator _debugValidator =
        new Validator() {
            public String name() { return "Debug"; }

            public void validateAttribute(EOAttribute attribute) throws IllegalStateException {
                _logger.info("  Validating attribute '" + attribute.name() + "'...");
            }

            public void validateRelationship(EORelationship relationship) throws IllegalStateException {
                _logger.info("  Validating relationship '" + relationship.name() + "'...");
            }

            public void validateEntity(EOEntity entity) throws IllegalStateException {
                _logger.info("Validating entity '" + entity.name() + "'...");
            }
        };
    private Validator _defaultValidator =
        new Validator() {
            public String name() { return "Default"; }

            public void validateAttribute(EOAttribute attribute) throws IllegalStateException {
                // Every attribute must be based on a prototype; any attribute without one fails.
                if (attribute.prototype() == null) {
                    throw new IllegalStateException("No prototype specified.");
                }
                // An attribute that is part of its entity's primary key must not allow nulls.
                if (attribute.entity().primaryKeyAttributes().containsObject(attribute) &&
                    attribute.allowsNull()) {
                    throw new IllegalStateException("Primary key attribute '" + attribute.entity().name() + "." + attribute.name() + "' allows null values.");
                }
            }
            public void validateEntity(EOEntity entity) throws IllegalStateException {
                // BigDecimal attributes used for locking must have a positive
                // precision and scale.
                NSArray lockingAttributes = entity.attributesUsedForLocking();
                Enumeration objEnum = lockingAttributes.objectEnumerator();
                while(objEnum.hasMoreElements()) {
                    EOAttribute attr = (EOAttribute)objEnum.nextElement();
                    // The type test is a substring match on the class name, so
                    // java.math.BigDecimal matches. A locked BigDecimal attribute with scale 0 or
                    // precision 0 fails, while locked attributes of other types always pass this
                    // check.
                    if ((attr.className().indexOf("BigDecimal") != -1) && ((attr.scale() <= 0)||(attr.precision() <= 0))) {
                        throw new IllegalStateException("Due to a Java 1.5/WO 5.3 compatibility issue, BigDecimal attributes must be either not locked or have a set precision and scale.");
                    }
                }
            }
        };
}
