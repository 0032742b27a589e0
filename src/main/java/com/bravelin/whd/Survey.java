/*
 * Models a survey record whose fields are read and written through stored-value keys, with getters
 * that substitute defaults for a missing deleted flag, title or width. Questions hang off the
 * survey as a to-many array. Callers number them by position with
 * setDisplayOrdersForSurveyQuestions, then get the non-deleted ones in that order from
 * createOrderedSurveyQuestionsArray. copyQuestionsFromSurvey and titleForClone support building a
 * copy of another survey, and the responses array tells whether the survey has been taken.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Survey extends MDSGenericRecord {
	
	protected static Logger _logger = LoggerUtils.getLogger(Survey.class);
	
	//	Member variables
	private static Survey _NO_SURVEY = null;
	
	/**
	 * Width choices from 300 to 950 in steps of 50, fourteen values in all; DEFAULT_SURVEY_WIDTH
	 * is one of them.
	 */
	public static NSArray surveyWidthValues = new NSArray(
		new Integer[] {
			new Integer(300),
			new Integer(350),
			new Integer(400),
			new Integer(450),
			new Integer(500),
			new Integer(550),
			new Integer(600),
			new Integer(650),
			new Integer(700),
			new Integer(750),
			new Integer(800),
			new Integer(850),
			new Integer(900),
			new Integer(950)
		}
	);
	/**
	 * Used by surveyWidth() whenever no width is stored.
	 */
	public static int DEFAULT_SURVEY_WIDTH = 550;
	
	/**
	 * Matches a title ending in a parenthesised number and captures the digits, e.g. "Feedback
	 * (3)" captures "3"; because of the $, a number in the middle, as in "A (2) B", does not
	 * match.
	 */
	private static String _TITLE_CLONE_REGEX = ".*\\((\\d+)\\)$";
	
	/**
	 * Built on the first call, after which the same instance is returned each time; here it is
	 * created with new and never inserted into an editing context.
	 */
	public static Survey NO_SURVEY() {
		if (_NO_SURVEY == null) {
			_NO_SURVEY = new Survey();
			_NO_SURVEY.setTitle("None");
		}
		return _NO_SURVEY;
	}
	
	/**
	 * A missing value reads as 0, so a flag that was never set means not deleted.
	 */
	public Number deleted() {
		Number deleted = (Number)this.storedValueForKey("deleted");
		if (deleted == null) {
			deleted = new Integer(0);
		}
		return deleted;
	}
	
	/**
	 * Only an Integer equal to 1 counts as deleted; Integer.equals is false for other Number
	 * classes such as Long.
	 */
	public boolean isDeleted() {
		return new Integer(1).equals(deleted());
	}
	
	public void setDeleted(Number value) {
		this.takeStoredValueForKey(value, "deleted");
	}
	
	/**
	 * Returns the empty string rather than null, so titleForClone can always match against it.
	 */
	public String title() {
		String title = (String)this.storedValueForKey("title");
		if (title == null) {
			title = "";
		}
		return title;
	}
	
	public void setTitle(String value) {
		this.takeStoredValueForKey(value, "title");
	}
	
	/**
	 * Builds the next title for a copy: "Feedback (3)" matches, 3 is parsed and incremented, and
	 * the trailing "(3)" is replaced to give "Feedback (4)"; a title without a trailing number,
	 * such as "Feedback", becomes "Feedback (2)".
	 */
	public String titleForClone() {
		String surveyTitle = title();
		Pattern pattern = Pattern.compile(_TITLE_CLONE_REGEX);
		Matcher matcher = pattern.matcher(surveyTitle);
		String incrementedTitle;
		String intStr;
		int number;
		if (matcher.matches()) {
			intStr = matcher.group(1);			
			number = Integer.parseInt(intStr);
			number++;						
			// The pattern is anchored with $, so only the final parenthesised number changes, e.g.
			// "Q (3) of (3)" becomes "Q (3) of (4)".
			incrementedTitle = surveyTitle.replaceAll(
				("\\(" + "(" + intStr + ")" + "\\)$"),
				("(" + number + ")")
			);			
		} else {
			incrementedTitle = surveyTitle + " (2)";
		}		
		return incrementedTitle;
	}
	
	public String description() {
		return (String)this.storedValueForKey("description");
	}
	
	public void setDescription(String value) {
		this.takeStoredValueForKey(value, "description");
	}

	public String messageToClient() {
		return (String)this.storedValueForKey("messageToClient");
	}

	public void setMessageToClient(String value) {
		this.takeStoredValueForKey(value, "messageToClient");
	}

	/**
	 * Falls back to DEFAULT_SURVEY_WIDTH (550) when nothing is stored.
	 */
	public Number surveyWidth() {
		Number surveyWidth = (Number)this.storedValueForKey("surveyWidth");
		if (surveyWidth == null) {
			surveyWidth = new Integer(DEFAULT_SURVEY_WIDTH);
		}
		return surveyWidth;
	}

	public void setSurveyWidth(Number value) {
		this.takeStoredValueForKey(value, "surveyWidth");
	}

	/** Every how many closed tickets a client is invited; ticketSkipCount counts up to it. */
	public Number frequency() {
		return (Number)this.storedValueForKey("frequency");
	}

	public Number ticketSkipCount() {
		return (Number)this.storedValueForKey("ticketSkipCount");
	}

	public void setTicketSkipCount(Number value) {
		this.takeStoredValueForKey(value, "ticketSkipCount");
	}

	public String invitationSubject() {
		return (String)this.storedValueForKey("invitationSubject");
	}

	public String invitationMessage() {
		return (String)this.storedValueForKey("invitationMessage");
	}

	public Subscriber subscriber() {
		return (Subscriber)this.storedValueForKey("subscriber"); 
	}

	public void setSubscriber(Subscriber value) {
		this.takeStoredValueForKey(value, "subscriber");
	}

	public NSArray surveyQuestions() {
		return (NSArray)this.storedValueForKey("surveyQuestions");
	}

	public void setSurveyQuestions(NSArray newSurveyQuestions) {
		this.takeStoredValueForKey(newSurveyQuestions, "surveyQuestions");
	}
	
	/**
	 * Drops soft-deleted questions, then sorts the rest by display order; if sorting throws, the
	 * error is logged and the filtered list is returned in its stored order.
	 */
	public NSMutableArray createOrderedSurveyQuestionsArray() {
		NSMutableArray orderedSurveyQuestions = filterDeletedQuestionsFromArray(surveyQuestions()); 
		try {
			orderedSurveyQuestions.sortUsingComparator(new SurveyQuestion.SurveyQuestionComparator());
		} catch (Exception e) {
			_logger.error("Caught exception while attempting to sort survey questions.", e);
		}
		return orderedSurveyQuestions;
	}
	
	/**
	 * Returns a new mutable array holding each question whose isDeleted() is false; a null input
	 * yields an empty array.
	 */
	public NSMutableArray filterDeletedQuestionsFromArray(NSArray surveyQuestions) {
		NSMutableArray filteredQuestions = new NSMutableArray();
		if (surveyQuestions != null) {
			SurveyQuestion aSurveyQuestion;			
			Enumeration quesEnum = surveyQuestions.objectEnumerator();			
			while (quesEnum.hasMoreElements()) {
				aSurveyQuestion = (SurveyQuestion)quesEnum.nextElement();
				if (!(aSurveyQuestion.isDeleted())) {
					filteredQuestions.addObject(aSurveyQuestion);
				}
			}
		}
		return filteredQuestions;
	}
	
	/**
	 * Numbers questions by their position, so [A, B, C] gets display orders 0, 1 and 2; the
	 * question comparator later sorts by these values.
	 */
	public void setDisplayOrdersForSurveyQuestions(NSArray newSurveyQuestions) {
		if (newSurveyQuestions != null) {
			for (int i=0; i<newSurveyQuestions.count(); i++) {
				((SurveyQuestion)newSurveyQuestions.objectAtIndex(i)).setDisplayOrder(new Integer(i));
			}
		}
	}
	
	/**
	 * Copies every question of aSurvey, deleted ones included, as clones owned by this survey; if
	 * aSurvey has no questions, this survey's list is left as it was.
	 */
	public void copyQuestionsFromSurvey(EOEditingContext ec, Survey aSurvey) {		
		NSArray questionsToCopy = aSurvey.surveyQuestions();		
		if (questionsToCopy != null && (questionsToCopy.count() > 0)) {
			SurveyQuestion aQuestion;
			NSMutableArray copiedQuestions = new NSMutableArray();			
			Enumeration questionsToCopyEnum = questionsToCopy.objectEnumerator();
			while (questionsToCopyEnum.hasMoreElements()) {		
				aQuestion = (SurveyQuestion)questionsToCopyEnum.nextElement();
				SurveyQuestion aCopiedQuestion = aQuestion.cloneQuestionNoRelationships();
				// Each clone is registered with ec before it is linked to this survey, so the
				// context tracks the new question.
				ec.insertObject(aCopiedQuestion);
				aCopiedQuestion.setSurvey(this);
				copiedQuestions.addObject(aCopiedQuestion);
			}			
			// Replaces this survey's question array with the copies rather than adding to it.
			this.setSurveyQuestions(copiedQuestions);
		}
	}
	
	public NSArray surveyResponses() {
		return (NSArray)this.storedValueForKey("surveyResponses");
	}

	public void setSurveyResponses(NSArray value) {
		this.takeStoredValueForKey(value, "surveyResponses");
	}

	public void addToSurveyResponses(SurveyResponse object) {
		this.includeObjectIntoPropertyWithKey(object, "surveyResponses"); 
	}

	public void removeFromSurveyResponses(SurveyResponse object) {
		this.excludeObjectFromPropertyWithKey(object, "surveyResponses");
	}
	
	/**
	 * True once at least one response exists; a null or empty responses array means not taken.
	 */
	public boolean hasBeenTaken() {
		NSArray surveyResponses = surveyResponses();
		return (surveyResponses != null) && (surveyResponses.count() > 0);
	}

	public NSArray problemTypes() {
		return (NSArray)this.storedValueForKey("problemTypes");
	}

}
