// Stand-in: the sides of a quote in the com.dalralix.api stand-in.
package com.dalralix.api;

public enum OfferSide
{
	ASK, BID
}
