/*
 * Holds one cleaning record's time, area, duration, status, MAC, map code and image path, with
 * helpers that delete the image file at LOCATION and tell whether the record is more than 30 days
 * old by calendar days.
 */
package com.ixtetia.legee7;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CleanRecord {
	public long ID;
	public String DATETIME;
	public String AREA;
	public String SPENTTIME;
	public String STATUS;
	public String MAC;
	public String MAPCODE;
	public String LOCATION;
	public long getID() {
		return ID;
	}
	public void setID(long iD) {
		ID = iD;
	}
	public String getDATETIME() {
		return DATETIME;
	}
	public void setDATETIME(String dATETIME) {
		DATETIME = dATETIME;
	}
	public String getAREA() {
		return AREA;
	}
	public void setAREA(String aREA) {
		AREA = aREA;
	}
	public String getSPENTTIME() {
		return SPENTTIME;
	}
	public void setSPENTTIME(String sPENTTIME) {
		SPENTTIME = sPENTTIME;
	}
	public String getSTATUS() {
		return STATUS;
	}
	public void setSTATUS(String sTATUS) {
		STATUS = sTATUS;
	}
	public String getMAC() {
		return MAC;
	}
	public void setMAC(String mAC) {
		MAC = mAC;
	}
	public String getMAPCODE() {
		return MAPCODE;
	}
	public void setMAPCODE(String mAPCODE) {
		MAPCODE = mAPCODE;
	}
	public String getLOCATION() {
		return LOCATION;
	}
	public void setLOCATION(String lOCATION) {
		LOCATION = lOCATION;
	}
	
	public void deleteImage(){
		 // LOCATION must be non-null, since the File constructor throws on null; if plain delete
		 // leaves the file, its canonical path is tried, and errors are only printed.
		 File file = new File(getLOCATION());
		 if(file.exists()){
			file.delete();
			if(file.exists()){
				try {
					file.getCanonicalFile().delete();
					
				} catch (Exception e) {
					e.printStackTrace();					
				}
			}
		 }
	}
	
	public Boolean isOutOfDay(){
			try {
				SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				// DATETIME must match "yyyy-MM-dd HH:mm"; an unparseable value yields false.
				// Formatting and reparsing now drops seconds so both dates share that precision.
				Date date = si.parse(si.format(new Date(System.currentTimeMillis())));
				int nDay = getBetweenDay(si.parse(getDATETIME()), date);
				if(nDay > 30){
					return true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return false;
			
		}
		
	
    /**
     * Counts calendar-day boundaries: the day-of-year difference plus each whole year's length
     * from older's year up to newer's. Day 365 of a 365-day year to day 1 of the next gives 1 -
     * 365 + 365 = 1. Expects older's year not to be after newer's.
     */
    public static int getBetweenDay(Date older, Date newer){
       Date start=older;
        Date end=newer;
        Calendar cstart=new GregorianCalendar();
        cstart.setTime(start);
        Calendar cend=new GregorianCalendar();
        cend.setTime(end);
        int interval=cend.get(Calendar.DAY_OF_YEAR)-cstart.get(Calendar.DAY_OF_YEAR);
        System.out.println("days="+interval);
        int yearstart=cstart.get(Calendar.YEAR);
        int yearend=cend.get(Calendar.YEAR);
        if(yearstart!= yearend){
            int doe=0;
            do{
                doe+=cstart.getActualMaximum(Calendar.DAY_OF_YEAR);
                cstart.add(Calendar.YEAR, 1);
            }while (cstart.get(Calendar.YEAR)!=yearend);
            interval+=doe;
        }
        return interval;

    }
	
}
