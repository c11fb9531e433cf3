/*
 * Parses a poll's answer options or cast votes from JSON and tags each with the poll id the caller
 * supplies. The list form drops null entries and turns any exception into a null list. The single
 * form reads each field with its own fallback.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class VotazioneRisposta {

    public String id;
    public String pollId;
    public String pdid;
    public String pid;
    public String titolo;
    public int tipologia;
    public int sortNum;
    public String percentage;

    /**
     * A null array gives null and an empty one an empty list. Votazione iterates a VoteList result
     * directly, so a null here reaches its loop.
     */
    public static ArrayList<VotazioneRisposta> fromJSON(JSONArray jta, String pollId) {
        if (jta == null) { return null; }
        ArrayList<VotazioneRisposta> posts = new ArrayList<VotazioneRisposta>();
        try {
            if (jta.length() > 0) {
                for (int i = 0; i < jta.length(); i++){
                    VotazioneRisposta risposta = VotazioneRisposta.fromJSON(jta.getJSONObject(i), pollId);
                    if (risposta != null){
                        posts.add(risposta);
                    }
                }
            }
            return posts;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing votazione list");
            return null;
        }
    }

    public static VotazioneRisposta fromJSON(JSONObject jto, String pollId)  {
        if (jto == null) { return null; }
        VotazioneRisposta risposta = new VotazioneRisposta();
        // A fresh random UUID is made on every parse, so the same JSON item parsed twice gets two
        // different ids.
        risposta.id = UUID.randomUUID().toString();
        risposta.pollId = pollId;
        try {
            try {
                // PDID and PID are upper-cased; a missing PDID becomes "0" and a missing PID an
                // empty string.
                risposta.pdid = jto.getString("PDID").toUpperCase();
            } catch (Exception ex2){
                risposta.pdid = "0";
            }
            try {
                risposta.pid = jto.getString("PID").toUpperCase();
            } catch (Exception ex2){
                risposta.pid = "";
            }
            try {
                risposta.titolo = jto.getString("ShortDescr");
            } catch (Exception ex2) {
                risposta.titolo = "";
            }
            try {
                // OptionType defaults to 1, and SortN to 0, when missing or not an integer.
                risposta.tipologia = jto.getInt("OptionType");
            } catch (Exception ex2) {
                risposta.tipologia = 1;
            }
            try {
                risposta.sortNum = jto.getInt("SortN");
            } catch (Exception ex2) {
                risposta.sortNum = 0;
            }
            try {
                // Kept as text, not as a number, and set to "0" when absent.
                risposta.percentage = jto.getString("Percentage");
            } catch (Exception ex2) {
                risposta.percentage = "0";
            }

        } catch (Exception e){
            Log.d("ERROR: ", "json parser votazione");
            return null;
        }

        return risposta;
    }
}
