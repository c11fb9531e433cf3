/*
 * Holds a follow-up record read from JSON through Gson's @SerializedName key mapping. It has the
 * same keys as FollowUpData except for three, "CompletationNote", "CreationMeetingPoint" and
 * "MeetingDate", which this class lacks. The fields are public and have no initializers or logic,
 * so an absent key leaves its field null. That includes the boxed numbers, the Boolean flags and
 * the lists.
 */
package com.dornetix.cda.Models.MPDetailsData;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreatedFollowUpData {

	/**
	 * "$id" is bound to a field also named $id, which is a legal Java identifier; FollowUpData and
	 * ProposalData call the same field id.
	 */
	@SerializedName("$id")
	public String $id;
	@SerializedName("AssigneeNotes")
	public String assigneeNotes;
	@SerializedName("CategoryName")
	public String categoryName;
	@SerializedName("CompanyName")
	public String companyName;
	/**
	 * The value is a boxed Integer with no range check, so it may be null or any number the JSON
	 * holds.
	 */
	@SerializedName("CompletationPercentage")
	public Integer completationPercentage;
	@SerializedName("ContributorFunction1")
	public String contributorFunction1;
	@SerializedName("ContributorFunction2")
	public String contributorFunction2;
	@SerializedName("CreatedBy")
	public String createdBy;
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
	 * Gson builds each of these lists from a JSON array of strings; the field stays null rather
	 * than empty when the key is missing.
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
