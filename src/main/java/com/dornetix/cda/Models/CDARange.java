package com.dornetix.cda.Models;

import com.dornetix.cda.Utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Range of serial IDs, from lower to greater.
 * */
public class CDARange implements Serializable {

	private long _lower;
	private long _greater;
	private Date _openDate;

	/**
	 * Requires lower strictly below greater, else IllegalArgumentException: [5,5] is rejected. The
	 * open date is fixed at construction.
	 */
	public CDARange(long lower, long greater) {
		super();
		_openDate			= new Date(); // set as now
		_lower 				= lower;
		_greater 			= greater;
		if(_lower >= _greater)
			throw new IllegalArgumentException("_lower can't be greater or equal than _greater value");
	}

	/**
	 * Check if the given long value is greater than the greater limit of the range.
	 *
	 * @param newSerial The serial to check.
	 *
	 * @return True if the given long value is greater.
	 * */
	private boolean checkIsGreaterThanMax(long newSerial)
	{
		return newSerial > _greater;
	}

	/**
	 * Check if the given long value is lower than the lower limit of the range. Negative values are never lower.
	 *
	 * @param newSerial The serial to check.
	 *
	 * @return True if the given long value is lower than.
	 * */
	private boolean checkIsLowerThanMin(long newSerial)
	{
		// Negative serials never count as below the range.
		if(newSerial < 0)
			return false;

		return newSerial < _lower;
	}

	/**
	 * Check if the given long value is contain is a part of a Range.
	 *
	 * @param number The serial to check.
	 *
	 * @return True if the given number is contained.
	 * */
	private boolean isInRange(long number)
	{	
		// Both bounds inclusive: [5,10] contains 5 and 10.
		return number >= _lower && number <= _greater;
	}

	/**
	 * Check if the range given collides with current instance.
	 *
	 * @param range The given range to check.
	 *
	 * @return True if the given range collides.
	 * */
	private boolean overlapRange(CDARange range)
	{
		// Endpoints are checked both ways, so containment and shared endpoints count. [1,5] and
		// [5,9] overlap; [1,4] and [5,9] do not.
		return isInRange(range.get_lower()) || isInRange(range.get_greater()) ||
			   range.isInRange(this.get_lower()) || range.isInRange(this.get_greater());
	}

	/**
	 * Check if the range given is contain inside the current range instance.
	 *
	 * @param range The given range to check.
	 *
	 * @return True if the given range is contained.
	 * */
	private boolean isInRange(CDARange range)
	{
		return range.get_lower() >= _lower && range.get_greater() <= _greater;
	}

	/**
	 * Serialized json object of the CDA Range. It is an object with 3 fields:
	 *
	 * <ul>
	 *     <li>StartRange: Lower serial range value.</li>
	 *     <li>EndRange: Greater serial range value.</li>
	 *     <li>OpenDate: Datetime of the record.</li>
	 * </ul>
	 *
	 * @return The json object
	 *
	 * @throws JSONException
	 * */
    public JSONObject getJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

		// OpenDate is the construction time in ISO form with milliseconds.
		jsonObject.put("OpenDate", DateUtils.formatIsoDateTimeMillis(_openDate));
        jsonObject.put("StartRange", _lower);
        jsonObject.put("EndRange", _greater);

        return jsonObject;
    }

	/**
	 * Returns the greater limit of the range.
	 *
	 * @return The greater limit value.
	 * */
	public long get_greater() {
		return _greater;
	}

	/**
	 * Returns the lower limit of the range.
	 *
	 * @return The lower limit value.
	 * */
	public long get_lower() {
		return _lower;
	}

	/**
	 * Check the long value is an increment of the greater value too.
	 *
	 * @param value The long value.
	 *
	 * @return True if the value is a new greater, otherwise False.
	 * */
	public boolean isInRangeAndUpdate(long value)
	{
		if(checkIsGreaterThanMax(value))
		{
			set_greater(value);
			return true;
		}
		return false;
	}

	/**
	 * Merges two different ranges if they collides.
	 *
	 * @param range The range to merge.
	 *
	 * @return The merged range or null if the two ranges don't collides.
	 * */
	public CDARange mergeRange(CDARange range)
	{
		// When one range contains the other, the containing instance itself is returned, not a
		// copy. Otherwise a new range is built. Example: [1,5] merged with [4,9] gives a new
		// [1,9].
		if( !overlapRange(range) )
			return null;

		// no need to merge
		if( isInRange(range) )
			return this;
		if( range.isInRange(this))
			return range;
		
		// The other range extends below this one, so keep its lower bound and this upper bound.
		if(checkIsLowerThanMin(range.get_lower()) || range.checkIsGreaterThanMax(get_greater()))
		{
			return new CDARange(range.get_lower(), get_greater());
		}

		if(checkIsGreaterThanMax(range.get_greater()) || range.checkIsLowerThanMin(get_lower()))
		{
			return new CDARange(get_lower(), range.get_greater());
		}

		return null;
	}

	/**
	 * Update the greater value of the range to a new value given.
	 *
	 * @param _greater The new greater.
	 * */
	public void set_greater(long _greater) {
		this._greater = _greater;
	}

	/**
	 * Update the lower value of the range to a new value given.
	 *
	 * @param _lower The new lower.
	 * */
	public void set_lower(long _lower) {
		this._lower = _lower;
	}

	/**
	 * Create and return a string representation of CDA Range.
	 *
	 * @return The string representation.
	 * */
	@Override
	public String toString() {
		return String.format("[%s] Lower: %s\tGreater: %s", DateUtils.formatIsoDateTimeMillis(_openDate), _lower, _greater);
	}
	
	
	
}
