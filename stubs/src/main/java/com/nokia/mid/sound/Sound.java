/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device, so
 * this plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(int frequency, long duration) {
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

}
