import com.dalralix.api.IMessage;

/**
 * Hears every message: one about an order as a broker message, any other as a datafeed message.
 */
interface IMessageListener
{
	void onDatafeedMessage(String message, IMessage.Type messageType);
	
	void onBrokerMessage(String message, IMessage.Type messageType);
}
