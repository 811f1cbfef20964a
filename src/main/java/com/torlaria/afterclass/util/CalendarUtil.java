/*
 * Produces "yyyy-MM-dd" strings for today and for the same day in each of the next two or three
 * months. The fourth entry is left out when today is day 01. For month 3, day 15 the result is
 * yyyy-03-15, yyyy-04-15, yyyy-05-15 and yyyy-06-15. Day numbers are copied unchanged into every
 * month.
 */
package com.torlaria.afterclass.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarUtil {

	
	public static List<String> getDateList(){
		SimpleDateFormat sd1=new SimpleDateFormat("yyyy"); 
		SimpleDateFormat sd2=new SimpleDateFormat("dd"); 
		SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd"); 
		List<String> list=new ArrayList<String>();
	 	Date now = new Date();
		// Date.getMonth() is zero-based, so 1 is added to get months 1 to 12.
		int nowMon=now.getMonth()+1;
		String yyyy = sd1.format(now);  
		String dd = sd2.format(now); 
		
		// Months 9 to 12 are written out by hand because three months ahead would pass December.
		// Those branches move later months into year+1.
		if(nowMon==9){
			list.add(sdformat.format(now));
			list.add(yyyy+"-10-"+dd);
			list.add(yyyy+"-11-"+dd);
			// On day 01 the list stops at three entries.
			if(!dd.equals("01")){
				list.add(yyyy+"-12-"+dd);
			}
		}else if(nowMon==10){
			list.add(yyyy+"-10-"+dd);
			list.add(yyyy+"-11-"+dd);
			list.add(yyyy+"-12-"+dd);
			if(!dd.equals("01")){
				list.add((Integer.parseInt(yyyy)+1)+"-01-"+dd);
			}	
		}else if(nowMon==11){
			list.add(yyyy+"-11-"+dd);
			list.add(yyyy+"-12-"+dd);
			list.add((Integer.parseInt(yyyy)+1)+"-01-"+dd);
			if(!dd.equals("01")){
				list.add((Integer.parseInt(yyyy)+1)+"-02-"+dd);
			}
		}else if(nowMon==12){
			list.add(yyyy+"-12-"+dd);
			list.add(Integer.parseInt(yyyy)+1+"-01-"+dd);
			list.add((Integer.parseInt(yyyy)+1)+"-02-"+dd);
			if(!dd.equals("01")){
				list.add(Integer.parseInt(yyyy)+1+"-03-"+dd);
			}
		}else{
			// Months 1 to 8 reach at most month 11, so no year change is needed here.
			list.add(yyyy+"-"+getMon(nowMon)+"-"+dd);
			list.add(yyyy+"-"+getMon(nowMon+1)+"-"+dd);
			list.add(yyyy+"-"+getMon(nowMon+2)+"-"+dd);
			if(!dd.equals("01")){
				list.add(yyyy+"-"+getMon(nowMon+3)+"-"+dd);
			}
		}		
		return list;
	}
	
	/**
	 * Pads to two digits: 7 becomes "07" and 12 stays "12".
	 */
	public static String getMon(int mon){
		String month;
		if(mon<10){
			month="0"+mon;
		}else{
			month=""+mon;
		}
		return month;
	}
}
