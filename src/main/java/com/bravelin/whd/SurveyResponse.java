/*
 * Enterprise-object record for one response to a survey, reading and writing its attributes and
 * relationships through stored key-value access. Its question responses are built lazily.
 * generateSurveyQuestionResponses returns the existing ordered list, or, when that list is empty
 * and a survey is set, inserts one new question response per ordered survey question into the same
 * editing context. Reads go through a filter that drops responses whose question is missing or
 * deleted, then sort with the question-response comparator. A nested comparator orders survey
 * responses by the numeric id of their job ticket.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Business logic for the SurveyResponse class.
 */
public class SurveyResponse extends MDSGenericRecord {

	/**
	 * Shared by all instances; here it records sort failures from orderedSurveyQuestionResponses.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(SurveyResponse.class);

	/*
	 * Helper class used to sort surveyResponse objects by the ticket responded to
	 */
	public static class SurveyResponseTicketComparator extends NSComparator {
		/**
		 * Orders two survey responses by comparing their tickets' jobTicketId values as Integers,
		 * so ticket ids 7 and 12 give a negative result. A non-SurveyResponse argument or a
		 * missing ticket raises ComparisonException instead of returning an order.
		 */
		public int compare(Object object1, Object object2) throws NSComparator.ComparisonException {
			if (!(object1 instanceof SurveyResponse) || !(object2 instanceof SurveyResponse)) {
				throw new NSComparator.ComparisonException("Attempt to compare non-SurveyResponse objects");           
			} 
			if ((object1 == null) || (object2 == null)) {
				throw new NSComparator.ComparisonException("Attempt to compare a null SurveyResponse object");
			}
			JobTicket ticket1 = ((SurveyResponse)object1).jobTicket();
			JobTicket ticket2 = ((SurveyResponse)object2).jobTicket();
			if ((ticket1 == null) || (ticket2 == null)) {
				throw new NSComparator.ComparisonException("Attempt to compare a SurveyResponse object with a null jobTicket");
			}
			Integer ticketId1 = (Integer) ticket1.jobTicketId();
			Integer ticketId2 = (Integer) ticket2.jobTicketId();
			return ticketId1.compareTo(ticketId2);
		}
	}	
	
//===============================================================
// Interface glue

// Accessors
		
		public Number deleted() {
			// A stored null reads as 0, so callers always get a Number, while the stored value
			// itself stays null until set.
			Number deleted = (Number)storedValueForKey("deleted");					
			if (deleted == null) {
				deleted = new Integer(0);
			}
			return deleted;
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
		
		public NSTimestamp emailInvitationDate() {
			return (NSTimestamp)storedValueForKey("emailInvitationDate");
		}
		
		public void setEmailInvitationDate(NSTimestamp value) {
			takeStoredValueForKey(value, "emailInvitationDate");
		}
		
		public NSArray generateSurveyQuestionResponses() {
			NSArray surveyQuestionResponses = orderedSurveyQuestionResponses();
			// New rows are built only when the filtered, ordered list is null or empty and a
			// survey exists. Otherwise the existing list is returned, so repeated calls do not add
			// duplicate question responses.
			if ((surveyQuestionResponses == null || surveyQuestionResponses.count() == 0) && survey() != null) {
				NSMutableArray newSurveyQuestionResponses = new NSMutableArray();
				Enumeration surveyQuestionsEnum = survey().createOrderedSurveyQuestionsArray().objectEnumerator();
				while (surveyQuestionsEnum.hasMoreElements()) {
					SurveyQuestion aSurveyQuestion = (SurveyQuestion)surveyQuestionsEnum.nextElement();
					SurveyQuestionResponse aQuestionResponse = new SurveyQuestionResponse();
					// Each new question response is inserted into this record's editing context
					// before its relationships are set, so both sides belong to the same context.
					editingContext().insertObject(aQuestionResponse);
					aQuestionResponse.setSurveyQuestion(aSurveyQuestion);
					aQuestionResponse.setSurveyResponse(this);
					newSurveyQuestionResponses.addObject(aQuestionResponse);
				}
				surveyQuestionResponses = newSurveyQuestionResponses;
				// The editing context is notified before the whole relationship array is replaced
				// by the generated one.
				willChange();
				setSurveyQuestionResponses(surveyQuestionResponses);
			}
			// When nothing was generated, this is the filtered, sorted copy rather than the stored
			// relationship array.
			return surveyQuestionResponses;
		}
		
		public NSArray surveyQuestionResponses() {
			return (NSArray)storedValueForKey("surveyQuestionResponses");
		}
		
		public	NSMutableArray orderedSurveyQuestionResponses() {
			// Sorting acts on a fresh filtered array, so the stored relationship order is never
			// changed; the result is null when no relationship is stored.
			NSMutableArray orderedSurveyQuestionResponses = filterQuestionResponsesWithDeletedQuestionsFromArray(surveyQuestionResponses());
			if (orderedSurveyQuestionResponses != null) {
				try {
					// On a comparator error the failure is logged and the array comes back
					// filtered but in its stored order.
					orderedSurveyQuestionResponses.sortUsingComparator(new SurveyQuestionResponse.SurveyQuestionResponseComparator());
				} catch (Exception e) {
					_logger.error("Caught exception while attempting to sort survey question responses.", e);
				}
			}
			return orderedSurveyQuestionResponses;
		}
		
		/**
		 * Returns the first response whose question's displayOrder equals the given number by
		 * equals(), so an Integer 3 matches a stored Integer 3. It returns null for a null number
		 * or no match. It scans the unfiltered relationship, so responses to deleted questions can
		 * also match.
		 */
		public SurveyQuestionResponse responseToQuestionNumber(Number questionNumber) {
			SurveyQuestionResponse responseToQuestionNumber = null;
			if (questionNumber != null) {
				Enumeration objEnum = surveyQuestionResponses().objectEnumerator();
				SurveyQuestionResponse aResponse;
				while (objEnum.hasMoreElements()) {
					aResponse = (SurveyQuestionResponse)objEnum.nextElement();
					if (aResponse.surveyQuestion() != null && questionNumber.equals(aResponse.surveyQuestion().displayOrder())) {
						responseToQuestionNumber = aResponse;
						break;
					}
				}
			}
			return responseToQuestionNumber;
		}
		
		/**
		 * Keeps the input order and drops responses whose question is null or deleted. A null
		 * input gives null, and an empty input gives an empty array.
		 */
		public NSMutableArray filterQuestionResponsesWithDeletedQuestionsFromArray(NSArray surveyQuestionResponses) {
			NSMutableArray filteredQuestionResponses = null;
			if (surveyQuestionResponses != null) {
				filteredQuestionResponses = new NSMutableArray();
				Enumeration quesRespEnum = surveyQuestionResponses.objectEnumerator();
				while (quesRespEnum.hasMoreElements()) {
					SurveyQuestionResponse aSurveyQuestionResponse = (SurveyQuestionResponse)quesRespEnum.nextElement();
					SurveyQuestion aSurveyQuestion = aSurveyQuestionResponse.surveyQuestion();
					if (aSurveyQuestion != null && !aSurveyQuestion.isDeleted()) {
						filteredQuestionResponses.addObject(aSurveyQuestionResponse);
					}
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
		
}
