/*
 * Tests a TonePlayer end to end. One shared player listens on a daemon thread. Tests send it
 * 8-byte UDP commands on loopback port 25255, then check what it prints to the captured standard
 * output and what lands in target/tones.raw. Output piles up across tests and is never cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.BeforeClass;
import org.junit.Test;

public class TonePlayerTest
{
	private static final ByteArrayOutputStream m_Output = new ByteArrayOutputStream();						// What the player prints
	private static TonePlayer m_Player;																		// One player: its socket stays bound

	@BeforeClass
	public static void startListening() throws Exception
	{
		System.setProperty("toneplayer.address", "127.0.0.1");
		// Redirected before the player is built so its first messages land in m_Output; autoflush
		// pushes each println through at once.
		System.setOut(new PrintStream(m_Output, true));
		m_Player = new TonePlayer();																		// Opens the sound line, as main does
		Thread listener = new Thread(new Runnable()
		{
			@Override public void run() { try { m_Player.listenForTones(); } catch (Exception e) { e.printStackTrace(); } }
		});
		// Daemon, so the blocking listen loop cannot keep the JVM alive after the tests end.
		listener.setDaemon(true);
		listener.start();
	}

	@Test
	public void startsAndListens() throws Exception
	{
		assertTrue(waitFor("Ready to play tones..."));
	}

	@Test
	public void playsToneOnCommand() throws Exception
	{
		File raw    = new File("target/tones.raw");
		// Only bytes written past this offset belong to this test's tone.
		long before = raw.length();
		send(1000, 1000);
		assertTrue(waitFor("Playing: f=1000, duration=1000"));
		Thread.sleep(200);
		send(13000, 1000);																				// The file plugin holds back the last buffer until more follows
		// Waits up to about 5 seconds for SAMPLE_RATE new bytes, the size buildTone's result is
		// compared at.
		for (int i = 0; i < 50 && raw.length() < before + TonePlayer.SAMPLE_RATE; i++)
			Thread.sleep(100);
		byte[] played = new byte[TonePlayer.SAMPLE_RATE];
		try (RandomAccessFile file = new RandomAccessFile(raw, "r"))
		{
			file.seek(before);
			file.readFully(played);
		}
		assertArrayEquals(m_Player.buildTone(1000), played);
	}

	@Test
	public void ignoresDurationOutOfRangeAndKeepsListening() throws Exception
	{
		send(1000, -1);
		send(1000, 1001);
		send(1000, 0);
		assertTrue(waitFor("Playing: f=1000, duration=0"));
		// Limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence; 2
		// means -1 and 1001 were rejected while 0 played.
		assertEquals(2, m_Output.toString().split("Ignoring tone: duration out of range", -1).length - 1);
	}

	@Test
	public void buildsPitchFromF()
	{
		assertEquals(440, cycles(m_Player.buildTone(1000)));
		assertEquals(880, cycles(m_Player.buildTone(13000)));
	}

	private static int cycles(byte[] sound)
	{
		int count = 0;
		for (int i = 1; i < sound.length; i++)
			if (sound[i - 1] >= 0 && sound[i] < 0)																// One falling zero crossing per cycle
				count++;
		return count;
	}

	private static boolean waitFor(String text) throws InterruptedException
	{
		// Polls 50 times at 100 ms; text printed by earlier tests also matches.
		for (int i = 0; i < 50 && !m_Output.toString().contains(text); i++)
			Thread.sleep(100);
		return m_Output.toString().contains(text);
	}

	private static void send(int f, int duration) throws Exception
	{
		// Keeps a packet from reaching the port before the listener is ready.
		assertTrue(waitFor("Ready to play tones..."));
		// f then duration, each a 4-byte little-endian int.
		byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(f).putInt(duration).array();
		try (DatagramSocket socket = new DatagramSocket())
		{
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 25255));
		}
	}
}
