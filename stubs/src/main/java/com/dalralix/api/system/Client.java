// Stand-in: the client of the com.dalralix.api stand-in and the server behind it. It contacts no
// network address: the login URL only tells demo from live. Accounts, the connection drop and the
// feed step come from dalralix-stub.properties. All strategy calls run on one thread.
package com.dalralix.api.system;

import com.dalralix.api.Context;
import com.dalralix.api.Engine;
import com.dalralix.api.IContext;
import com.dalralix.api.IMessage;
import com.dalralix.api.IStrategy;
import com.dalralix.api.Instrument;
import com.dalralix.api.PriceModel;
import com.dalralix.api.Settings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class Client implements IClient
{
	private static final String CaptchaLetters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private final ScheduledExecutorService _thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "dalralix-strategies");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<Long, Running> _running = new ConcurrentHashMap<Long, Running>();
	private final AtomicLong _lastProcessId = new AtomicLong();
	private final SecureRandom _random = new SecureRandom();
	private volatile ISystemListener _listener;
	private volatile boolean _connected;
	private volatile Engine _engine;
	private volatile String _captcha;

	private record Running(IStrategy strategy, IContext context) {}

	Client()
	{
		long step = PriceModel.step();
		_thread.scheduleAtFixedRate(this::feed, step, step, TimeUnit.MILLISECONDS);
	}

	public void setSystemListener(ISystemListener listener)
	{
		_listener = listener;
	}

	public void connect(String url, String username, String password) throws Exception
	{
		String accounts = Settings.get(url.contains("/demo/") ? "demo.accounts" : "live.accounts");
		if (!Arrays.asList(accounts.split(",")).contains(username + ":" + password))
			throw new JFAuthenticationException("Invalid username or password.");
		synchronized (this)
		{
			if (_engine == null || !username.equals(_engine.getUserName()))
				_engine = new Engine(username, this::post);
		}
		onConnected();
	}

	public void connect(String url, String username, String password, String pin) throws Exception
	{
		if (_captcha == null || !_captcha.equals(pin))
			throw new JFAuthenticationException("Invalid security code.");
		connect(url, username, password);
	}

	public boolean isConnected()
	{
		return _connected;
	}

	/** Each connect loses the connection again after the drop setting's seconds, when it is set. */
	private void onConnected()
	{
		_connected = true;
		if (_listener != null)
			_listener.onConnect();
		long dropSeconds = Settings.getLong("drop.seconds");
		if (dropSeconds > 0)
			_thread.schedule(this::drop, dropSeconds, TimeUnit.SECONDS);
	}

	private void drop()
	{
		_connected = false;
		if (_listener != null)
			_listener.onDisconnect();
	}

	public void reconnect()
	{
		_thread.schedule(this::onConnected, Settings.getLong("reconnect.ms"), TimeUnit.MILLISECONDS);
	}

	public long startStrategy(IStrategy strategy) throws Exception
	{
		long processId = _lastProcessId.incrementAndGet();
		Context context = new Context(_engine, this::post);
		_thread.submit(() -> {
			strategy.onStart(context);
			return null;
		}).get();
		_running.put(processId, new Running(strategy, context));
		if (_listener != null)
			_listener.onStart(processId);
		return processId;
	}

	public void stopStrategy(long processId)
	{
		Running running = _running.remove(processId);
		if (running == null)
			return;
		_thread.execute(() -> {
			try
			{
				running.strategy().onStop();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			if (_listener != null)
				_listener.onStop(processId);
		});
	}

	private void post(IMessage message)
	{
		_thread.execute(() -> {
			for (Running running : _running.values())
			{
				try
				{
					running.strategy().onMessage(message);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/** Each feed step: fills the waiting orders that are reached and hands a tick of each subscribed instrument. */
	private void feed()
	{
		try
		{
			if (!_connected || _engine == null)
				return;
			long time = PriceModel.tickTime(System.currentTimeMillis());
			_engine.checkPending(time);
			for (Running running : _running.values())
			{
				for (Instrument instrument : running.context().getSubscribedInstruments())
					running.strategy().onTick(instrument, PriceModel.tick(instrument, time));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** A fresh code each call, drawn above the Reload and Cancel areas of the login dialog. */
	public BufferedImage getCaptchaImage(String url)
	{
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++)
			code.append(CaptchaLetters.charAt(_random.nextInt(CaptchaLetters.length())));
		_captcha = code.toString();

		BufferedImage image = new BufferedImage(234, 114, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.DARK_GRAY);
		graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 36));
		graphics.drawString(_captcha, 62, 60);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		String[] buttons = { "Reload", "Cancel" };
		int[] buttonX = { 6, 164 };
		for (int i = 0; i < buttons.length; i++)
		{
			graphics.drawRect(buttonX[i], 94, 68, 18);
			graphics.drawString(buttons[i], buttonX[i] + 14, 108);
		}
		graphics.dispose();
		return image;
	}
}
