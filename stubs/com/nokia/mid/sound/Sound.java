/*
 * Stand-in for the Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves: a plain stand-in
 * for the handset's tone player. It accepts the tune and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }
}
