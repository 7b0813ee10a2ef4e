/*
 * Manages one client session. init obtains the client and installs a system listener. connect logs
 * in and starts an empty strategy whose context later feeds history loaders, and disconnect stops
 * that strategy. The listener keeps a status field that moves between DISCONNECTED, CONNECTED and
 * RECONNECTING, and tells registered listeners about reconnect attempts and recoveries. init must
 * run before connect, and again after disconnect, since disconnect drops the client.
 */
import com.dalralix.api.IContext;
import com.dalralix.api.JFException;
import com.dalralix.api.system.ClientFactory;
import com.dalralix.api.system.IClient;
import com.dalralix.api.system.ISystemListener;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Connector
{
	private static final Logger _log = LoggerFactory.getLogger(Connector.class);
	private IClient _client = null;
	private EmptyStrategy _strategy = null;
	/**
	 * Id returned by startStrategy, used by disconnect to stop it; 0 while no strategy runs.
	 */
	private long _runningStrategyId = 0;
	/**
	 * Written by the client's system listener callbacks as well as by init and disconnect.
	 */
	private ConnectionStatus _connStatus = ConnectionStatus.DISCONNECTED;
	
	private final EventListenerList _eventListeners = new EventListenerList();
	
	public void addConnectionStatusListener(IConnectionStatusListener listener)
	{
		_eventListeners.add(IConnectionStatusListener.class, listener);
	}
	
	public void removeConnectionStatusListener(IConnectionStatusListener listener)
	{
		_eventListeners.remove(IConnectionStatusListener.class, listener);
	}
	
	/**
	 * Only CONNECTED and RECONNECTING reach listeners; DISCONNECTED falls to the default branch
	 * and notifies nobody.
	 */
	private void fireConnectionStatusChanged(ConnectionStatus connectionStatus)
	{
		IConnectionStatusListener[] listeners = 
			_eventListeners.getListeners(IConnectionStatusListener.class);
		
		if(listeners == null) return;
		
		for(IConnectionStatusListener listener : listeners)
		{
			switch (connectionStatus)
			{
				case CONNECTED:
					listener.onConnected();
					break;
				case RECONNECTING:
					listener.onReconnecting();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Resets status to DISCONNECTED so the first onConnect after login does not fire a CONNECTED
	 * event; only a recovery from RECONNECTING does.
	 */
	public void init() throws ClassNotFoundException, Exception
	{
		_connStatus = ConnectionStatus.DISCONNECTED;
		
		synchronized(this)
		{
			_client = ClientFactory.getDefaultInstance();
			_client.setSystemListener(new ISystemListener()
			{
				public void onStart(long processId)
				{
					_log.info("Strategy started: " + processId);
				}
				
				public void onStop(long processId)
				{
					_log.info("Strategy stoped: " + processId);
				}
				
				public void onConnect()
				{
					// Fires only when recovering from a drop, so each CONNECTED event listeners
					// see follows an earlier RECONNECTING one.
					if(_connStatus == ConnectionStatus.RECONNECTING)
					{
						fireConnectionStatusChanged(ConnectionStatus.CONNECTED);
					}
					
					_connStatus = ConnectionStatus.CONNECTED;
					_log.debug("Connection established.");
				}
				
				public void onDisconnect()
				{
					// A drop after disconnect() or before the first successful connect is ignored,
					// so no reconnect is attempted.
					if(_connStatus == ConnectionStatus.DISCONNECTED)
					{
						return;
					}
					
					_log.debug("Connection lost. Reconnecting...");
					_connStatus = ConnectionStatus.RECONNECTING;
					fireConnectionStatusChanged(_connStatus);
					// The next onConnect then sees RECONNECTING and notifies listeners of the
					// recovery.
					_client.reconnect();
				}
			});
		}
	}

	/**
	 * Chooses between two fixed login addresses by the demo flag; connect passes the result to the
	 * client when auto-logging in.
	 */
	public static String getLoginUrl(boolean isDemo)
	{
		return isDemo ? 
				"https://www.dalralix.com/client/demo/jclient/jforex.jnlp" :  
				"https://www.dalralix.com/client/live/jclient/jforex.jnlp";
	}
	
	/**
	 * Returns false only when the login dialog is cancelled, and true once the client is connected
	 * and the strategy runs. With autoLogin, a failed direct connect shows an error and then falls
	 * back to the dialog.
	 */
	public boolean connect(String username, String password, boolean isDemo, boolean autoLogin) 
		throws JFException, Exception
	{
		String url = getLoginUrl(isDemo);
		boolean showLoginDialog = true;
		
		if(autoLogin)
		{
			try
			{
				_client.connect(url, username, password);
				showLoginDialog = false;
			}
			catch(Exception ex)
			{
				_log.error("Autologin failed: " + ex.toString());
				String warning = "Login failed. Check your credentials in the connection settings.\n" +
						"'Auto Login' is not compatible with accounts which use PIN codes.\n" +
						"If PIN code is set for your account please uncheck 'Auto Login' option in connection settings.";
				JOptionPane.showMessageDialog(null, warning, "DalraLix", JOptionPane.ERROR_MESSAGE);
			}
		}
		
		if(showLoginDialog)
		{
			//show the login dialog
			LoginDialog dlg = new LoginDialog(_client, username, password, isDemo);
			dlg.setLocationRelativeTo(null);
			try
			{
				if(dlg.showDialog() != JOptionPane.OK_OPTION)
				{
					return false;
				}
			}
			finally
			{
				dlg.dispose();
			}
			
		}

		//wait & loop until we're connected
		//(in the login dialog process we have provided user with an opportunity to cancel the connection)
		while(!_client.isConnected())
		{
			Thread.sleep(100);
		}
		
		// The strategy is started only once per session, so a repeated connect reuses the running
		// one and its context.
		if(_strategy == null)
		{			
			_strategy = new EmptyStrategy();
			_runningStrategyId = _client.startStrategy(_strategy);
		}
		
		return true;
	}

	public void disconnect()
	{
		synchronized (this)
		{
			if(_strategy != null)
			{
				// Status is set to DISCONNECTED before stopping, so any later onDisconnect is
				// ignored instead of starting a reconnect.
				_connStatus = ConnectionStatus.DISCONNECTED;
				_client.stopStrategy(_runningStrategyId);
				_strategy = null;
				_runningStrategyId = 0;
				// Dropping the client means init must run again before the next connect.
				_client = null;
			}
		}
	}
	
	public ConnectionStatus getStatus()
	{
		synchronized (this)
		{
			return _connStatus;	
		}
	}
	
	/**
	 * Returns null until connect has started the strategy, and again after disconnect.
	 */
	private IContext getContext()
	{
		synchronized (this)
		{
			if(_strategy == null)
			{
				return null;
			}
			
			return _strategy.getContext();
		}
	}
	
	public EmptyStrategy getStrategy()
	{
		synchronized (this)
		{
			return _strategy;
		}
	}
	
	/**
	 * A loader made while no strategy runs holds a null context and answers every request with an
	 * empty list.
	 */
	public HistoryLoader createHistoryLoader()
	{
		return new HistoryLoader(getContext());
	}
}
