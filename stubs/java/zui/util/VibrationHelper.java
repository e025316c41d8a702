// Stands in for the phone maker's framework vibration helper: plays short haptic pulses on the device's vibrator.
package zui.util;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationHelper {
    private final Vibrator mVibrator;

    public VibrationHelper(Context context) {
        mVibrator = context.getSystemService(Vibrator.class);
    }

    /**
     * Plays {@code pulses} pulses: the first lasts {@code firstOnMs} at {@code firstAmplitude},
     * the others {@code onMs} at {@code amplitude}, each after a pause ({@code firstOffMs} before
     * the first, {@code offMs} before the others). {@code repeat} is the waveform index to repeat
     * from, -1 for once. With {@code useAmplitude} false, or on a vibrator without amplitude
     * control, the default strength is used. Returns false when the device cannot vibrate.
     */
    public boolean startVibrationOrFail(int pulses, int firstOnMs, int onMs, int firstOffMs,
            int offMs, int firstAmplitude, int amplitude, int repeat, boolean useAmplitude) {
        if (mVibrator == null || !mVibrator.hasVibrator() || pulses <= 0) {
            return false;
        }
        boolean strength = useAmplitude && mVibrator.hasAmplitudeControl();
        long[] timings = new long[pulses * 2];
        int[] amplitudes = new int[pulses * 2];
        for (int i = 0; i < pulses; i++) {
            timings[2 * i] = i == 0 ? firstOffMs : offMs;
            timings[2 * i + 1] = i == 0 ? firstOnMs : onMs;
            amplitudes[2 * i + 1] = !strength ? VibrationEffect.DEFAULT_AMPLITUDE
                    : Math.max(1, Math.min(255, i == 0 ? firstAmplitude : amplitude));
        }
        try {
            mVibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, repeat));
            return true;
        } catch (SecurityException e) {
            // no VIBRATE permission
            return false;
        }
    }
}
