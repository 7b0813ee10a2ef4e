/**
 * Picks the BUY or SELL prefix of the engine's order command.
 */
enum OrderSide
{
	BUY,
	SELL
}
