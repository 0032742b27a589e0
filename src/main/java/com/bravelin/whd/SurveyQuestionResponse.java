/*
 * Holds one answer to one survey question, in a field chosen by the question's answer type. Radio
 * and popup questions store a selection index, checkbox questions a semicolon-wrapped list of
 * option indexes, and text questions or explanations free text. responseString and hasResponse
 * read the linked question's answer type to decide which field matters, and responseString maps
 * stored indexes back through the question's answerOptionsArray. The nested comparator orders
 * responses by their questions' display orders.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SurveyQuestionResponse extends MDSGenericRecord {
	
	protected static Logger _logger = LoggerUtils.getLogger(SurveyQuestionResponse.class);
	
	public String textResponse() {
		return (String)this.storedValueForKey("textResponse");
	}
	
	public void setTextResponse(String value) {
		// Logs before storing; surveyQuestionString keeps the log line valid when no question is
		// linked.
		_logger.debug("Setting text response for question " + this.surveyQuestionString() + " to " + value + " . . .");
		this.takeStoredValueForKey(value, "textResponse");
	}
	
	public String checkBoxResponse() {
		return (String)this.storedValueForKey("checkBoxResponse");
	}
	
	public void setCheckBoxResponse(String value) {
		this.takeStoredValueForKey(value, "checkBoxResponse");
	}
	
	/**
	 * Appends an option index to a string that starts and ends with ';': from null, adding 3 gives
	 * ";3;", then adding 5 gives ";3;5;". A null value is ignored, and the same index can be added
	 * twice.
	 */
	public void addToCheckBoxResponses(Integer value) {
		if (value == null) {
			return;
		}
		String selectionsMade = checkBoxResponse();		
		if (selectionsMade == null) {
			selectionsMade = ";";
		}
		selectionsMade += value + ";";		
		_logger.debug("Added new check box selection for question " +
			this.surveyQuestionString() + ".  The selections are now: " + 
			selectionsMade);
		this.setCheckBoxResponse(selectionsMade);
	}
	
	/**
	 * A null value or nothing stored leaves the string as it is; removing 3 from ";3;5;" leaves
	 * ";5;", and each repeated ";3" entry is removed too.
	 */
	public void removeFromCheckBoxResponses(Integer value) {
		if (value == null) {
			return;
		}
		String selectionsMade = checkBoxResponse();
		if (selectionsMade == null) {
			return;
		}
		// match the whole ";value;" entry so that e.g. 1 does not strip the tail of 11
		this.setCheckBoxResponse(selectionsMade.replaceAll(";" + value.toString() + "(?=;)", ""));
	}
	
	/**
	 * Turns each value parsed from the semicolon string into an Integer; Integer.parseInt throws
	 * NumberFormatException on any non-numeric value.
	 */
	public NSArray individualCheckBoxResponses() {
		NSMutableArray checkBoxResponses = new NSMutableArray();
		Enumeration responsesEnum = MDSUtils.parseValuesFromSemicolonDelimitedString(checkBoxResponse(), false).objectEnumerator();
		while(responsesEnum.hasMoreElements()) {
			checkBoxResponses.addObject(new Integer(Integer.parseInt((String)responsesEnum.nextElement())));
		}
		return checkBoxResponses;
	}
	
	public Number selection() {
		return (Number)this.storedValueForKey("selection");
	}
	
	public void setSelection(Number value) {
		this.takeStoredValueForKey(value, "selection");
	}
	
	/**
	 * Builds display text from the answer type. Radio and popup use the selection as an index into
	 * the question's options, checkbox maps each stored index to its option and joins them with ";
	 * ", and text uses the text response. For other types any text response is appended after " -
	 * ", so ";0;2;" with options Red, Green, Blue and text "other" gives "Red; Blue - other".
	 */
	public String responseString() {
		String responseText = "";		
		// A linked question is required here; answerType() itself already defaults to TEXT.
		Number type = this.surveyQuestion().answerType();
		if (type.equals(SurveyQuestion.POPUP) || type.equals(SurveyQuestion.RADIO_BUTTON)) {
			Number selection = this.selection();
			if (selection != null) {				
				responseText =
					(String)(this.surveyQuestion().answerOptionsArray().objectAtIndex(selection.intValue()));
			}
		} else if (type.equals(SurveyQuestion.CHECKBOX)) {
			if (this.checkBoxResponse() != null) {				
				// A bare ";" is what remains after every selection has been removed, so it counts
				// as no answer.
				if (!(this.checkBoxResponse().trim().equals(";"))) {					
					NSArray responses = this.individualCheckBoxResponses();
					NSArray options = this.surveyQuestion().answerOptionsArray();
					NSMutableArray responseStrings = new NSMutableArray();
					Enumeration e = responses.objectEnumerator();
					Number response;
					while (e.hasMoreElements()) {
						response = (Number)e.nextElement();
						try {
							responseStrings.addObject(options.objectAtIndex(response.intValue()));
						} catch (Exception exc) {							
							/* skip selections that no longer match an answer option */ 
						}
					}
					responseText = responseStrings.componentsJoinedByString("; ");
				}
			}
		} else if (type.equals(SurveyQuestion.TEXT)) {
			if (this.textResponse() != null) {
				responseText = this.textResponse();
			}
		}
		// For non-text types the text response is the explanation, placed after the chosen
		// options, or on its own when none were chosen.
		if (!type.equals(SurveyQuestion.TEXT) && !(MDSUtils.isEmptyOrNullString(this.textResponse()))) {
			if (!MDSUtils.isEmptyOrNullString(responseText)) {
				responseText += " - ";
			}
			responseText += this.textResponse();
		}
		return responseText;
	}
	
	/**
	 * Starts as true, so an answer type not handled below, such as SCALE, always reports a
	 * response.
	 */
	public boolean hasResponse() {
		boolean hasResponse = true;
		Number type = this.surveyQuestion().answerType();
		if (type.equals(SurveyQuestion.POPUP) || type.equals(SurveyQuestion.RADIO_BUTTON)) {
			if (this.selection() == null) {
				hasResponse = false;
			}
		} else if (type.equals(SurveyQuestion.CHECKBOX)) {
			// Null and the bare ";" left after removals both mean nothing is checked.
			if (this.checkBoxResponse() == null || this.checkBoxResponse().trim().equals(";")) {
				hasResponse = false;
			}
		} else if (type.equals(SurveyQuestion.TEXT)) {
			// Only null counts as missing for text; an empty string is a response.
			if (this.textResponse() == null) {
				hasResponse = false;
			}
		}
		return hasResponse;		
	}
	
	public SurveyQuestion surveyQuestion() {
		return (SurveyQuestion)this.storedValueForKey("surveyQuestion");
	}
	
	public void setSurveyQuestion(SurveyQuestion value) {
		this.takeStoredValueForKey(value, "surveyQuestion");
	}
	
	/**
	 * Quotes the question text for log messages, with a fixed placeholder when no question is
	 * linked.
	 */
	public String surveyQuestionString() {
		SurveyQuestion aSurveyQuestion = this.surveyQuestion();
		if (aSurveyQuestion == null) {
			return "[no question provided]";
		}
		return "\"" + aSurveyQuestion.question() + '\"';
	}
	
	public SurveyResponse surveyResponse() {
		return (SurveyResponse)this.storedValueForKey("surveyResponse");
	}
	
	public void setSurveyResponse(SurveyResponse value) {
		this.takeStoredValueForKey(value, "surveyResponse");
	}
	
	public static class SurveyQuestionResponseComparator extends NSComparator {

        /**
         * Throws ComparisonException for non-responses or for a response without a question,
         * rather than placing them in the order.
         */
        public int compare(Object object1, Object object2) throws ComparisonException {         	
             if (  !(object1 instanceof SurveyQuestionResponse) || !(object2 instanceof SurveyQuestionResponse)) {
				  throw new ComparisonException("Attempt to compare non-SurveyQuestionResponse objects");
			 }
			 SurveyQuestionResponse surveyQuestionResponse1 = (SurveyQuestionResponse)object1;
			 SurveyQuestionResponse surveyQuestionResponse2 = (SurveyQuestionResponse)object2;		 
			 if (surveyQuestionResponse1.surveyQuestion() == null) {
			 	throw new ComparisonException("surveyQuestion attribute of surveyQuestionResponse1 was null");
			 }
			 if (surveyQuestionResponse2.surveyQuestion() == null) {
			   throw new ComparisonException("surveyQuestion attribute of surveyQuestionResponse2 was null");
			}
			// order by the display order of the underlying questions
			Integer displayOrder1 = (Integer)(surveyQuestionResponse1.surveyQuestion().displayOrder());
			Integer displayOrder2 = (Integer)(surveyQuestionResponse2.surveyQuestion().displayOrder());	
			// Uses Integer.compareTo, so both questions need a non-null display order here; the
			// question comparator, by contrast, places nulls first.
			return displayOrder1.compareTo(displayOrder2);
		}
	}

}
