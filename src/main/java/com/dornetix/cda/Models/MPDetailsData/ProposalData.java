/*
 * Holds a proposal read from JSON through Gson key mapping. It includes a nested AdvancedData
 * object and two string lists, speakers and tags. The fields are public with no logic, so absent
 * keys leave them null.
 */
package com.dornetix.cda.Models.MPDetailsData;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProposalData {

	@SerializedName("$id")
	public String id;
	/**
	 * Gson fills this from the nested "AdvancedData" JSON object; it is null when that object is
	 * missing.
	 */
	@SerializedName("AdvancedData")
	public AdvancedData advancedData;
	@SerializedName("CategoryName")
	public String categoryName;
	@SerializedName("CompanyName")
	public String companyName;
	@SerializedName("CompletationNote")
	public String completationNote;
	@SerializedName("CreatedBy")
	public String createdBy;
	@SerializedName("CreationOn")
	public String creationOn;
	@SerializedName("Descr")
	public String descr;
	@SerializedName("IsReady")
	public Boolean isReady;
	@SerializedName("MeetingSubject")
	public String meetingSubject;
	@SerializedName("ModifiedBy")
	public String modifiedBy;
	@SerializedName("ModifiedOn")
	public String modifiedOn;
	@SerializedName("Status")
	public String status;
	@SerializedName("Subject")
	public String subject;
	/**
	 * Each list is read from a JSON array of strings and is null when the key is absent.
	 */
	@SerializedName("Speakers")
	public List<String> speakers;
	@SerializedName("Tags")
	public List<String> tags;
}
