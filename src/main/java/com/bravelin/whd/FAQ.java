/*
 * Models a FAQ entry as a persistent record: question and answer, approval, deletion and privacy
 * flags held as 0/1 numbers, rating totals, and relationships to attachments, locations, models,
 * techs and a subscriber. Insertion fills in defaults and marks the record new, and each save
 * validation restamps the date and clears that mark. Labels, the average rating and public
 * availability are recomputed from stored fields on every call. The link methods hand the
 * subscriber's preference plus the id or answer to FaqLinkFormatter.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.FaqLinkFormatter;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

public class FAQ extends MDSGenericRecord {

	public FAQ() {
		super();
	}

	/**
	 * Lives only in memory, not under a stored key, so it is lost when the record is refetched;
	 * setIsNew can force it either way.
	 */
	private boolean _isNew = false;

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Defaults run after super so every new FAQ starts unapproved, not deleted, visible to
		// everyone and not limited to specific models or locations, dated at insertion.
		setDate(new NSTimestamp());
		setDeleted(new Integer(0));
		setApproved(new Integer(0));
		setSpecificModels(new Integer(0));
		setSpecificLocations(new Integer(0));
		setIsPrivate(new Integer(0));
		_isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		// The date is overwritten on every save validation, so date() reflects the last save
		// rather than creation, and isNew() stays true only until the first save.
		setDate(new NSTimestamp());
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean isNew) {
		_isNew = isNew;
	}

	public String approvalString() {
		String app = new String();
		// A null approval reads as No; only an approved value whose intValue is 1 reads as Yes, so
		// 2 also reads as No.
		if (approved() != null)
			app = (approved().intValue() == 1) ? "Yes" : "No";
		else
			app = new String("No");
		return app;
	}

	public boolean hasAttachments() {
		return attachments().count() != 0;
	}

	public Double averageRating() {
		// Multiplying by 10.0 first makes the division floating point, and rounding then dividing
		// by 10 keeps one decimal: 23 points over 5 votes gives 46, so 4.6; 7 over 3 gives 23.33,
		// rounded to 23, so 2.3. With no votes the division is skipped and 0.0 is returned.
		double ratingAvg = 0.0;
		// Average rounded to one decimal place
		if (totalRatingVotes().intValue() > 0)
			ratingAvg = Math.round(10.0 * totalRatingPoints().intValue() / totalRatingVotes().intValue()) / 10.0;
		return new Double(ratingAvg);
	}

	public Number totalRatingPoints() {
		Number val = (Number) storedValueForKey("totalRatingPoints");
		// A missing total reads as 0, which keeps averageRating from dereferencing null;
		// totalRatingVotes does the same.
		if (val == null)
			val = new Integer(0);
		return val;
	}

	public void setTotalRatingPoints(Number value) {
		takeStoredValueForKey(value, "totalRatingPoints");
	}

	public Number totalRatingVotes() {
		Number val = (Number) storedValueForKey("totalRatingVotes");
		if (val == null)
			val = new Integer(0);
		return val;
	}

	public void setTotalRatingVotes(Number value) {
		takeStoredValueForKey(value, "totalRatingVotes");
	}

	public Number faqId() {
		return (Number) storedValueForKey("faqId");
	}

	public void setFaqId(Number value) {
		takeStoredValueForKey(value, "faqId");
	}

	/**
	 * Convenience method for the faqId as text.
	 * @return the faqId number in String format, or null if there is none
	 */
	public String faqNumber() {
		return (faqId() != null) ? faqId().toString() : null;
	}

	public Number problemTypeId() {
		return (Number) storedValueForKey("problemTypeId");
	}

	public void setProblemTypeId(Number value) {
		takeStoredValueForKey(value, "problemTypeId");
	}

	public java.lang.String answer() {
		return (java.lang.String) storedValueForKey("answer");
	}

	public void setAnswer(java.lang.String value) {
		takeStoredValueForKey(value, "answer");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}

	public java.lang.String question() {
		return (java.lang.String) storedValueForKey("question");
	}

	public void setQuestion(java.lang.String value) {
		takeStoredValueForKey(value, "question");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Number approved() {
		return (Number) storedValueForKey("approved");
	}

	public void setApproved(Number value) {
		takeStoredValueForKey(value, "approved");
	}

	public ProblemType problemtype() {
		return (ProblemType) storedValueForKey("problemtype");
	}

	public void setProblemtype(ProblemType value) {
		takeStoredValueForKey(value, "problemtype");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public NSArray attachments() {
		return (NSArray) storedValueForKey("attachments");
	}

	public void setAttachments(NSMutableArray value) {
		takeStoredValueForKey(value, "attachments");
	}

	public void addToAttachments(FAQAttachment object) {
		// The cast requires the stored attachments value to be a mutable array. willChange comes
		// before the in-place add so the editing context records a change, since the array object
		// itself stays the same. The other add and remove methods follow this pattern.
		NSMutableArray array = (NSMutableArray) attachments();
		willChange();
		array.addObject(object);
	}

	public void removeFromAttachments(FAQAttachment object) {
		NSMutableArray array = (NSMutableArray) attachments();
		willChange();
		array.removeObject(object);
	}

	public NSArray locations() {
		return (NSArray) storedValueForKey("locations");
	}

	public void setLocations(NSMutableArray value) {
		takeStoredValueForKey(value, "locations");
	}

	public void addToLocations(Location object) {
		NSMutableArray array = (NSMutableArray) locations();
		willChange();
		array.addObject(object);
	}

	public void removeFromLocations(Location object) {
		NSMutableArray array = (NSMutableArray) locations();
		willChange();
		array.removeObject(object);
	}

	public NSArray models() {
		return (NSArray) storedValueForKey("models");
	}

	public void setModels(NSMutableArray value) {
		takeStoredValueForKey(value, "models");
	}

	public void addToModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.addObject(object);
	}

	public void removeFromModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.removeObject(object);
	}

	public Number specificLocations() {
		// Substitutes 0 for a null stored value so callers always get a number; specificModels and
		// isPrivate do the same, while specificDepartments returns the raw value, which may be
		// null.
		return (storedValueForKey("specificLocations") == null) ? new Integer(0)
				: (Number) storedValueForKey("specificLocations");
	}

	public void setSpecificLocations(Number value) {
		takeStoredValueForKey(value, "specificLocations");
	}

	public Number specificModels() {
		return (storedValueForKey("specificModels") == null) ? new Integer(0)
				: (Number) storedValueForKey("specificModels");
	}

	public void setSpecificModels(Number value) {
		takeStoredValueForKey(value, "specificModels");
	}

	public Tech techCreator() {
		return (Tech) storedValueForKey("techCreator");
	}

	public void setTechCreator(Tech aTech) {
		takeStoredValueForKey(aTech, "techCreator");
		// The creator is also recorded as the latest updater
		setTechUpdater(aTech);
	}

	public Tech techUpdater() {
		return (Tech) storedValueForKey("techUpdater");
	}

	public void setTechUpdater(Tech value) {
		takeStoredValueForKey(value, "techUpdater");
	}

	public Number isPrivate() {
		return (storedValueForKey("isPrivate") == null) ? new Integer(0) : (Number) storedValueForKey("isPrivate");
	}

	public void setIsPrivate(Number value) {
		takeStoredValueForKey(value, "isPrivate");
	}

	public String isPrivateString() {
		// Only an Integer equal to 1 means Techs Only; 0, the default for null, or any other
		// number gives Everyone.
		return (new Integer(1).equals(isPrivate())) ? "Techs Only" : "Everyone";
	}

	public Number specificDepartments() {
		return (Number) storedValueForKey("specificDepartments");
	}

	public NSArray departments() {
		return (NSArray) storedValueForKey("departments");
	}

	/** The tech groups that see this FAQ while it is private. */
	public NSArray techGroups() {
		return (NSArray) storedValueForKey("techGroups");
	}

	/**
	 * True when clients may read this FAQ: approved, not deleted, not private and not expired
	 * (the rules of the public FAQ list).
	 */
	public boolean availableToPublic() {
		// Flags are compared with Integer equals, so approved must be exactly Integer 1, and a
		// null deleted or private flag counts as not set. A null expiration means no expiry; an
		// expiration equal to now already counts as expired because after is strict.
		NSTimestamp expirationDate = (NSTimestamp) storedValueForKey("expirationDate");
		return new Integer(1).equals(approved()) && !new Integer(1).equals(deleted()) && !new Integer(1).equals(isPrivate())
				&& (expirationDate == null || expirationDate.after(new NSTimestamp()));
	}

	/** A full URL that opens this FAQ, as the FAQ links in notes do. */
	public String faqBookmarkableLink() {
		// Needs a non-null subscriber and faqId; either being null throws NullPointerException
		// before any link is built.
		return new FaqLinkFormatter(subscriber().preference(), FaqLinkFormatter.HTML).faqLinkForFaqId(faqId().intValue());
	}

	/** The answer as HTML, with its FAQ references turned into links. */
	public String faqFormattedAnswer() {
		// Like faqBookmarkableLink it needs a subscriber, and it passes the stored answer to the
		// formatter unchanged.
		return new FaqLinkFormatter(subscriber().preference(), FaqLinkFormatter.HTML).format(answer());
	}
}
