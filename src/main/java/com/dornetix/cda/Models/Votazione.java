/*
 * Builds polls from JSON, each tied to the mid and mpid the caller passes, together with their
 * possible answers and the votes already cast. The list form parses each object through the single
 * form and drops nulls. The single form reads each field with its own fallback, then hands
 * DetailList and VoteList to VotazioneRisposta with the upper-cased poll id. Votes whose pid
 * equals the current principal's pid also have their pdid added to risposteUtente.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Votazione {

    public String mid;
    public String mpid;
    public int sortNum;
    public String pollId;
    public String titolo;
    public String descrizione;
    public boolean checkbox;
    public int tipologia;
    public int status;
    public Date createdOn;
    public Date openedOn;
    public int multipleItemMinNum;
    public int multipleItemMaxNum;
    public boolean isNewFeed;

    /**
     * The three lists start empty, so they stay non-null when DetailList or VoteList is absent.
     */
    public List<String> risposteUtente = new ArrayList<String>();
    public List<VotazioneRisposta> rispostePossibili = new ArrayList<VotazioneRisposta>();
    public List<VotazioneRisposta> voteList = new ArrayList<VotazioneRisposta>();

    public static ArrayList<Votazione> fromJSON(JSONArray jta, String mid, String mpid) {
        // A null array gives null, and any exception while reading an element makes the whole list
        // null rather than partial.
        if (jta == null) { return null; }
        ArrayList<Votazione> posts = new ArrayList<Votazione>();
        try {
            if (jta.length() > 0) {
                for (int i = 0; i < jta.length(); i++){
                    Votazione votazione = Votazione.fromJSON(jta.getJSONObject(i), mid, mpid);
                    if (votazione != null){
                        posts.add(votazione);
                    }
                }
            }
            return posts;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing votazione list");
            return null;
        }
    }

    public static Votazione fromJSON(JSONObject jto, String mid, String mpid)  {
        if (jto == null) { return null; }
        Votazione votazione = new Votazione();
        votazione.mid = mid;
        votazione.mpid = mpid;
        try {
            try {
                // Upper-cased before being handed to each VotazioneRisposta as its pollId.
                votazione.pollId = jto.getString("PollID").toUpperCase();
            } catch (Exception ex2){
                votazione.pollId = "";
            }

            try {
                votazione.titolo = jto.getString("ShortDescr");
            } catch (Exception ex2) {
                votazione.titolo = "";
            }
            try {
                votazione.descrizione = jto.getString("LongDescr");
            } catch (Exception ex2) {
                votazione.descrizione = "";
            }
            try {
                // A missing or non-integer PollType falls back to 3; the other numeric fields fall
                // back to 0 and the flags to false.
                votazione.tipologia = jto.getInt("PollType");
            } catch (Exception ex2) {
                votazione.tipologia = 3;
            }
            try {
                votazione.checkbox = jto.getBoolean("CheckBox");
            } catch (Exception ex2) {
                votazione.checkbox = false;
            }
            try {
                votazione.multipleItemMinNum = jto.getInt("MultipleItemMinNum");
            } catch (Exception ex2) {
                votazione.multipleItemMinNum = 0;
            }
            try {
                votazione.multipleItemMaxNum = jto.getInt("MultipleItemMaxNum");
            } catch (Exception ex2) {
                votazione.multipleItemMaxNum = 0;
            }
            try {
                votazione.status = jto.getInt("Status");
            } catch (Exception ex2) {
                votazione.status = 0;
            }
            try {
                votazione.sortNum = jto.getInt("SortN");
            } catch (Exception ex2) {
                votazione.sortNum = 0;
            }
            try {
                // A failure in DateUtils.parseUtcDate leaves the date null, the same as a missing
                // key.
                votazione.createdOn = DateUtils.parseUtcDate(jto.getString("CreatedOn"));
            } catch (Exception ex2) {
                votazione.createdOn = null;
            }
            try {
                votazione.openedOn = DateUtils.parseUtcDate(jto.getString("OpenedOn"));
            } catch (Exception ex2) {
                votazione.openedOn = null;
            }
            try {
                votazione.isNewFeed = jto.getBoolean("IsNewFeed");
            } catch (Exception ex2) {
                votazione.isNewFeed = false;
            }
            // getJSONArray throws if the key holds a non-array value, and that exception reaches
            // the outer catch, so the whole poll becomes null.
            if (jto.has("DetailList")){
                votazione.rispostePossibili = VotazioneRisposta.fromJSON(jto.getJSONArray("DetailList"), votazione.pollId);
            }
            if (jto.has("VoteList")){
                List<VotazioneRisposta> voteList = VotazioneRisposta.fromJSON(jto.getJSONArray("VoteList"), votazione.pollId);
                // VotazioneRisposta.fromJSON returns null when an element is not an object.
                // Iterating that null then throws, and the outer catch turns the poll into null as
                // well.
                for (VotazioneRisposta vr : voteList){
                    if (!StringUtils.isBlank(vr.pid)) {
                        votazione.voteList.add(vr);
                    }
                    // vr.pid is never null because it defaults to "", but it is upper-cased and
                    // equals is case-sensitive, so the principal's pid must be in the same case to
                    // match. A null app state or principal throws into the outer catch.
                    if (!StringUtils.isBlank(vr.pdid)) {
                        // Answers given by the current user
                        if (vr.pid.equals(App.getInstance().state.principal.pid)){
                            votazione.risposteUtente.add(vr.pdid);
                        }
                    }
                }
            }

            return  votazione;

        } catch (Exception e){
            Log.d("ERROR: ", "json parser votazione");
            return null;
        }

    }
}
