/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The lights are a
 * device, so this does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
    }

}
