package com.dornetix.cda.Models;

import com.dornetix.cda.Utils.DateUtils;

import java.util.Date;

/**
 * A feed item the user has seen, queued by AppState.markObjectRead and sent with the read-feed
 * requests.
 */
public class ReadObject {
    public String objectId;
    public int objectType;
    public String mid;
    public String mpid;
    public Date dateTime;

    public String getDatetimeUTC() {
        return DateUtils.formatIsoUtc(dateTime);
    }
}
