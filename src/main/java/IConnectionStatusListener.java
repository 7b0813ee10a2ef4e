import java.util.EventListener;

/**
 * Hears Connector lose the connection and get it back.
 */
interface IConnectionStatusListener extends EventListener
{
	void onConnected();
	
	void onReconnecting();
}
