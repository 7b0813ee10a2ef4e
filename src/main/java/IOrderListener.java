import com.dalralix.api.IOrder;

/**
 * Hears what happens to the client's orders (by the client's id) and to the positions.
 */
interface IOrderListener
{
	void onOrderSubmitRejected(String orderId, String rejectReason);
	
	void onOrderCancelRejected(String orderId, String rejectReason);
	
	void onOrderChanged(IOrder order, double commission, String orderMessage);
	
	void onPositionChanged(IOrder order, double commissionChange);
}
