/*
 * Plain data holder for an event's ids, dates, action and one column name and value.
 */
package com.dornetix.cda.Models;

import java.util.Date;

public class CDAEvent {
	public String evid;
	public Date creationDate;
	public String creatorId;
	public String cpid;
	public String pid;	
	public Date modifiedDate;
	public String action;
	
	public String columnName;
	public String columnValue;
	public String descr;
}
