/*
 * Holds a duration and a fail-cause code, and flattens them into two fields joined by the
 * separator inherited from CheckinModel.
 */
package com.motorola.fmplayer.checkin.model;

public class CheckinRecord extends CheckinModel {

    private long duration = -1;
    private int failCause = -1;

    public CheckinRecord(long duration, int failCause) {
        this.duration = duration;
        this.failCause = failCause;
    }

    public long getDuration() {
        return duration;
    }

    public int getFailCause() {
        return failCause;
    }

    @Override
    public String toCompressedFormat() {
        StringBuilder value = new StringBuilder();
        // A negative value, such as the -1 default, leaves its field empty. For example, duration
        // 120 with failCause -1 gives 120, then the separator, then nothing.
        if (duration >= 0) {
            value.append(duration);
        }
        value.append(LIST_SEPARATOR_INTERNAL);
        if (failCause >= 0) {
            value.append(failCause);
        }

        return value.toString();
    }
}
