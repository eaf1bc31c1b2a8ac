/*
 * Holds a target instant built from calendar fields and the milliseconds left until it, measured
 * against the clock at construction and again on each updateRemaining call.
 */
package zalvirex.api;

import android.text.format.Time;

public class Countdown {

    public long targetMillis = 0;
    private long remainingMillis;

    /**
     * month is zero-based, as android.text.format.Time.set expects, so 0 is the first month of the
     * year.
     */
    public Countdown(int year, int month, int day, int hour, int minute, int second){

        Time eventTime = new Time();
        eventTime.set(second, minute, hour, day, month, year);
        eventTime.normalize(true);
        targetMillis = eventTime.toMillis(true);

        Time nowTime = new Time();
        nowTime.setToNow();
        nowTime.normalize(true);
        long nowMillis = nowTime.toMillis(true);

        // Negative once the target has passed.
        remainingMillis = targetMillis - nowMillis;

    }
    public void updateRemaining(){
        Time nowTime = new Time();
        nowTime.setToNow();
        nowTime.normalize(true);
        long nowMillis = nowTime.toMillis(true);

        remainingMillis = targetMillis - nowMillis;
    }

    public long getTargetMillis(){return targetMillis;}
    public long getRemainingMillis(){return remainingMillis;}

}
