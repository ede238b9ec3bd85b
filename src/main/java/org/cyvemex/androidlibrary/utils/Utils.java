/*
 * Computes the difference between two dates in whole units; DAY is the only unit.
 */
package org.cyvemex.androidlibrary.utils;

import java.util.Date;

public class Utils {
	public enum DiffType { DAY };
	
	public static Integer getDateDifference(DiffType diffType, Date d1, Date d2) {
		Long diffTime = d2.getTime() - d1.getTime();
	    
	    Integer difference = null;
	    
		switch(diffType){
			case DAY:
				// Integer division truncates toward zero: 36 hours gives 1, and d2 before d1 gives
				// a negative count.
				difference = (int) (diffTime/(1000 * 60 * 60 * 24));
		    break;
		}
		
		return difference;
	}
}
