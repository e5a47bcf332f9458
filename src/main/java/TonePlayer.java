import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class TonePlayer
{
	private SourceDataLine  m_SourceLine;																					// Output device
	public static final int SAMPLE_RATE = 16384;																			// Sample rate (samples per second)
	
	public static void main(String[] args) throws LineUnavailableException, IOException 
	{
		TonePlayer player = new TonePlayer();																				// Create TonePlayer
		player.listenForTones();																							// Listen for incoming tone commands and play them
		player.m_SourceLine.drain();
		player.m_SourceLine.close();
	}
	
	TonePlayer() throws LineUnavailableException 
	{
		AudioFormat af = new AudioFormat(SAMPLE_RATE, 8, 1, true, true);												// (samples per second, bits per sample, mono, signed data, big endian)
		m_SourceLine   = AudioSystem.getSourceDataLine(af);																	// Get interface to the soundcard, using the given AudioFormat
		// A buffer of SAMPLE_RATE bytes holds one second of 8-bit mono audio.
		m_SourceLine.open(af, SAMPLE_RATE);																					// Make sure the source line is open and capable of handling what we want to play
		m_SourceLine.start();
	}
	
	private void play(byte[] note, int duration)
	{
		// Duration is in milliseconds and each 8-bit mono sample is one byte, so 500 ms gives
		// 16384 * 500 / 1000 = 8192 bytes. The long product keeps large durations from overflowing
		// int.
		long bytes = (long)SAMPLE_RATE * duration / 1000;
		// The tone holds one second of samples, so negative durations or ones over 1000 ms play
		// nothing.
		if (bytes < 0 || bytes > note.length)
			return;
		m_SourceLine.write(note, 0, (int)bytes);
	}
	
	public void listenForTones() throws IOException
	{
		DatagramSocket socket       = new DatagramSocket(25255, InetAddress.getByName(System.getProperty("toneplayer.address", "192.168.0.1")));						
		byte[]         receiveData  = new byte[1024];																			// Allocate memory for 256 integers
		DatagramPacket receivePacket= new DatagramPacket(receiveData, 0, receiveData.length);								// Create a packet for receiving data
		ByteBuffer     byteBuffer   = ByteBuffer.wrap(receiveData);															// Wrap receiveData in byteBuffer so we can extract integers from it
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		IntBuffer      intBuffer    = byteBuffer.asIntBuffer();
		intBuffer.mark();																									// Mark the beginning of the buffer

		socket.setSoTimeout(0);																								// Set no timeout - wait forever.
		socket.setReceiveBufferSize(1024);																					// Make sure that UDP data isn't discarded - allocate enough receive memory
		
		System.out.println("Ready to play tones...");
		System.out.println("press ctrl-C to exit.");

		while (true) 
		{
			socket.receive(receivePacket);																					// Wait here until we get a UDP packet
			// Back to the mark at position 0, so each packet is read from its start as two
			// little-endian ints: f, then duration.
			intBuffer.reset();
			int f              = intBuffer.get();
			final int duration = intBuffer.get();
			System.out.println("Playing: f=" + f + ", duration=" + duration);
			final byte[] note = buildTone(f);														// Build the note
			// Same limit as play, checked here so no thread starts for a tone that would be
			// skipped.
			if (duration < 0 || (long)SAMPLE_RATE * duration / 1000 > note.length)
			{
				System.out.println("Ignoring tone: duration out of range");
				continue;
			}
			new Thread(new Runnable()
			{
				@Override public void run() { play(note, duration); }
			}).start();					// Use a thread to play the note. Buffered output to sound device
		}
	}
	
	byte[] buildTone(double f)
	{
		// f / 1000 counts semitones from A440, offset by one: f = 1000 gives 440 Hz, f = 13000
		// gives 880 Hz.
		f    /= 1000;
		byte[] sound = new byte[1 * SAMPLE_RATE];
		double frequency = 440;
		frequency *= Math.pow(2, (f - 1) / 12);
		// Samples per cycle; 440 Hz gives about 37.2.
		double wavelength = SAMPLE_RATE / frequency;

		// Scaling by 127 keeps peaks inside the signed 8-bit range.
		for (int i = 0; i < sound.length; i++) 
			sound[i] = (byte)(Math.sin(2 * Math.PI * i / wavelength) * 127);

		return sound;
	}
}
