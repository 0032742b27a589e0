/*
 * Models one survey question: its text, an answer type code, options kept as one
 * semicolon-delimited string, flags held as Integer 0 or 1, a display order and its parent survey.
 * Answer type codes double as indexes into answerTypeDisplayStrings. answerOptionsArray turns the
 * stored options string into the indexable list that responses point into. Clone methods copy a
 * question into a new instance, and the nested comparator orders questions by display order.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class SurveyQuestion extends MDSGenericRecord {
	
	protected static Logger _logger = LoggerUtils.getLogger(SurveyQuestion.class);
	
	/*
	 * Constants
	 */
	public static final int TEXT_INT = 0, CHECKBOX_INT=1, RADIO_BUTTON_INT=2,
							POPUP_INT=3, SCALE_INT=4;
	public static final Integer TEXT = new Integer(TEXT_INT),
								CHECKBOX = new Integer(CHECKBOX_INT),
								RADIO_BUTTON = new Integer(RADIO_BUTTON_INT),
								POPUP = new Integer(POPUP_INT),
								SCALE = new Integer(SCALE_INT);
	/**
	 * Answer types offered as choices; SCALE is defined but is not in this list.
	 */
	public static NSArray answerTypeList = new NSArray(
		new Integer[]{TEXT, CHECKBOX, RADIO_BUTTON, POPUP} 
	);

	/*
	 * User-facing display strings for the answer types, indexed by
	 * the answer type's integer value.
	 */
	public static NSArray answerTypeDisplayStrings = new NSArray(
		new String[]{"Text", "Multiple Choice", "Single Choice", "Popup Menu"}
	);
	
	/**
	 * Copies attributes and relationships into a new instance; if copying throws, the error is
	 * logged and the new, possibly partly filled, instance is still returned.
	 */
	public SurveyQuestion cloneQuestion() {
		SurveyQuestion clone = null;
		try {
			clone = new SurveyQuestion();
			MDSUtils.copyAttributesAndRelationshipsFromEntityToNewEntity(this, clone);
		} catch (Exception e) {
			_logger.error("Exception while attempting to clone a SurveyQuestion:", e);
		}
		return clone;
	}
	
	/**
	 * Copies through copyAttributesFromEntityToNewEntity instead; copyQuestionsFromSurvey sets the
	 * survey on the result itself.
	 */
	public SurveyQuestion cloneQuestionNoRelationships() {
		SurveyQuestion clone = null;
		try {
			clone = new SurveyQuestion();
			MDSUtils.copyAttributesFromEntityToNewEntity(this, clone);
		} catch (Exception e) {
			_logger.error("Exception while attempting to clone a SurveyQuestion:", e);
		}
		return clone;
	}
	
	public Number deleted() {
		return (Number)this.storedValueForKey("deleted");
	}
	
	public void setDeleted(Number value) {
		this.takeStoredValueForKey(value, "deleted");
	}
	
	/**
	 * Only an Integer 1 means deleted; unlike Survey.deleted(), a null stored value comes back as
	 * null and reads here as not deleted.
	 */
	public boolean isDeleted() {
		return new Integer(1).equals(deleted());
	}
	
	public String question() {
		return (String)this.storedValueForKey("question");
	}
	
	public void setQuestion(String value) {
		this.takeStoredValueForKey(value, "question");
	}
	
	/**
	 * A missing answer type reads as TEXT, so an unset question behaves as a free-text question
	 * wherever answerType() is used.
	 */
	public Number answerType() {
		Number answerType = (Number)this.storedValueForKey("answerType");
		return answerType == null ? TEXT : answerType ;
	}
	
	public void setAnswerType(Number value) {
		/* 
		 * If the answer type is changing to TEXT, then 
		 * we set the answer explanation flag to false.
		 */
		if (TEXT.equals(value)) {
			setAddExplanationBox(new Integer(0));
		}
		this.takeStoredValueForKey(value, "answerType");
	}
	
	/**
	 * True for any type other than TEXT, SCALE included.
	 */
	public boolean answerTypeRequiresOptions() {
		return !(TEXT.equals(answerType()));
	}
	
	/**
	 * A null type maps to index 0, "Text"; e.g. POPUP (3) gives "Popup Menu".
	 */
	public static String displayStringForAnswerType(Integer answerType) {
		return (String) answerTypeDisplayStrings.objectAtIndex(answerType == null ? 0 : answerType.intValue());
	}
					
	public String answerOptions() {
		return (String)this.storedValueForKey("answerOptions");
	}
	
	/**
	 * Parses the options string; when the first parsed value is the empty string it is removed, so
	 * index 0 is the first real option, which is what the selection indexes in responses refer to.
	 */
	public NSMutableArray answerOptionsArray() {
		NSMutableArray answerOptionsArray = MDSUtils.parseValuesFromSemicolonDelimitedString(answerOptions(), true);
		if (answerOptionsArray != null && (answerOptionsArray.count() > 0)) {
			String firstOption = (String) answerOptionsArray.objectAtIndex(0);
			if (firstOption != null && firstOption.equals("")) {
				answerOptionsArray.removeObjectAtIndex(0);				
			}
		}
		return answerOptionsArray;
	}
	
	public void setAnswerOptions(String value) {
		this.takeStoredValueForKey(value, "answerOptions");
	}
	
	public Number numberOfColumnsForAnswer() {
		return (Number)this.storedValueForKey("numberOfColumnsForAnswer");
	}
	
	public void setNumberOfColumnsForAnswer(Number value) {
		this.takeStoredValueForKey(value, "numberOfColumnsForAnswer");
	}
	
	public Number addExplanationBox() {
		return (Number)this.storedValueForKey("addExplanationBox");
	}
	
	public void setAddExplanationBox(Number value) {
		this.takeStoredValueForKey(value, "addExplanationBox");
	}

	/**
	 * True only when the stored flag is Integer 1; null or 0 means no explanation box.
	 */
	public boolean needsAnswerExplanation() {
		return new Integer(1).equals(addExplanationBox());
	}

	/** The label of the explanation box, e.g. "Please explain:". */
	public void setExplanationLbl(String value) {
		this.takeStoredValueForKey(value, "explanationLbl");
	}

	public Number requiresResponse() {
		return (Number)this.storedValueForKey("requiresResponse");
	}
	
	/**
	 * Same Integer 1 test as needsAnswerExplanation, applied to the required flag.
	 */
	public boolean requiresResponseBoolean() {
		return (new Integer(1)).equals(requiresResponse());
	}
	
	public void setRequiresResponse(Number value) {
		this.takeStoredValueForKey(value, "requiresResponse");
	}
	
	public Number displayOrder() {
		return (Number)this.storedValueForKey("displayOrder");
	}
	
	public void setDisplayOrder(Number value) {
		this.takeStoredValueForKey(value, "displayOrder");
	}

	public Survey survey() {
		return (Survey)this.storedValueForKey("survey");
	}

	public void setSurvey(Survey value) {
		this.takeStoredValueForKey(value, "survey");
	}

	public static class SurveyQuestionComparator extends NSComparator {
		
		/**
		 * Throws ComparisonException for anything that is not a SurveyQuestion; e.g. display
		 * orders null, 2 and 0 sort as null, 0, 2.
		 */
		public int compare(Object object1, Object object2) throws ComparisonException {			
			if (  !(object1 instanceof SurveyQuestion) || !(object2 instanceof SurveyQuestion)) {
				throw new ComparisonException("Attempt to compare non-SurveyQuestion objects");
			}
			// The casts expect display orders stored as Integer, which is what
			// setDisplayOrdersForSurveyQuestions writes.
			Integer displayOrder1 = (Integer)((SurveyQuestion)object1).displayOrder();
			Integer displayOrder2 = (Integer)((SurveyQuestion)object2).displayOrder();
			// displayOrder may be null, so compare the Integer objects;
			// a null display order sorts before a non-null one.
			if (displayOrder1 != null && displayOrder2 != null) {
				return displayOrder1.compareTo(displayOrder2);
			} else if (displayOrder1 == null && displayOrder2 == null) {
				return 0;
			} else if (displayOrder1 == null) {
				return -1;
			} else {
				return 1;
			}			
		}
		
	}

}
