/*
 * Holds one missed-call record: a calling number, a calling subaddress, a second number, a pi
 * byte, and a timestamp split into year, month, day, hour, minute and second. The constructor
 * passes each value through a private setter. String setters cut text longer than 32 characters,
 * and numeric setters log out-of-range values but keep them. Only the getters and setDebugFlags
 * are public, so the stored values cannot change after construction, and error logging for every
 * instance follows the shared DebugFlags.enabled flag.
 */
package com.prilevio.btrouter;

import android.util.Log;

public class MissedCallInfo {
  public static final String TAG = "BTComS_Pvp";
	private String cgNumber;
	private String cgSubAddress;
	private byte pi;
	private String ctNumber;
	private short year;
	private byte month;
	private byte day;
	private byte hour;
	private byte minute;
	private byte second;
	
	/**
	 * Every string argument must be non-null, because each string setter calls length() on it and
	 * would throw NullPointerException.
	 */
	public MissedCallInfo(String cgNumber, String cgSubAddress, String ctNumber, byte pi, short year, byte month, byte day, byte hour, byte minute, byte second) 
	{
    setCgNumber(cgNumber);
	  setCgSubAddress(cgSubAddress);
	  setCtNumber(ctNumber);
	  setPi(pi);
	  setYear(year);
	  setMonth(month);
	  setDay(day);
	  setHour(hour);
	  setMinute(minute);
	  setSecond(second);
  }

  private void setPi(byte pi) {
		this.pi = pi;
  }

	/**
	 * Keeps the first 32 characters: a 40-character number keeps characters 0 to 31 and, when
	 * debug logging is on, logs the original length 40.
	 */
	private void setCgNumber(String cgNumber) {
	  if( cgNumber.length() > 32 ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setCgNumber length error "+cgNumber.length());
      }
	    cgNumber = cgNumber.substring(0, 32);
	  }
	  this.cgNumber = cgNumber;
  }

	private void setYear(short year) {
    // Accepts 0 to 9999 (0x270F). A value outside that range is logged but still stored, so year
    // 10000 is kept as given.
    if( year < 0x0000 || year > 0x270F ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setYear year error "+year);
      }
    }
		this.year = year;
  }

	/**
	 * Month is 1-based: 0 or 13 is logged as an error and still stored, as the range checks in all
	 * these setters only log and never clamp or reject.
	 */
	private void setMonth(byte month) {
    if( month < 1 || month > 12 ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setMonth month error "+month);
      }
    }
		this.month = month;
  }

	private void setCgSubAddress(String cgSubAddress) {
	  if( cgSubAddress.length() > 32 ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setCgSubAddress length error "+cgSubAddress.length());
      }
      cgSubAddress = cgSubAddress.substring(0, 32);
	  }
		this.cgSubAddress = cgSubAddress;
  }

	/**
	 * Day is checked only against 1 to 31, not against the month, so day 31 in month 2 passes
	 * without a log.
	 */
	private void setDay(byte day) {
    if( day < 1 || day > 31 ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setDate date error "+day);
      }
    }
		this.day = day;
  }

  private void setCtNumber(String ctNumber) {
    if( ctNumber.length() > 32 ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setCtNumber length error "+ctNumber.length());
      }
      ctNumber = ctNumber.substring(0, 32);
    }
    this.ctNumber = ctNumber;
  }

	/**
	 * Hours run 0 to 23, while minutes and seconds below use 0 to 59.
	 */
	private void setHour(byte hour) {
    if( hour < 0 || hour > 23 ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setHour date error "+hour);
      }
    }
		this.hour = hour;
  }

	private void setMinute(byte minute) {
    if( minute < 0 || minute > 59 ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setMinute minute error "+minute);
      }
    }
		this.minute = minute;
  }

	private void setSecond(byte second) {
    if( second < 0 || second > 59 ) {
      if (DebugFlags.enabled && Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "setSecond second error "+second);
      }
    }
		this.second = second;
  }

  public String getCgNumber() {
    return cgNumber;
  }

  public String getCgSubAddress() {
    return cgSubAddress;
  }

  public String getCtNumber() {
    return ctNumber;
  }

  public byte getDay() {
    return day;
  }

  public byte getHour() {
    return hour;
  }

  public byte getMinute() {
    return minute;
  }

  public byte getMonth() {
    return month;
  }

  public byte getPi() {
    return pi;
  }

  public byte getSecond() {
    return second;
  }

  public short getYear() {
    return year;
  }

  /**
   * DebugFlags.enabled is read through the class, so this changes logging for every instance. It
   * becomes true when rxDebug is set and otherwise takes the value of detailDebug.
   */
  public void setDebugFlags(boolean rxDebug, boolean txDebug, boolean detailDebug) {
    DebugFlags.enabled = rxDebug ? true : detailDebug;
  }

  /**
   * Output begins with the label MissedCallList and two spaces, followed by bracketed name=value
   * pairs in field declaration order. Byte and short values print as signed decimals, so second 5
   * prints as second=5.
   */
  @Override
	public String toString() {
	  StringBuilder sb = new StringBuilder();
	  sb.append("MissedCallList  ");
    sb.append("[cgNumber=");
    sb.append(cgNumber);
    sb.append(", cgSubAddress=");
    sb.append(cgSubAddress);
    sb.append(", pi=");
    sb.append(Byte.toString(pi));
    sb.append(", ctNumber=");
    sb.append(ctNumber);
    sb.append(", year=");
    sb.append(Short.toString(year));
    sb.append(", month=");
    sb.append(Byte.toString(month));
    sb.append(", day=");
    sb.append(Byte.toString(day));
    sb.append(", hour=");
    sb.append(Byte.toString(hour));
    sb.append(", minute=");
    sb.append(Byte.toString(minute));
    sb.append(", second=");
    sb.append(Byte.toString(second));
    sb.append("]");
	  return sb.toString();
	}
}
