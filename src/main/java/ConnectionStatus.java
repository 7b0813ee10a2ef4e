/**
 * The state of the connection that Connector keeps.
 */
enum ConnectionStatus
{
	DISCONNECTED,
	CONNECTED,
	RECONNECTING
}
