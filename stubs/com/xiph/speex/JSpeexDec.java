/*
 * Stand-in for the JSpeex decoder's command-line class, which no registry serves under this
 * name: decode() turns Ogg Speex bytes into the bytes of a WAV file by handing on to
 * javasound-speex (a JSpeex port with a javax.sound service provider).
 */
package com.xiph.speex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class JSpeexDec {

	/**
	 * Decodes an Ogg Speex file.
	 * @param data the Ogg Speex file
	 * @return the same sound as a 16-bit PCM WAV file
	 */
	public static byte[] decode(byte[] data) throws IOException, UnsupportedAudioFileException {
		AudioInputStream speex = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
		AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, speex);
		// The WAV header needs the length, which a decoding stream does not know beforehand.
		byte[] samples = pcm.readAllBytes();
		AudioFormat format = pcm.getFormat();
		AudioInputStream whole = new AudioInputStream(new ByteArrayInputStream(samples), format,
				samples.length / format.getFrameSize());
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioSystem.write(whole, AudioFileFormat.Type.WAVE, wav);
		return wav.toByteArray();
	}
}
