// Stand-in: the account of the com.dalralix.api stand-in.
package com.dalralix.api;

import java.util.Currency;

public interface IAccount
{
	String getAccountId();
	String getUserName();
	Currency getAccountCurrency();
	double getBalance();
	double getEquity();
	double getUsedMargin();
}
