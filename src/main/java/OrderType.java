/**
 * Any name but MARKET is appended to the side's prefix, e.g. BUYLIMIT.
 */
enum OrderType
{
	MARKET,
	LIMIT,
	STOP,
	STOPLIMIT
}
