/*
 * Turns date strings such as "Wed, 15 Jan 2014 10:20:30 +0100" into Date objects. It also
 * describes the gap between two dates as a Spanish phrase of at most two units. The gap is
 * measured by stepping a Calendar copy forward a year, month or day at a time with elapsed. The
 * hours, minutes and seconds that remain are then taken from millisecond differences.
 */
package com.belleren.meneame.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateConverter {

    /**
     * Token indices into the split date string. In "Wed, 15 Jan 2014 10:20:30 +0100" the comma and
     * the following space leave an empty token at index 1, so day is 2, month 3, year 4 and the
     * time 5 to 7.
     */
    public static final int  DAY = 2;
    public static final int  YEAR = 4;
    public static final int  MONTH = 3;
    public static final int  HOUR = 5;
    public static final int  MINUTES = 6;
    public static final int  SECONDS = 7;

    /**
     * Counts the whole steps of field that fit from pDate up to pCurrent, working on a clone so
     * the caller's calendar does not move. It starts at -1 because the last add overshoots: from
     * the 10th to the 12th by days, the date goes 11, 12, 13 and the count ends at 2.
     */
    private static int elapsed (Calendar pDate, Calendar pCurrent, int field) {

      Calendar date = (Calendar) pDate.clone();
      int elapsed = -1;
      while (!date.after(pCurrent)) {
        date.add(field, 1);
        elapsed++;
      }
      return elapsed;
    }    

    public static Date stringDateToDate(String pDateString) {
        Date date = null;
        String[] splittedComponents = pDateString.split("[,:\\s]");
        // Nine tokens include the zone offset and eight lack it; the offset is never read, so the
        // time is parsed in the default zone. Any other count, an unknown month name or a parse
        // error returns null.
        if (splittedComponents.length == 9 || splittedComponents.length == 8) {
            String month ="";
            if (splittedComponents[MONTH].equals("Jan")) month = "01";            
            else if (splittedComponents[MONTH].equals("Feb")) month = "02";            
            else if (splittedComponents[MONTH].equals("Mar")) month = "03";            
            else if (splittedComponents[MONTH].equals("Apr")) month = "04";            
            else if (splittedComponents[MONTH].equals("May")) month = "05";            
            else if (splittedComponents[MONTH].equals("Jun")) month = "06";            
            else if (splittedComponents[MONTH].equals("Jul")) month = "07";            
            else if (splittedComponents[MONTH].equals("Aug")) month = "08";            
            else if (splittedComponents[MONTH].equals("Sep") || splittedComponents[MONTH].equals("Sept")) month = "09";            
            else if (splittedComponents[MONTH].equals("Oct")) month = "10";            
            else if (splittedComponents[MONTH].equals("Nov")) month = "11";            
            else if (splittedComponents[MONTH].equals("Dec")) month = "12";
            else
                return date;
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Rebuilds the parts as, for example, "15/01/2014 10:20:30" to fit the pattern above.
            String customDate = splittedComponents[DAY] + "/" + month + "/" + splittedComponents[YEAR] + " " + splittedComponents[HOUR] + ":" + splittedComponents[MINUTES] + ":" + splittedComponents[SECONDS];
            try {
                date = format.parse(customDate);
            } catch (ParseException e) {
            }            
        }
        return date;    
    }

    public static String getElapsedTimeString(Date pCurrentDate, Date pPubDate) {
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(pCurrentDate);
        Calendar pubDateCalendar = Calendar.getInstance();
        pubDateCalendar.setTime(pPubDate);
        Integer[] elapsedValues = new Integer[6];
        Calendar tempPubDateCalendar = (Calendar) pubDateCalendar.clone(); 
        // Each unit is added back onto the temporary calendar before the next is measured, so
        // every value is the remainder left after the larger units.
        elapsedValues[0] = elapsed(tempPubDateCalendar, currentCalendar, Calendar.YEAR);
        tempPubDateCalendar.add(Calendar.YEAR, elapsedValues[0]);
        elapsedValues[1] = elapsed(tempPubDateCalendar, currentCalendar, Calendar.MONTH);
        tempPubDateCalendar.add(Calendar.MONTH, elapsedValues[1]);
        elapsedValues[2] = elapsed(tempPubDateCalendar, currentCalendar, Calendar.DAY_OF_MONTH);
        tempPubDateCalendar.add(Calendar.DAY_OF_MONTH, elapsedValues[2]);
        // Once whole days are removed the gap is under one calendar day, so the millisecond
        // difference fits in an int before the division.
        elapsedValues[3] = (int) (currentCalendar.getTimeInMillis() - tempPubDateCalendar.getTimeInMillis()) / 3600000;
        tempPubDateCalendar.add(Calendar.HOUR, elapsedValues[3]);
        elapsedValues[4] = (int) (currentCalendar.getTimeInMillis() - tempPubDateCalendar.getTimeInMillis()) / 60000;
        tempPubDateCalendar.add(Calendar.MINUTE, elapsedValues[4]);
        elapsedValues[5] = (int) (currentCalendar.getTimeInMillis() - tempPubDateCalendar.getTimeInMillis()) / 1000;
        String [] intervals = {"años","meses","días","horas","minutos","segundos"};
        // Stops at the last-but-one unit so i+1 stays in range. It returns the first nonzero unit,
        // plus the next one when that is nonzero: 2 hours and 5 minutes gives "2 horas y 5
        // minutos", while 1 year and 0 months gives "1 años".
        for (int i=0 ; i < intervals.length -1; i++) {
            if (elapsedValues[i] != 0) {
                String string = elapsedValues[i] + " " + intervals[i] ;
                if (elapsedValues[i+1] != 0) 
                    string += " y " + elapsedValues[i+1] + " " + intervals[i+1];
                return string; 
            }
        }
        // Reached only when years through minutes are all zero; seconds are then reported even if
        // they are zero.
        return elapsedValues[intervals.length - 1] + " " + intervals[intervals.length - 1];
    }
}
