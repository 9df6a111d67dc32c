// A stand-in for the Samsung phone API's backlight control, which MicroEmulator lacks: the
// emulated screen is always lit, so the request is ignored. It has just the member the game
// calls.
package com.samsung.util;

public class LCDLight {
    /** Asks for the backlight to stay on for duration milliseconds. */
    public static void on(int duration) {
    }
}
