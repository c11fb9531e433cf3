/*
 * Holds one JSON object's values as public fields, each bound by Gson's @SerializedName to a key
 * such as "Art136TUB" or "SREPCategory". Several keys come in pairs: a Boolean flag and a matching
 * "...Note" string. There is no logic, validation or defaulting, so any field whose key is absent
 * from the JSON stays null. ProposalData holds an instance of this class in its advancedData
 * field.
 */
package com.dornetix.cda.Models.MPDetailsData;

import com.google.gson.annotations.SerializedName;

public class AdvancedData {

	/**
	 * Gson reads the JSON key "$id" into a field named id; CreatedFollowUpData keeps the literal
	 * name $id for the same key.
	 */
	@SerializedName("$id")
	public String id;
	/**
	 * The flags are boxed Boolean, so a missing key or a JSON null leaves them null, and unboxing
	 * them directly in a condition would throw a NullPointerException.
	 */
	@SerializedName("Art136TUB")
	public Boolean art136TUB;
	@SerializedName("Art136TUBNote")
	public String art136TUBNote;
	@SerializedName("AreaSREP")
	public String areaSREP;
	@SerializedName("ComplianceOpinion")
	public String complianceOpinion;
	/**
	 * Dates are kept as the raw JSON strings and are never parsed here, so their format is
	 * whatever the server sends.
	 */
	@SerializedName("ComplianceOpinionDate")
	public String complianceOpinionDate;
	@SerializedName("ConsistencyOpinion")
	public String consistencyOpinion;
	@SerializedName("ConsistencyOpinionDate")
	public String consistencyOpinionDate;
	@SerializedName("ControlFunctionsOpinion")
	public Boolean controlFunctionsOpinion;
	@SerializedName("ControlFunctionsOpinionNote")
	public String controlFunctionsOpinionNote;
	@SerializedName("GreaterProminence")
	public Boolean greaterProminence;
	@SerializedName("GreaterProminenceNote")
	public String greaterProminenceNote;
	@SerializedName("InterventionType")
	public String interventionType;
	@SerializedName("OtherRelevances")
	public Boolean otherRelevances;
	@SerializedName("OtherRelevancesNote")
	public String otherRelevancesNote;
	@SerializedName("PPCC")
	public Boolean pPCC;
	@SerializedName("PPCCNote")
	public String pPCCNote;
	@SerializedName("Pianification")
	public String pianification;
	@SerializedName("PreviousDate")
	public String previousDate;
	@SerializedName("PreviousInfo")
	public String previousInfo;
	@SerializedName("PreviousOpenPoints")
	public String previousOpenPoints;
	@SerializedName("ProposingFunction")
	public String proposingFunction;
	@SerializedName("ProposingFunctionNote")
	public String proposingFunctionNote;
	@SerializedName("SREPCategory")
	public String sREPCategory;
	@SerializedName("SREPSubCategory")
	public String sREPSubCategory;
}
