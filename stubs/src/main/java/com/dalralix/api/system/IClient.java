// Stand-in: the client of the com.dalralix.api stand-in.
package com.dalralix.api.system;

import com.dalralix.api.IStrategy;

import java.awt.image.BufferedImage;

public interface IClient
{
	void setSystemListener(ISystemListener listener);

	void connect(String url, String username, String password) throws Exception;

	/** pin is the code of the last captcha image served. */
	void connect(String url, String username, String password, String pin) throws Exception;

	boolean isConnected();

	void reconnect();

	/** Hands the strategy its context, then returns its process id. */
	long startStrategy(IStrategy strategy) throws Exception;

	void stopStrategy(long processId);

	BufferedImage getCaptchaImage(String url) throws Exception;
}
