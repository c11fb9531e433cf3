/*
 * Turns a server JSON reply into survey entries and orders them for display. fromJSON walks the
 * DATA.Surveys array and passes each object to getSurveyFromJson. That method fills every field
 * with its own fallback, then calls getIDHeaderLabel so that Priority is set from Status and Step.
 * sortSurveyList uses Priority and LastModify to group surveys by header and put the newest first
 * in each group. The three date formatters are static, so all instances share them.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda3.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey implements Serializable {

    private static final String TAG = Survey.class.getSimpleName();

    private static final String LABEL_SURHISTID = "SURHISTID";
    private static final String LABEL_PID = "PID";
    private static final String LABEL_SURTEMPID = "SURTEMPID";
    private static final String LABEL_HSURTEMPID = "HSURTEMPID";
    private static final String LABEL_Status = "Status";
    private static final String LABEL_Step = "Step";
    private static final String LABEL_LastModify = "LastModify";
    private static final String LABEL_DueDate = "DueDate";
    private static final String LABEL_GPID = "GPID";
    private static final String LABEL_PrincipalGroupNam = "PrincipalGroupName";
    private static final String LABEL_CPID = "CPID";
    private static final String LABEL_CompanyName = "CompanyName";
    private static final String LABEL_SurveyName = "SurveyName";
    private static final String LABEL_SurveyVersionLabel = "SurveyVersionLabel";
    private static final String LABEL_IsNewFeed = "IsNewFeed";

    public String SURHISTID;
    public String PID;
    public String SURTEMPID;
    public String HSURTEMPID;
    /**
     * Status and Step stay at -1 when the JSON lacks them or holds a non-integer, and
     * getIDHeaderLabel then matches no case.
     */
    public int Status;
    public int Step;
    public Date LastModify;
    public Date DueDate;
    public String GPID;
    public String PrincipalGroupName;
    public String CPID;
    public String CompanyName;
    public String SurveyName;
    public String SurveyVersionLabel;
    public boolean isNewFeed;

    /**
     * Null until getIDHeaderLabel matches a case: 2 means to complete, 1 to verify, 0 completed.
     * The comparator treats null as -1.
     */
    public Integer Priority;

    /**
     * Pattern for LastModify and DueDate as they arrive in the JSON. parse reads only as much text
     * as the pattern needs, so extra characters after the seconds are ignored.
     */
    private static SimpleDateFormat dtsf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", LocaleManager.locale);
    private static SimpleDateFormat dsf = new SimpleDateFormat("dd/MM/yyyy", LocaleManager.locale);
    private static SimpleDateFormat tsf = new SimpleDateFormat("HH:mm", LocaleManager.locale);

    /**
     * Returns the due day as dd/MM/yyyy, or an empty string when DueDate is null because it was
     * missing or unparsable.
     */
    public String getDueDateDateFormatted(){
        if (DueDate != null) {
            return dsf.format(DueDate);
        }
        return "";
    }

    /**
     * Same as above but only hour and minute, in 24-hour HH:mm form.
     */
    public String getDueDateTimeFormatted(){
        if (DueDate != null) {
            return tsf.format(DueDate);
        }
        return "";
    }

    // Sets Priority as a side effect and returns the header string resource (0 if none)
    public int getIDHeaderLabel(){
        int ret = 0;
        if (Status == 2){
            // Completato
            Priority = 0;
            ret = R.string.label_survey_completed;
        }
        else {
            // Only Status 1 with Step 1 or Step 0 gets a label here. Any other Step, or a Status
            // other than 1 and 2, returns 0 and leaves Priority as it was.
            if (Status == 1) {
                if (Step == 1) {
                    Priority = 2;
                    ret = R.string.label_survey_to_complete;
                }
                else if (Step == 0){
                    // Verificare
                    Priority = 1;
                    ret = R.string.label_survey_verify;
                }
            }
        }
        return ret;
    }

    /**
     * Expects an object holding DATA.Surveys. Invalid text, a missing key or a non-object element
     * throws JSONException, which is logged and makes the whole result null. An empty array gives
     * an empty list.
     */
    public static List<Survey> fromJSON(String content) {
        try {
            JSONObject retJson = new JSONObject(content);
            List<Survey> sur = new ArrayList<Survey>();
            JSONArray jta = retJson.getJSONObject("DATA").getJSONArray("Surveys");
            if (jta != null && jta.length() > 0) {
                for (int i = 0; i < jta.length(); i++){
                    sur.add(getSurveyFromJson(jta.getJSONObject(i)));
                }
            }
            return sur;

        } catch (JSONException ex){
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Each field is read in its own try, so one bad or absent key only resets that field: strings
     * to "", Status and Step to -1, dates to null, isNewFeed to false.
     */
    private static Survey getSurveyFromJson(JSONObject survey){
        Survey out = new Survey();
        try {
            out.SURHISTID = survey.getString(LABEL_SURHISTID);
        }
        catch (Exception ex){
            out.SURHISTID = "";
        }
        try {
            out.PID = survey.getString(LABEL_PID);
        }
        catch (Exception ex){
            out.PID = "";
        }
        try {
            out.SURTEMPID = survey.getString(LABEL_SURTEMPID);
        }
        catch (Exception ex){
            out.SURTEMPID = "";
        }
        try {
            out.HSURTEMPID = survey.getString(LABEL_HSURTEMPID);
        }
        catch (Exception ex){
            out.HSURTEMPID = "";
        }
        try {
            out.Status = survey.getInt(LABEL_Status);
        }
        catch (Exception ex){
            out.Status = -1;
        }
        try {
            out.Step = survey.getInt(LABEL_Step);
        }
        catch (Exception ex){
            out.Step = -1;
        }
        try {
            out.LastModify = dtsf.parse(survey.getString(LABEL_LastModify));
        }
        catch (Exception ex){
            out.LastModify = null;
        }
        try {
            out.DueDate = dtsf.parse(survey.getString(LABEL_DueDate));
        }
        catch (Exception ex){
            out.DueDate = null;
        }
        try {
            out.GPID = survey.getString(LABEL_GPID);
        }
        catch (Exception ex){
            out.GPID = "";
        }
        try {
            out.PrincipalGroupName = survey.getString(LABEL_PrincipalGroupNam);
        }
        catch (Exception ex){
            out.PrincipalGroupName = "";
        }
        try {
            out.CPID = survey.getString(LABEL_CPID);
        }
        catch (Exception ex){
            out.CPID = "";
        }
        try {
            out.CompanyName = survey.getString(LABEL_CompanyName);
        }
        catch (Exception ex){
            out.CompanyName = "";
        }
        try {
            out.SurveyName = survey.getString(LABEL_SurveyName);
        }
        catch (Exception ex){
            out.SurveyName = "";
        }
        try {
            out.SurveyVersionLabel = survey.getString(LABEL_SurveyVersionLabel);
        }
        catch (Exception ex){
            out.SurveyVersionLabel = "";
        }
        try {
            out.isNewFeed = survey.getBoolean(LABEL_IsNewFeed);
        }
        catch (Exception ex){
            out.isNewFeed = false;
        }
        // Called for its side effect: it sets Priority, which sortSurveyList compares. The
        // returned label is dropped here.
        out.getIDHeaderLabel();

        return out;
    }

    /**
     * Sorts the caller's list in place and in descending order, because the comparison result is
     * negated at the end.
     */
    public static void sortSurveyList(List<Survey> surveys){

        Collections.sort(surveys, new Comparator<Survey>() {
            @Override
            public int compare(Survey lhs, Survey rhs) {
                int ret = 0;
                // The same header label means the same group, so LastModify decides, with null
                // below any date. After negation, newer entries come first and nulls come last.
                if (lhs.getIDHeaderLabel() == rhs.getIDHeaderLabel()){
                    ret = lhs.LastModify == null ? (rhs.LastModify == null ? 0 : -1)
                            : (rhs.LastModify == null ? 1 : lhs.LastModify.compareTo(rhs.LastModify));
                }
                else {
                    // Different groups are ordered by Priority, with null taken as -1. Example:
                    // to-complete (2) against completed (0) gives 1, negated to -1, so to-complete
                    // goes first. The full order is to complete, verify, completed, then
                    // unlabelled.
                    ret = (lhs.Priority == null ? Integer.valueOf(-1) : lhs.Priority)
                            .compareTo(rhs.Priority == null ? Integer.valueOf(-1) : rhs.Priority);
                }
                return -ret;
            }
        });
    }
}
