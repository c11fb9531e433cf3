/*
 * Holds a follow-up record read from JSON, with each public field bound by Gson's @SerializedName
 * to a key of the payload. It carries every key of CreatedFollowUpData plus "CompletationNote",
 * "CreationMeetingPoint" and "MeetingDate". Nothing is computed or checked, so callers must handle
 * null for any key the server omits. Dates and timestamps stay as raw strings.
 */
package com.dornetix.cda.Models.MPDetailsData;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FollowUpData {

	/**
	 * The "$id" key is read into a field named id.
	 */
	@SerializedName("$id")
	public String id;
	@SerializedName("AssigneeNotes")
	public String assigneeNotes;
	@SerializedName("CategoryName")
	public String categoryName;
	@SerializedName("CompanyName")
	public String companyName;
	/**
	 * The note text pairs with the numeric completationPercentage below, which is a boxed Integer
	 * that can be null.
	 */
	@SerializedName("CompletationNote")
	public String completationNote;
	@SerializedName("CompletationPercentage")
	public Integer completationPercentage;
	@SerializedName("ContributorFunction1")
	public String contributorFunction1;
	@SerializedName("ContributorFunction2")
	public String contributorFunction2;
	@SerializedName("CreatedBy")
	public String createdBy;
	/**
	 * This key appears only here and not in CreatedFollowUpData.
	 */
	@SerializedName("CreationMeetingPoint")
	public String creationMeetingPoint;
	@SerializedName("CreationOn")
	public String creationOn;
	@SerializedName("Descr")
	public String descr;
	@SerializedName("ExpiryDate")
	public String expiryDate;
	@SerializedName("IsAborted")
	public Boolean isAborted;
	@SerializedName("IsNotified")
	public Boolean isNotified;
	@SerializedName("IsReplanned")
	public Boolean isReplanned;
	/**
	 * The meeting date stays the unparsed JSON string, as the other date fields do.
	 */
	@SerializedName("MeetingDate")
	public String meetingDate;
	@SerializedName("MeetingSubject")
	public String meetingSubject;
	@SerializedName("ModifiedBy")
	public String modifiedBy;
	@SerializedName("ModifiedOn")
	public String modifiedOn;
	@SerializedName("ReminderDays")
	public Integer reminderDays;
	@SerializedName("ReplanDate")
	public String replanDate;
	@SerializedName("Status")
	public String status;
	@SerializedName("Subject")
	public String subject;
	/**
	 * These lists stay null when the JSON omits the key; no empty default is set.
	 */
	@SerializedName("PrincipalApplicantList")
	public List<String> principalApplicantList;
	@SerializedName("PrincipalAssigneeList")
	public List<String> principalAssigneeList;
	@SerializedName("PrincipalGroupApplicantList")
	public List<String> principalGroupApplicantList;
	@SerializedName("PrincipalGroupAssigneeList")
	public List<String> principalGroupAssigneeList;
	@SerializedName("Tags")
	public List<String> tags;
}
