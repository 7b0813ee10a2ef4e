/*
 * Logs in through Connector, then serves requests on a loopback server socket. Arguments are
 * username, password, demo flag, auto-login flag and the path of a port file. After a successful
 * login, the randomly assigned port is written to that file and each accepted client is handled on
 * its own thread by a RequestHandler sharing the one connector. Failures write a negative code to
 * the same file instead, so the reader can tell a port from an error.
 */
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Starter {
	
	/**
	 * Negative codes can't be mistaken for a bound port, which is always positive.
	 */
	private static final int INVALID_ARGUMENTS_COUNT = -1;
	private static final int LOGIN_CANCELLED_BY_USER = -2;
	private static final int UNHANDLED_ERROR = -3;
	private static final Logger _log = LoggerFactory.getLogger(Starter.class);
		
	public static void main(String[] args) {
		initLookAndFeel();
		if (args.length != 5) {
			_log.error("Unable to start because invalid number of arguments was specified.");
			// the port file path is only known when enough arguments were given
			if (args.length > 4)
				writePort2File(args[4], INVALID_ARGUMENTS_COUNT);
			return;
		}
		String portFilePath = args[4];
		try
		{
			String username = args[0];
			String password = args[1];
			// Only "true", in any letter case, counts as true. Any other text means false.
			boolean isDemo = args[2].equalsIgnoreCase("true");
			boolean autoLogin = args[3].equalsIgnoreCase("true");
			
			Connector connector = new Connector();
			connector.init();
			if (connector.connect(
					username, 
					password, 
					isDemo, 
					autoLogin
					))
			{
				// Port 0 lets the system pick a free port, backlog 0 uses the default, and binding
				// to loopback accepts local connections only.
				ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
				try
				{
					int port = server.getLocalPort();
					// A launcher that can't read the port can reach no client, so the program ends.
					if (!writePort2File(portFilePath, port))
						return;
					_log.debug(String.format("Server started on port %d.", port));
					// The loop never exits normally. A failed accept is logged and the loop keeps
					// serving.
					while(true)
					{
						try {
							Socket client = server.accept();
							new Thread(new RequestHandler(client, connector)).start();
						}
						catch(Exception ex) {
							_log.debug("Accept client failed: " + ex.toString());
						}
					}
				}
				finally
				{
					server.close();
				}
			}
			else
			{
				writePort2File(portFilePath, LOGIN_CANCELLED_BY_USER);
			}
		}
		catch(Exception ex) {
			_log.error(ex.toString());
			writePort2File(portFilePath, UNHANDLED_ERROR);
		}
	}
	
	private static void initLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			_log.error("Set look and fill failed: " + e.toString());
		}		
	}
	
	/**
	 * Overwrites the file with the value as ASCII decimal text, for example 51234 or -2. It
	 * returns false instead of throwing on any failure. The finally close runs after the normal
	 * close too, and its errors are ignored.
	 */
	private static boolean writePort2File(String fileName, int port) {
		FileOutputStream stream = null;
		try	{
			stream = new FileOutputStream(fileName);
			stream.write(Integer.toString(port).getBytes("US-ASCII"));
			stream.flush();
			stream.close();
			return true;
		}
		catch(Exception ex) {
			_log.error("Write port to file failed: " + ex.toString());
			return false;
		}
		finally {
			try {
				if (stream != null)
					stream.close();
			}
			catch(Exception ex) {}
		}
	}
}
