/*
 * Starts the program through SocketClient.start, which runs Starter.main, and drives the real
 * LoginDialog. Its private fields are read by reflection, and text and clicks go through the Swing
 * event thread. Message boxes are found among the open windows and disposed. Every helper polls up
 * to 100 times at 100 ms, about ten seconds, before the test fails. Each test checks the texts
 * shown and what Starter writes to the port file: digits after a login, "-2" after Exit, a captcha
 * cancel or a title-bar close.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * Drives the login dialog as a user does; needs a display (Xvfb).
 */
class LoginDialogTest
{
	/**
	 * getDeclaredField looks only at the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
	
	/** The shown login dialog, once it has hidden the captcha. */
	private static LoginDialog dialog() throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				// chkPinCode is read by reflection on each showing LoginDialog, and the cast takes
				// it to be an AbstractButton.
				if (window instanceof LoginDialog && window.isShowing() && !((AbstractButton)field(window, "chkPinCode")).isSelected())
					return (LoginDialog)window;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No login dialog.");
	}
	
	/** Closes the message box that is shown and returns its text. */
	private static String message() throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				// Only a showing JDialog whose first content component is a JOptionPane counts as
				// a message box.
				JOptionPane pane = window instanceof JDialog && window.isShowing() ? findOptionPane((JDialog)window) : null;
				if (pane != null)
				{
					// The box is disposed on the event thread before returning, so the next click
					// reaches the login dialog. The message object's toString gives the text.
					SwingUtilities.invokeAndWait(window::dispose);
					return pane.getMessage().toString();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No message.");
	}
	
	private static JOptionPane findOptionPane(JDialog dialog)
	{
		Container content = dialog.getContentPane();
		return content.getComponentCount() > 0 && content.getComponent(0) instanceof JOptionPane ? (JOptionPane)content.getComponent(0) : null;
	}
	
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// After the polling ends, assertTrue calls the condition once more, so a condition that
		// turns true on the last pause still passes.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}
	
	private static void type(LoginDialog dialog, String name, String text) throws Exception
	{
		JTextComponent field = (JTextComponent)field(dialog, name);
		// invokeAndWait makes the text present before the next click is queued.
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}
	
	/** Clicks the button with the text, or the PIN box for an empty text. */
	private static void click(LoginDialog dialog, String text) throws Exception
	{
		AbstractButton button = text.isEmpty() ? (AbstractButton)field(dialog, "chkPinCode") : findButton(dialog, text);
		// invokeLater rather than invokeAndWait: a click can open a modal message box, which
		// blocks until closed. Only message(), called afterwards from this thread, closes it.
		SwingUtilities.invokeLater(button::doClick);
	}
	
	private static AbstractButton findButton(Container container, String text)
	{
		for (Component component : container.getComponents())
		{
			// The search is depth-first, so a matching button inside a child container wins over
			// the child itself. The first match in component order is returned.
			AbstractButton button = component instanceof Container ? findButton((Container)component, text) : null;
			if (component instanceof AbstractButton && text.equals(((AbstractButton)component).getText()))
				button = (AbstractButton)component;
			if (button != null)
				return button;
		}
		return null;
	}
	
	private static void clickCaptcha(LoginDialog dialog, int x, int y) throws Exception
	{
		JLabel captcha = (JLabel)field(dialog, "lblCaptcha");
		// A MOUSE_CLICKED event with one click of button 1 at (x, y) is dispatched straight to the
		// label on the event thread.
		SwingUtilities.invokeLater(() -> captcha.dispatchEvent(new MouseEvent(captcha, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}
	
	private static String captchaCode(LoginDialog dialog) throws Exception
	{
		// The expected code is read from the _captcha field of the dialog's _jForex object.
		return (String)field(field(dialog, "_jForex"), "_captcha");
	}
	
	@Test
	void loginWithMessagesAndPin() throws Exception
	{
		// Login and password start empty, so the dialog's own checks answer first, one message per
		// missing field.
		Path portFile = SocketClient.start("", "", "true", "false");
		LoginDialog dialog = dialog();
		click(dialog, "Login");
		assertEquals("Login is not specified.", message());
		type(dialog, "txtLogin", "demo");
		click(dialog, "Login");
		assertEquals("Password is not specified.", message());
		type(dialog, "txtPassword", "wrong");
		click(dialog, "Login");
		assertEquals("Authentication failed. Please verify your login details.", message());
		type(dialog, "txtPassword", "demo");
		
		// Ticking the PIN box shows the captcha. The progress bar's countdown text shows it is
		// running before Login is tried.
		click(dialog, "");
		waitFor(() -> ((JLabel)field(dialog, "lblCaptcha")).isShowing());
		waitFor(() -> ((JProgressBar)field(dialog, "progressBar")).getString().endsWith("sec left."));
		click(dialog, "Login");
		assertEquals("Security code is not specified.", message());
		// The code is kept before clicking the captcha at (10, 100). That click replaces it, so
		// typing the kept code afterwards must fail authentication.
		String code = captchaCode(dialog);
		clickCaptcha(dialog, 10, 100);
		waitFor(() -> !code.equals(captchaCode(dialog)));
		type(dialog, "txtSecurityCode", code);
		click(dialog, "Login");
		assertEquals("Authentication failed. Please verify your login details.", message());
		// The current code passes, and Starter writes a port number.
		type(dialog, "txtSecurityCode", captchaCode(dialog));
		click(dialog, "Login");
		assertTrue(SocketClient.result(portFile).matches("\\d+"));
	}
	
	@Test
	void exitCaptchaCancelAndTitleBarCloseWriteMinusTwo() throws Exception
	{
		// The Exit button writes "-2" with no login attempt.
		Path portFile = SocketClient.start("demo", "demo", "true", "false");
		click(dialog(), "Exit");
		assertEquals("-2", SocketClient.result(portFile));
		
		portFile = SocketClient.start("demo", "demo", "true", "false");
		LoginDialog dialog = dialog();
		click(dialog, "");
		waitFor(() -> ((JLabel)field(dialog, "lblCaptcha")).isShowing());
		// A click at (170, 100) on the captcha ends the dialog with "-2", unlike (10, 100), which
		// reloads the captcha.
		clickCaptcha(dialog, 170, 100);
		assertEquals("-2", SocketClient.result(portFile));
		
		// closed from the title bar, the dialog stops reloading the captcha
		portFile = SocketClient.start("demo", "demo", "true", "false");
		LoginDialog closed = dialog();
		click(closed, "");
		waitFor(() -> ((JLabel)field(closed, "lblCaptcha")).isShowing());
		// WINDOW_CLOSING is the event a title-bar close sends.
		SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		assertEquals("-2", SocketClient.result(portFile));
		// After that close, _reloadCaptchaTimer must not be running.
		assertFalse(((Timer)field(closed, "_reloadCaptchaTimer")).isRunning());
	}
	
	@Test
	void failedAutoLoginFallsBackToTheDialog() throws Exception
	{
		// With the password "wrong" and the last flag "true", a message starting "Login failed."
		// comes first. The dialog opens after it is closed, and the right password then logs in.
		Path portFile = SocketClient.start("demo", "wrong", "true", "true");
		assertTrue(message().startsWith("Login failed."));
		LoginDialog dialog = dialog();
		type(dialog, "txtPassword", "demo");
		click(dialog, "Login");
		assertTrue(SocketClient.result(portFile).matches("\\d+"));
	}
}
