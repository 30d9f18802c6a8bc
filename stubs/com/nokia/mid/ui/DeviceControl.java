// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the lights and the
// vibrator are the phone's, so these do nothing here.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level) {}

    public static void startVibra(int freq, long duration) {}

    public static void stopVibra() {}
}
