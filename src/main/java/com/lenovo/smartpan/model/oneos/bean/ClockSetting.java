/*
 * Holds one power on/off schedule and passes it between screens as a Parcelable. The days are kept
 * as a bit mask, and getWeekInfo turns that mask into display text through string resources. The
 * Parcel constructor and writeToParcel must keep the same field order. The setters let a screen
 * edit the schedule in place before it is sent on.
 */
package com.lenovo.smartpan.model.oneos.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;

/**
 * The device's automatic power on/off schedule (clock app): power-on and power-off times "HH:mm"
 * and the days as a bit mask, bit 0 (1) = Monday ... bit 5 (32) = Saturday, bit 6 (64) = Sunday;
 * so 31 = Monday to Friday, 96 = weekend, 127 = every day.
 */
public class ClockSetting implements Parcelable {
    /**
     * These masks match getWeekInfo only by exact equality; a superset such as 63 (Monday to
     * Saturday) is not one of them.
     */
    private static final int MASK_MON_TO_FRI = 31;
    private static final int MASK_WEEKEND = 96;
    private static final int MASK_EVERY_DAY = 127;
    /**
     * Index i names the day of bit i, so the order must stay Monday to Sunday for the mask loop to
     * be right.
     */
    private static final int[] DAY_NAMES = new int[]{
            R.string.recording_day_1, R.string.recording_day_2, R.string.recording_day_3,
            R.string.recording_day_4, R.string.recording_day_5, R.string.recording_day_6,
            R.string.recording_day_7,
    };

    private int week;
    private String timeOn;
    private String timeOff;

    public ClockSetting(int week, String timeOn, String timeOff) {
        this.week = week;
        this.timeOn = timeOn;
        this.timeOff = timeOff;
    }

    /**
     * Reads the int and then the two strings in the order writeToParcel writes them; changing one
     * side without the other corrupts the values.
     */
    protected ClockSetting(Parcel in) {
        week = in.readInt();
        timeOn = in.readString();
        timeOff = in.readString();
    }

    public static final Creator<ClockSetting> CREATOR = new Creator<ClockSetting>() {
        @Override
        public ClockSetting createFromParcel(Parcel in) {
            return new ClockSetting(in);
        }

        @Override
        public ClockSetting[] newArray(int size) {
            return new ClockSetting[size];
        }
    };

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public String getTimeOn() {
        return timeOn;
    }

    public void setTimeOn(String timeOn) {
        this.timeOn = timeOn;
    }

    public String getTimeOff() {
        return timeOff;
    }

    public void setTimeOff(String timeOff) {
        this.timeOff = timeOff;
    }

    /**
     * The days as text: the preset names for Monday to Friday, the weekend and every day, "not
     * set" for no day, else the day names from Monday to Sunday.
     */
    public String getWeekInfo() {
        // The application context is used, so no caller context is needed and the text follows the
        // app's current locale.
        Context context = MyApplication.getAppContext();
        // Exact preset masks and 0 are tried first; any other mask falls through to the per-day
        // loop.
        switch (week) {
            case MASK_MON_TO_FRI:
                return context.getString(R.string.recording_mon_to_fri);
            case MASK_WEEKEND:
                return context.getString(R.string.recording_week_day);
            case MASK_EVERY_DAY:
                return context.getString(R.string.recording_every_day);
            case 0:
                return context.getString(R.string.recording_no_set);
            default:
                StringBuilder builder = new StringBuilder();
                // Only bits 0 to 6 are tested; for example week 5 has bits 0 and 2 and gives the
                // Monday and Wednesday names joined by a space, while 128 sets no tested bit and
                // yields an empty string.
                for (int i = 0; i < DAY_NAMES.length; i++) {
                    if ((week & (1 << i)) != 0) {
                        if (builder.length() > 0) {
                            builder.append(" ");
                        }
                        builder.append(context.getString(DAY_NAMES[i]));
                    }
                }
                return builder.toString();
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(week);
        dest.writeString(timeOn);
        dest.writeString(timeOff);
    }

    @Override
    public String toString() {
        return "ClockSetting{week=" + week + ", timeOn='" + timeOn + "', timeOff='" + timeOff + "'}";
    }
}
