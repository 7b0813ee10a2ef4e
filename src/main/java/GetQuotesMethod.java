/**
 * Which quotes make a bar: ASK or BID alone, LAST the mean of both.
 */
enum GetQuotesMethod
{
	LAST,
	ASK,
	BID
}
