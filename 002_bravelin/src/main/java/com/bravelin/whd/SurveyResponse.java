/*
 * Holds one client's answers to a survey as a persistent record, reading and writing each property
 * through the stored key-value accessors. generateSurveyQuestionResponses creates the answer
 * objects on demand, one per question of the linked survey, when none usable exist yet. It reads
 * the existing answers through orderedSurveyQuestionResponses. That method drops answers whose
 * question is missing or deleted and sorts the rest. responseToQuestionNumber finds an answer by
 * its question's display order, and the nested comparator orders whole survey responses by their
 * job ticket id.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SurveyResponse extends MDSGenericRecord {
	static {
		// Sets the class-wide logger, which orderedSurveyQuestionResponses uses when sorting
		// fails.
		_logger = LoggerUtils.getLogger(SurveyResponse.class);
	}

	/**
	 * A null stored value reads as 0, so callers can compare the flag without a null check.
	 */
	public Number deleted() {
		Number deleted = (Number)storedValueForKey("deleted");
		return (deleted != null) ? deleted : new Integer(0);
	}
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Client client() {
		return (Client)storedValueForKey("client");
	}
	public void setClient(Client value) {
		takeStoredValueForKey(value, "client");
	}

	public Tech tech() {
		return (Tech)storedValueForKey("tech");
	}
	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}

	public JobTicket jobTicket() {
		return (JobTicket)storedValueForKey("jobTicket");
	}
	public void setJobTicket(JobTicket value) {
		takeStoredValueForKey(value, "jobTicket");
	}

	public Survey survey() {
		return (Survey)storedValueForKey("survey");
	}
	public void setSurvey(Survey value) {
		takeStoredValueForKey(value, "survey");
	}

	public NSTimestamp responseDate() {
		return (NSTimestamp)storedValueForKey("responseDate");
	}
	public void setResponseDate(NSTimestamp value) {
		takeStoredValueForKey(value, "responseDate");
	}

	/**
	 * Returns the existing answers, filtered and sorted, when at least one is left; otherwise it
	 * builds a fresh set. For a survey with three ordered questions and no answers, three new
	 * responses are inserted into ec, each linked to its question and to this record. If every
	 * stored answer points at a deleted question, the filtered list is empty and a new set is
	 * generated. With no survey, the filtered result, null or empty, is returned unchanged.
	 */
	public NSArray generateSurveyQuestionResponses(EOEditingContext ec) {
		NSArray surveyQuestionResponses = orderedSurveyQuestionResponses();
		// An empty list is handled the same as a missing one.
		if (surveyQuestionResponses == null || surveyQuestionResponses.count() == 0) {
			// We should generate the SurveyQuestionResponse objects
			if (survey() != null) { // No sense in generating a response array if we don't have a survey
				surveyQuestionResponses = new NSMutableArray(); 
				for (Enumeration surveyQuestionsEnum = survey().createOrderedSurveyQuestionsArray().objectEnumerator(); surveyQuestionsEnum.hasMoreElements();) {
					SurveyQuestion aSurveyQuestion = (SurveyQuestion)surveyQuestionsEnum.nextElement();
					
					SurveyQuestionResponse aQuestionResponse = new SurveyQuestionResponse();
					
					
					// Inserting the new object before setting its relationships puts both ends in
					// the same editing context.
					ec.insertObject(aQuestionResponse);
					aQuestionResponse.setSurveyQuestion(aSurveyQuestion);
					
					aQuestionResponse.setSurveyResponse(this);
					((NSMutableArray)surveyQuestionResponses).addObject(aQuestionResponse);
				}
				// Replaces the whole to-many value with the new array rather than adding to it.
				setSurveyQuestionResponses(surveyQuestionResponses);
			}
		}
		return surveyQuestionResponses;
	}
	
	public NSArray surveyQuestionResponses() {
		return (NSArray)storedValueForKey("surveyQuestionResponses");
	}
	
	/**
	 * Returns null when the relationship itself is null. If the sort throws, the error is logged
	 * and the filtered list comes back in its stored order.
	 */
	public NSMutableArray orderedSurveyQuestionResponses() {
		NSMutableArray orderedSurveyQuestionResponses = filterResponsesWithDeletedQuestionsFromArray(surveyQuestionResponses());
		if (orderedSurveyQuestionResponses != null) {
			try {
				orderedSurveyQuestionResponses.sortUsingComparator(new SurveyQuestionResponse.SurveyQuestionResponseComparator());
			} catch (Exception e) {
				_logger.error("Caught exception while attempting to sort survey question responses.", e);
			}
		}
		return orderedSurveyQuestionResponses;
	}
	
	/**
	 * Matches with equals on the question's displayOrder, so the Number types must agree: an
	 * Integer 3 does not equal a Long 3. Unlike the ordered list, responses to deleted questions
	 * are not skipped. It returns the first match, or null when there is no match or the number is
	 * null.
	 */
	public SurveyQuestionResponse responseToQuestionNumber(Number questionNumber) {
		SurveyQuestionResponse responseToQuestionNumber = null;
		if (questionNumber != null) {
			for (Enumeration enumeration = surveyQuestionResponses().objectEnumerator(); enumeration.hasMoreElements();) {
				SurveyQuestionResponse aResponse = (SurveyQuestionResponse)enumeration.nextElement();
				if (aResponse.surveyQuestion() != null && questionNumber.equals(aResponse.surveyQuestion().displayOrder())) {
					responseToQuestionNumber = aResponse;
					break;
				}
			}
		}
		return responseToQuestionNumber;
	}
	
	/**
	 * Keeps only responses whose question is set and not deleted, in input order; a null input
	 * gives null, not an empty array.
	 */
	public NSMutableArray filterResponsesWithDeletedQuestionsFromArray(NSArray surveyQuestionResponses) {
		NSMutableArray filteredQuestionResponses = null;
		if (surveyQuestionResponses != null) {

			filteredQuestionResponses = new NSMutableArray();
			
			for (Enumeration quesRespEnum = surveyQuestionResponses.objectEnumerator(); quesRespEnum.hasMoreElements();) {
				SurveyQuestionResponse aSurveyQuestionResponse = (SurveyQuestionResponse)quesRespEnum.nextElement();
				SurveyQuestion aSurveyQuestion = aSurveyQuestionResponse.surveyQuestion();
				if (aSurveyQuestion != null && !aSurveyQuestion.isDeleted())
					filteredQuestionResponses.addObject(aSurveyQuestionResponse);
			}
		}
		return filteredQuestionResponses;
	}	
	
	
	public void setSurveyQuestionResponses(NSArray value) {
		takeStoredValueForKey(value, "surveyQuestionResponses");
	}
	public void addToSurveyQuestionResponses(SurveyQuestionResponse object) {
		includeObjectIntoPropertyWithKey(object, "surveyQuestionResponses");
	}
	public void removeFromSurveyQuestionResponses(SurveyQuestionResponse object) {
		excludeObjectFromPropertyWithKey(object, "surveyQuestionResponses");
	}

	protected static Logger _logger;
	
	/**
	 * Orders survey responses by ascending jobTicketId. It throws ComparisonException for a
	 * non-SurveyResponse argument or a missing ticket, so one bad element makes the whole sort
	 * fail.
	 */
	public static class SurveyResponseTicketComparator extends NSComparator {
		public int compare(Object object1, Object object2) throws ComparisonException {
			if (object1 instanceof SurveyResponse && object2 instanceof SurveyResponse) {
				if (object1 != null && object2 != null) {
					JobTicket ticket1 = ((SurveyResponse)object1).jobTicket();
					JobTicket ticket2 = ((SurveyResponse)object2).jobTicket();
					
					if (ticket1 != null && ticket2 != null) {
						// The ids are cast to Integer; for tickets 12 and 40 the result is
						// negative, so 12 sorts first.
						Integer ticketId1 = (Integer) ticket1.jobTicketId();
						Integer ticketId2 = (Integer) ticket2.jobTicketId();
						return ticketId1.compareTo(ticketId2);
					} else {
						throw new ComparisonException("Attempt to compare a SurveyResponse object with a null jobTicket");
					}
				} else {
					throw new ComparisonException("Attempt to compare a null SurveyResponse object");
				}
			} else {
				throw new ComparisonException("Attempt to compare non-SurveyResponse objects");
			}
		}
		
	}
}
