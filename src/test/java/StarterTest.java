/*
 * Starts the program and talks to it over its socket to check start-up and the control requests. A
 * start takes four arguments plus a port file. The program writes its listening port into that
 * file, or -1 when the argument count is wrong. The tests cover error answers to malformed
 * requests, Close ending one connection while Stop ends the process, and status notices around a
 * connection drop.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StarterTest
{
	@Test
	void autoLoginWritesTheListeningPort() throws Exception
	{
		String port = SocketClient.result(SocketClient.start("demo", "demo", "true", "true"));
		// The written text is also the failure message, so a non-numeric answer shows up in the
		// report.
		assertTrue(port.matches("\\d+"), port);
		assertEquals("true", new SocketClient(Integer.parseInt(port)).ask("IsValidSymbol;EUR/USD"));
	}
	
	@Test
	void wrongNumberOfArgumentsWritesMinusOne() throws Exception
	{
		Path portFile = Files.createTempFile("port", ".txt");
		// Six arguments, one more than the four plus port file that stopEndsTheProgram passes, so
		// the program writes -1 in place of a port.
		Starter.main(new String[] { "demo", "demo", "true", "true", portFile.toString(), "extra" });
		assertEquals("-1", Files.readString(portFile));
	}
	
	@Test
	void controlRequests() throws Exception
	{
		SocketClient client = SocketClient.connect();
		client.send("Heartbeat");
		// Heartbeat was sent without waiting, and the next answer read must be the one for X.
		assertEquals("Error;Unknown request command: 'X'", client.ask("X"));
		assertEquals("Error;Invalid number of parameters for subscribe request.", client.ask("Subscribe"));
		assertEquals("Error;Invalid number of parameters for get ticks request", client.ask("Ticks;EUR/USD"));
		client.send("Close");
		assertThrows(EOFException.class, client::receive);
		// A new connection still gets answers after Close, so Close ended only the first
		// connection.
		assertEquals("false", SocketClient.connect().ask("IsValidSymbol;ABC"));
	}
	
	@Test
	void stopEndsTheProgram() throws Exception
	{
		Path portFile = Files.createTempFile("port", ".txt");
		// A separate JVM, so that Stop can end it without ending the test run. Its output goes to
		// /dev/null so an unread, full pipe cannot stall the child.
		Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Starter",
				"demo", "demo", "true", "true", portFile.toString()).redirectOutput(new File("/dev/null"))
				.redirectErrorStream(true).start();
		SocketClient client = new SocketClient(Integer.parseInt(SocketClient.result(portFile)));
		client.send("Stop");
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}
	
	@Test
	void connectionStatusFollowsADrop() throws Exception
	{
		System.setProperty("dalralix.drop.seconds", "1");
		try
		{
			int port = Integer.parseInt(SocketClient.result(SocketClient.start("demo", "demo", "true", "true")));
			SocketClient client = new SocketClient(port);
			client.send("SubscribeConnectionStatus");
			client.receive("ConnectionStatus;Reconnecting");
			System.clearProperty("dalralix.drop.seconds");
			assertEquals("ConnectionStatus;Connected", client.receive());
			assertEquals("true", client.ask("IsValidSymbol;USD/JPY"));
		}
		finally
		{
			// Cleared again here so that a failed assertion does not leave the drop setting on for
			// later tests in this JVM.
			System.clearProperty("dalralix.drop.seconds");
		}
	}
}
