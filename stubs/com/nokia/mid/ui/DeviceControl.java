/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves (nor MicroEmulator's own
 * Nokia module). This machine has no vibration motor: startVibra prints one line with both values,
 * so a run shows whether the game asked to vibrate.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("vibra: frequency " + freq + ", duration " + duration + " ms");
    }
}
