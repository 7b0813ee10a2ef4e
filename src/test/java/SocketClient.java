import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the program as a user does, through Starter.main, and speaks its socket protocol.
 */
final class SocketClient
{
	static
	{
		System.setProperty("dalralix.feed.step.ms", "200");
	}
	
	private static int _sharedPort;
	private final Socket _socket;
	private final DataInputStream _in;
	private final OutputStream _out;
	
	SocketClient(int port) throws Exception
	{
		_socket = new Socket(InetAddress.getLoopbackAddress(), port);
		_socket.setSoTimeout(5000);
		_in = new DataInputStream(_socket.getInputStream());
		_out = _socket.getOutputStream();
	}
	
	/** Runs Starter.main on its own thread with the arguments and a new port file, which it returns. */
	static Path start(String... args) throws Exception
	{
		Path portFile = Files.createTempFile("port", ".txt");
		String[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = portFile.toString();
		Thread thread = new Thread(() -> Starter.main(all));
		thread.setDaemon(true);
		thread.start();
		return portFile;
	}
	
	/** Waits for Starter to write the port file. */
	static String result(Path portFile) throws Exception
	{
		for (int i = 0; i < 100 && Files.size(portFile) == 0; i++)
			Thread.sleep(100);
		return Files.readString(portFile);
	}
	
	/** A new connection to the one program that these tests share, logged in automatically. */
	static synchronized SocketClient connect() throws Exception
	{
		if (_sharedPort == 0)
			_sharedPort = Integer.parseInt(result(start("demo", "demo", "true", "true")));
		return new SocketClient(_sharedPort);
	}
	
	void send(String request) throws Exception
	{
		byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
		_out.write(bytes.length);
		_out.write(bytes);
		_out.flush();
	}
	
	String receive() throws Exception
	{
		byte[] length = new byte[4];
		_in.readFully(length);
		byte[] answer = new byte[(length[0] & 0xff) | (length[1] & 0xff) << 8 | (length[2] & 0xff) << 16 | length[3] << 24];
		_in.readFully(answer);
		return new String(answer, StandardCharsets.US_ASCII);
	}
	
	String ask(String request) throws Exception
	{
		send(request);
		return receive();
	}
	
	/** The next answer that starts with prefix; the ones before it are skipped. */
	String receive(String prefix) throws Exception
	{
		for (;;)
		{
			String answer = receive();
			if (answer.startsWith(prefix))
				return answer;
		}
	}
	
	/** Every answer that comes within the time. */
	List<String> receiveFor(long milliseconds) throws Exception
	{
		List<String> answers = new ArrayList<String>();
		long end = System.currentTimeMillis() + milliseconds;
		while (System.currentTimeMillis() < end)
		{
			_socket.setSoTimeout((int)Math.max(1, end - System.currentTimeMillis()));
			try
			{
				answers.add(receive());
			}
			catch (SocketTimeoutException ex)
			{
				break;
			}
		}
		_socket.setSoTimeout(5000);
		return answers;
	}
}
