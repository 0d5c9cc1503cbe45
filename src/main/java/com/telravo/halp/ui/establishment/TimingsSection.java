/*
 * Builds an HTML listing of opening hours from a JSON object whose keys are day names and whose
 * values are arrays of sessions, or null. While building it, getTimings also works out an open
 * status for the current day. It collects today's "Open Time" and "Break Time" sessions, and
 * processStatus checks the current clock time against them through isTimeBetweenTwoTime.
 * getOpenStatus stays null until getTimings has run on a non-null object, so call getTimings
 * first.
 */
package com.telravo.halp.ui.establishment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimingsSection {

    private JSONObject jsonTimings;
    /**
     * Today's "Open Time" sessions; each getTimings call on a non-null object replaces this list,
     * and listBreakTimes too.
     */
    private ArrayList<TimeDO> listOpenTimes;
    /**
     * Holds "Open Now", "Break Time" or "Closed", or "" when today has no sessions or has an "On
     * Demand" session.
     */
    private String openStatus;
    private ArrayList<TimeDO> listBreakTimes;

    public TimingsSection(JSONObject jsonTimings) {
        this.jsonTimings = jsonTimings;
    }

    public String getTimings() throws JSONException {
        if(jsonTimings != null) {
            // The keys are copied into a list so the loop can tell when it reaches the last day
            // and skip the trailing separator; days appear in the order keys() returns them.
            Iterator<?> keys = jsonTimings.keys();
            ArrayList<String> keyList = new ArrayList<>();
            while(keys.hasNext()){
                String key = (String)keys.next();
                keyList.add(key);
            }
            System.out.println(keyList);

            // Gives the upper-case US short day name, such as "TUE", which is compared to each key
            // without regard to case.
            String currentDayString = getCurrentDayString();
            System.out.println(currentDayString);

            boolean isTodayOnDemand = false;
            boolean isTodayAvailable = false;

            StringBuilder builder = new StringBuilder();
            listOpenTimes = new ArrayList<>();
            listBreakTimes = new ArrayList<>();
            for(int i = 0; i < keyList.size(); i++) {
                // A closed day maps to null and has no sessions.
                JSONArray array = jsonTimings.isNull(keyList.get(i)) ? new JSONArray() : jsonTimings.getJSONArray(keyList.get(i));
                int openTimeCount = 0;
                for(int j = 0; j < array.length(); j++) {
                    JSONObject jsonObj = array.getJSONObject(j);
                    String start_time = jsonObj.getString("start_time");
                    String end_time = jsonObj.getString("end_time");
                    String session = jsonObj.getString("session");

                    // Only the key matching today feeds the status lists, and a session of any
                    // kind, even an unrecognised one, marks today as available.
                    if(currentDayString.equalsIgnoreCase(keyList.get(i))) {
                        isTodayAvailable = true;
                        TimeDO timeDO = new TimeDO();
                        timeDO.start_time = start_time;
                        timeDO.end_time = end_time;
                        timeDO.session = session;
                        if(session.equalsIgnoreCase("Open Time")) {
                            listOpenTimes.add(timeDO);
                        } else  if(session.equalsIgnoreCase("Break Time")) {
                            listBreakTimes.add(timeDO);
                        } else   if(session.equalsIgnoreCase("On Demand")) {
                            isTodayOnDemand = true;
                        }
                    }
                    // Only "Open Time" and "On Demand" sessions are shown; break times feed the
                    // status only. The first open session of a day is prefixed with the day, so
                    // MON 16:00:00-21:00:00 gives "MON :  04:00 PM - 09:00 PM<br>". Later ones get
                    // eight non-breaking spaces so they line up beneath it.
                    if(session.equalsIgnoreCase("Open Time")) {
                        String dayTag = keyList.get(i) + " : ";
                        openTimeCount++;
                        if(openTimeCount > 1) {
                            dayTag = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
                        }
                        builder.append( dayTag +
                                " " + get12HrsTimeString(start_time) + " - " + get12HrsTimeString(end_time)+"<br>");
                    } else  if(session.equalsIgnoreCase("On Demand")) {
                        builder.append( keyList.get(i) + " : "
                                + "On Demand " +"<br>");
                    }
                }
                // Days are separated by an extra break, with none after the last; a null day adds
                // only this separator.
                if(i<keyList.size()-1) {
                    builder.append("<br>");
                }
            }

            // The status is set only when today has sessions and none of them is "On Demand".
            if(isTodayAvailable && !isTodayOnDemand) {
                processStatus(listOpenTimes, listBreakTimes);

            } else {
                setOpenStatus("");

            }

            System.out.println("Time : " + builder.toString());
            return builder.toString();
        }
        return "";
    }

    /**
     * A break takes priority: open sessions are checked only when the current time is in no break.
     * A ParseException is printed and the loop goes on. A time not in HH:mm:ss form raises
     * IllegalArgumentException, which leaves getTimings.
     */
    private void processStatus(ArrayList<TimeDO> listOpenTimes, ArrayList<TimeDO> listBreakTimes) {
        boolean isBreakTime = false;
        boolean isOpenTime = false;
        if(listBreakTimes != null && listBreakTimes.size() > 0) {
            for(int i = 0; i < listBreakTimes.size(); i++) {
                TimeDO breakTimeDO = listBreakTimes.get(i);
                String startBreakTime = breakTimeDO.start_time;
                String endBreakTime = breakTimeDO.end_time;
                // The clock is read again on each pass, in the default time zone, in the same
                // HH:mm:ss form that isTimeBetweenTwoTime accepts.
                DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                Calendar cal = Calendar.getInstance();
                String currentTime = dateFormat.format(cal.getTime());
                System.out.println(currentTime);
                try {
                    boolean isLiesBetween = isTimeBetweenTwoTime(startBreakTime, endBreakTime, currentTime);
                    System.out.println(isLiesBetween);
                    if(isLiesBetween) {
                        isBreakTime = true;
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        if(!isBreakTime) {
            if(listOpenTimes != null && listOpenTimes.size() > 0) {
                for(int i = 0; i < listOpenTimes.size(); i++) {
                    TimeDO openTimeDO = listOpenTimes.get(i);
                    String startOpenTime = openTimeDO.start_time;
                    String endOpenTime = openTimeDO.end_time;
                    DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                    Calendar cal = Calendar.getInstance();
                    String currentTime = dateFormat.format(cal.getTime());
                    System.out.println(currentTime);

                    try {
                        boolean isLiesBetween = isTimeBetweenTwoTime(startOpenTime, endOpenTime, currentTime);
                        System.out.println(isLiesBetween);
                        if (isLiesBetween) {
                            isOpenTime = true;
                            break;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // With no matching break and no matching open session, for example when today lists only
        // breaks that are not in progress, the status is "Closed".
        if (isBreakTime) {
            setOpenStatus("Break Time");
        } else if(isOpenTime) {
            setOpenStatus("Open Now");
        } else {
            setOpenStatus("Closed");
        }
    }

    public String getOpenStatus() {
        return openStatus;
    }

    private void setOpenStatus(String openStatus) {
        this.openStatus = openStatus;
    }

    //{"SAT":null,"SUN":null,"WED":null,"THU":null,"FRI":null,"MON":[{"end_time":"21:00:00","session":"Open Time","start_time":"16:00:00"}],"TUE":[{"end_time":"05:00:00","session":"Open Time","start_time":"12:00:00"},{"end_time":"15:30:00","session":"Break Time","start_time":"14:10:00"},{"end_time":"14:05:00","session":"Break Time","start_time":"13:10:00"},{"end_time":"15:19:00","session":"On Demand","start_time":"15:06:00"}]}

    private String getCurrentDayString() {
        Calendar calendar = Calendar.getInstance();
        // Pattern "E" with Locale.US gives a three-letter name such as "Tue", upper-cased to match
        // keys like "TUE".
        SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.US);
        return dayFormat.format(calendar.getTime()).toUpperCase();
    }

    /**
     * Converts a 24-hour time to a 12-hour one: "16:00:00" becomes "04:00 PM" and "12:00:00"
     * becomes "12:00 PM". On a parse failure it prints the stack trace and returns "".
     */
    private String get12HrsTimeString(String time24Hrs) {
        String s = "";
        try {
            DateFormat f1 = new SimpleDateFormat("HH:mm:ss"); //HH for hour of the day (0 - 23)
            Date d = f1.parse(time24Hrs);
            DateFormat f2 = new SimpleDateFormat("hh:mm a");
            s = f2.format(d).toUpperCase(); // "12:18 AM"
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Tests whether currentTime lies in the half-open range from initialTime, inclusive, to
     * finalTime, exclusive. Every value must match HH:mm:ss with two-digit fields, or
     * IllegalArgumentException is thrown.
     */
    private boolean isTimeBetweenTwoTime(String initialTime, String finalTime,
                                        String currentTime) throws ParseException {
        String reg = "^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$";
        if (initialTime.matches(reg) && finalTime.matches(reg) && currentTime.matches(reg)) {
            boolean valid = false;
            //Start Time
            java.util.Date inTime = new SimpleDateFormat("HH:mm:ss").parse(initialTime);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(inTime);

            //Current Time
            java.util.Date checkTime = new SimpleDateFormat("HH:mm:ss").parse(currentTime);
            Calendar calendar3 = Calendar.getInstance();
            calendar3.setTime(checkTime);

            //End Time
            java.util.Date finTime = new SimpleDateFormat("HH:mm:ss").parse(finalTime);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(finTime);

            // Range crosses midnight: the end time and an after-midnight current time fall on the next day
            if (finalTime.compareTo(initialTime) < 0) {
                calendar2.add(Calendar.DATE, 1);
                if (currentTime.compareTo(initialTime) < 0) {
                    calendar3.add(Calendar.DATE, 1);
                }
            }

            java.util.Date actualTime = calendar3.getTime();
            // The start counts as inside the range through the equality test; the end does not.
            if ((actualTime.after(calendar1.getTime()) ||
                    actualTime.compareTo(calendar1.getTime()) == 0)
                    && actualTime.before(calendar2.getTime())) {
                valid = true;
            }
            return valid;

        } else {
            throw new IllegalArgumentException("Not a valid time, expecting HH:MM:SS format");
        }
    }

    /**
     * Plain holder for one session; its fields start as "" and getTimings fills them from the
     * JSON.
     */
    class TimeDO{
        public String start_time = "";
        public String end_time = "";
        public String session = "";
    }
}
