// A stand-in for the Samsung phone API's backlight control, which MicroEmulator lacks: it only
// remembers the last request, so the game compiles and runs in the emulator. It has just the
// members the game calls.
package com.samsung.util;

public class LCDLight {
    /** Milliseconds of the last on() request (0 while never asked). */
    public static int lastDuration;

    private LCDLight() {
    }

    /** Asks for the backlight to stay on for duration milliseconds. */
    public static void on(int duration) {
        lastDuration = duration;
    }
}
