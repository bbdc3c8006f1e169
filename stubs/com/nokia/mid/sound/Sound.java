// Stand-in for the Nokia UI API's Sound (com.nokia.mid.sound), which no registry serves:
// the phone's buzzer, played through MIDP 2.0's Manager.playTone.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound {
	private int freq;
	private long duration;
	private int gain = 255;

	public Sound(int freq, long duration) {
		init(freq, duration);
	}

	public void init(int freq, long duration) {
		this.freq = freq;
		this.duration = duration;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	/**
	 * loops is ignored here; the Nokia class repeats the sound.
	 */
	public void play(int loops) {
		// MIDI note from the frequency: 69 is A4, 440 Hz, and 12 notes an octave
		int note = (int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2));
		try {
			Manager.playTone(note, (int) duration, gain * 100 / 255);
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
