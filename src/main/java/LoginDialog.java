/*
 * A modal Swing login dialog that collects login, password, a demo/live choice and an optional PIN
 * security code, then connects the supplied IClient to the URL chosen by the demo flag. Checking
 * "PIN Code" fetches a captcha image and expands the form to show it along with the security-code
 * field and a countdown bar. A Swing Timer refreshes the captcha every five minutes. Reload and
 * exit can also be triggered by clicking two fixed areas of the captcha image. showDialog blocks
 * until the dialog closes and then returns OK_OPTION only after a successful connect.
 */
import com.dalralix.api.system.IClient;
import com.dalralix.api.system.JFAuthenticationException;
import com.dalralix.api.system.JFVersionException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All panels use absolute bounds, and setCaptchaVisible shifts them by fixed pixel offsets, so any
 * bounds changed below must stay consistent with those offsets.
 */
final class LoginDialog extends JDialog {

	private static final Logger _log = LoggerFactory.getLogger(LoginDialog.class);
	/**
	 * The timer ticks once a second. Each tick adds this value to _milisecondsElapsed.
	 */
	private static final int ReloadCaptchaTimerInterval = 1000;
	/**
	 * The captcha is refetched after 300000 ms (5 minutes). This is also the progress bar maximum,
	 * so the bar's value is in milliseconds.
	 */
	private static final int ReloadCaptchaInterval = 5 * 60 * 1000;
	
	/**
	 * Hit areas measured in the captcha label's own coordinates. A left click inside the first
	 * reloads the captcha, and a left click inside the second exits.
	 */
	private static final Rectangle ReloadButtonRect = new Rectangle(6, 94, 69, 19);
	private static final Rectangle CancelButtonRect = new Rectangle(164, 94, 69, 19);
	
	private static final long serialVersionUID = -1104892882056412532L;
	private final IClient _jForex;
	/**
	 * Stays CANCEL_OPTION unless a connect succeeds, so closing by any other path reports cancel.
	 */
	private int _dialogResult = JOptionPane.CANCEL_OPTION;
	private Timer _reloadCaptchaTimer;
	/**
	 * Milliseconds since the captcha timer was last started. It is reset to 0 on every start.
	 */
	private int _milisecondsElapsed;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtLogin;
	private JPasswordField txtPassword;
	private final JCheckBox chkIsDemo;
	private JPasswordField txtSecurityCode;
	private final JPanel credentials;
	private final JLabel lblCaptcha = new JLabel("");
	private final JCheckBox chkPinCode;
	private final JProgressBar progressBar;
	private final JPanel pinPanel;
	private final JPanel captchaPanel;
	private final JPanel secCodePanel;
	private final JPanel buttonsPanel;
	private final JPanel progressPanel;
	private final JPanel authPanel;
	
	/**
	 * Create the dialog.
	 */
	public LoginDialog(IClient jForexClient, String username, String password, boolean isDemo) {
		// The layout is built with the captcha section visible and PIN checked. On first show this
		// collapses the section and unchecks PIN, so the user starts with the short form.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ev) {
				setCaptchaVisible(false);
			}
		});
		// Closing from the title bar works as Exit, so the captcha timer stops with the dialog.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				onExit();
			}
		});
		_jForex = jForexClient;
		setName("loginDlg");
		setTitle("FX Marketplace Platform");
		setResizable(false);
		// Because the dialog is modal, setVisible(true) in showDialog blocks until closeDialog
		// hides it.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setModal(true);
		setBounds(100, 100, 281, 385);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The null layout means each child keeps the bounds set below. setCaptchaVisible depends
		// on this to move panels manually.
		contentPanel.setLayout(null);
		{
			authPanel = new JPanel();
			authPanel.setBounds(5, 5, 267, 330);
			authPanel.setBorder(new TitledBorder(null, "Authentication", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			contentPanel.add(authPanel);
			authPanel.setLayout(new GridLayout(1, 0, 0, 0));
		{
			credentials = new JPanel();
			authPanel.add(credentials);
			credentials.setAlignmentX(Component.LEFT_ALIGNMENT);
			credentials.setPreferredSize(new Dimension(2, 10));
			credentials.setBorder(null);
			credentials.setLayout(null);
		{
			JLabel lblLogin = new JLabel("Login:");
			lblLogin.setBounds(10, 14, 81, 14);
			credentials.add(lblLogin);
			txtLogin = new JTextField();
			txtLogin.setBounds(110, 11, 138, 20);
			lblLogin.setLabelFor(txtLogin);
			credentials.add(txtLogin);
			txtLogin.setColumns(10);
		}
		{
			JLabel lblPassword = new JLabel("Password:");
			lblPassword.setBounds(10, 46, 71, 14);
			credentials.add(lblPassword);
			txtPassword = new JPasswordField();
			txtPassword.setBounds(110, 43, 138, 20);
			credentials.add(txtPassword);
		}
		{
			JLabel lblIsDemo = new JLabel("Demo Account:");
			lblIsDemo.setBounds(10, 74, 100, 14);
			credentials.add(lblIsDemo);
			chkIsDemo = new JCheckBox("");
			chkIsDemo.setSelected(isDemo);
			chkIsDemo.setBounds(110, 71, 30, 21);
			credentials.add(chkIsDemo);
		}
		{
			captchaPanel = new JPanel();
			captchaPanel.setBounds(10, 97, 238, 124);
			credentials.add(captchaPanel);
			captchaPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
			captchaPanel.add(lblCaptcha);
			
			lblCaptcha.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only the primary button triggers the image hot areas.
					if (e.getButton() == MouseEvent.BUTTON1) {
						Point p = e.getPoint();
						if (ReloadButtonRect.contains(p))
							onReloadCaptcha();
						else if (CancelButtonRect.contains(p))
							onExit();
					}
				}
			});
			lblCaptcha.addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// Moves with a button held are ignored.
					if (e.getButton() != MouseEvent.NOBUTTON) 
						return;
					Point p = e.getPoint();
					if (!(ReloadButtonRect.contains(p) || CancelButtonRect.contains(p)))
					{
						// The cursor is reset only when it isn't already the default, so plain
						// moves don't keep resetting it.
						if (lblCaptcha.getCursor().getType() != Cursor.DEFAULT_CURSOR)
							lblCaptcha.setCursor(Cursor.getDefaultCursor());
					}
					else
					{
						lblCaptcha.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
				}
			});
			
			
			lblCaptcha.setAlignmentX(0.5f);
			lblCaptcha.setIconTextGap(0);
		}
		{
			// pinPanel contains secCodePanel and buttonsPanel. Moving pinPanel therefore carries
			// both, and their own y values are relative to it.
			pinPanel = new JPanel();
			pinPanel.setBounds(0, 220, 258, 100);
			credentials.add(pinPanel);
			pinPanel.setLayout(null);
		{
			chkPinCode = new JCheckBox("");
			chkPinCode.setSelected(true);
			chkPinCode.setBounds(110, 5, 30, 21);
			pinPanel.add(chkPinCode);
		}
		{
			JLabel lblPinCode = new JLabel("PIN Code:");
			lblPinCode.setBounds(10, 7, 94, 14);
			pinPanel.add(lblPinCode);
		}

		{
			buttonsPanel = new JPanel();
			buttonsPanel.setBounds(10, 60, 238, 23);
			pinPanel.add(buttonsPanel);
			buttonsPanel.setLayout(null);
		{
			JButton btnLogin = new JButton("Login");
			btnLogin.setBounds(0, 0, 112, 23);
			buttonsPanel.add(btnLogin);
			btnLogin.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					onLoginClicked();
				}
			});
			btnLogin.setMinimumSize(new Dimension(60, 23));
		}
		{
			JButton btnExit = new JButton("Exit");
			btnExit.setBounds(119, 0, 112, 23);
			buttonsPanel.add(btnExit);
			btnExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					onExit();
				}
			});
			btnExit.setMinimumSize(new Dimension(60, 23));
		}
		}
		{
			secCodePanel = new JPanel();
			secCodePanel.setBounds(0, 31, 248, 24);
			pinPanel.add(secCodePanel);
			secCodePanel.setLayout(null);
		{
			txtSecurityCode = new JPasswordField();
			txtSecurityCode.setBounds(110, 2, 138, 20);
			secCodePanel.add(txtSecurityCode);
		}
		{
			JLabel lblSecurityCode = new JLabel("Security Code:");
			lblSecurityCode.setBounds(10, 5, 90, 14);
			secCodePanel.add(lblSecurityCode);
		}
		}
		}
		}
		
		// Only user clicks fire this listener. The programmatic setSelected in setCaptchaVisible
		// does not, so hiding the captcha there does not recurse.
		chkPinCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				onPinCodeCheckedChanged();
			}
		});
		
		progressPanel = new JPanel();
		progressPanel.setLocation(7, 336);
		progressPanel.setSize(new Dimension(263, 17));
		progressPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		contentPanel.add(progressPanel);
		progressPanel.setLayout(new GridLayout(0, 1, 0, 0));
		}
		{
			progressBar = new JProgressBar();
			progressBar.setAlignmentY(Component.BOTTOM_ALIGNMENT);
			progressPanel.add(progressBar);
		}
		setUsername(username);
		setPassword(password);
		initializeControls();
	}
	
	private void initializeControls() {
		// The bar's range is 0 to 300000 ms, matching the values the timer writes.
		progressBar.setMaximum(ReloadCaptchaInterval);
	}
	
	public void setUsername(String username) {
		txtLogin.setText(username);
	}
	
	public String getUsername() {
		return txtLogin.getText();
	}
	
	public void setPassword(String password) {
		txtPassword.setText(password);
	}	
	
	private String getPassword() {
		return new String(txtPassword.getPassword());
	}
	
	private String getUrl() {
		return Connector.getLoginUrl(isDemoAccount());
	}

	private void clearSecurityCode() {
		txtSecurityCode.setText("");		
	}
	
	private String getSecurityCode() {
		return new String(txtSecurityCode.getPassword());
	}	
	
	private boolean isDemoAccount() {
		return chkIsDemo.isSelected();
	}
	
	private boolean isPinCodeRequired() {
		return chkPinCode.isSelected();
	}
	
	/**
	 * Fetches a new captcha for the current demo/live URL and clears any typed security code. A
	 * null image counts as a failure. On any failure it logs, shows an error box and returns
	 * false, leaving the old icon in place.
	 */
	private boolean reloadCaptcha() {
		try	{
			String jForexUrl = getUrl();
			BufferedImage image = _jForex.getCaptchaImage(jForexUrl);
			if (image == null)
				throw new Exception("Server did not return image.");
			lblCaptcha.setIcon(new ImageIcon(image));
			clearSecurityCode();
			return true;
		}
		catch(Exception ex) {
			_log.error("Load captcha failed: " + ex.toString());
			displayError("Unable to load captcha. Please check your internet connection.");
			return false;
		}
	}
	
	/**
	 * Collapses or expands the captcha section by the combined panel heights. Example when hiding:
	 * offset is 124 + 24 = 148, so pinPanel y goes 220→72, buttonsPanel y inside it goes 60→36,
	 * progressPanel y goes 336→188, authPanel height goes 330→182, and the dialog height shrinks
	 * by 148 plus the 17 px progress bar. Showing reverses each step.
	 */
	private void setCaptchaVisible(boolean isVisible) {
		// The checkbox is synced before the early return, so it matches even when no layout change
		// is needed.
		chkPinCode.setSelected(isVisible);
		// Returning early when already in the requested state keeps the offsets from being applied
		// twice.
		if (captchaPanel.isVisible() == isVisible)
			return;
		
		Point pinPanelLocation = pinPanel.getLocation();
		Point buttonsPanelLocation = buttonsPanel.getLocation();
		Point progressPanelLocation = progressPanel.getLocation();
		int captchaPanelHeight = captchaPanel.getHeight();
		int secCodePanelHeight = secCodePanel.getHeight();
		
		int heightOffset = captchaPanelHeight + secCodePanelHeight;
		
		int pinCodePanelY;
		int buttonsPanelY;
		int progressPanelY;
		if (isVisible)
		{
			pinCodePanelY = pinPanelLocation.y + captchaPanelHeight;
			buttonsPanelY = buttonsPanelLocation.y + secCodePanelHeight;
			progressPanelY = progressPanelLocation.y + heightOffset;
	
			authPanel.setSize(authPanel.getWidth(), authPanel.getHeight() + heightOffset);
			setSize(getWidth(), getHeight() + heightOffset + progressPanel.getHeight());
		}
		else
		{
			pinCodePanelY = pinPanelLocation.y - captchaPanelHeight;
			buttonsPanelY = buttonsPanelLocation.y - secCodePanelHeight;
			progressPanelY = progressPanelLocation.y - heightOffset;
			
			authPanel.setSize(authPanel.getWidth(), authPanel.getHeight() - heightOffset);
			setSize(getWidth(), getHeight() - heightOffset - progressPanel.getHeight());
		}
		captchaPanel.setVisible(isVisible);
		secCodePanel.setVisible(isVisible);
		pinPanel.setLocation(pinPanelLocation.x, pinCodePanelY);
		buttonsPanel.setLocation(buttonsPanelLocation.x, buttonsPanelY);
		progressPanel.setLocation(progressPanelLocation.x, progressPanelY);
		progressPanel.setVisible(isVisible);
		if (!isVisible)
			clearSecurityCode();
	}
	
	private void displayError(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Blocks until the dialog closes, because the dialog is modal.
	 */
	public int showDialog() {
		setVisible(true);
		return _dialogResult;
	}
	
	private void closeDialog(int result) {
		_dialogResult = result;
		// The timer is stopped before dispose so no tick fires on a closed dialog.
		stopReloadCaptchaTimer();
		setVisible(false);
		dispose();
	}
	
	/**
	 * The timer is created once and reused. Each call restarts the countdown from zero. Example
	 * tick: at 61000 ms elapsed, secondsLeft = 239, so minutes is 3 and seconds is 59, giving "3
	 * min 59 sec left.". At 300000 ms the tick calls onReloadCaptcha instead.
	 */
	private void startReloadCaptchaTimer() {
		if (_reloadCaptchaTimer == null)
		{
			progressBar.setValue(0);
			_reloadCaptchaTimer = new Timer(ReloadCaptchaTimerInterval, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {				
					_milisecondsElapsed += ReloadCaptchaTimerInterval;				
					if (_milisecondsElapsed >= ReloadCaptchaInterval) {
						onReloadCaptcha();
					}
					else {
						int secondsLeft = (ReloadCaptchaInterval - _milisecondsElapsed) / 1000;
						int minutes = secondsLeft / 60;
						int seconds = secondsLeft - (minutes * 60);
						progressBar.setValue(_milisecondsElapsed);
						if (minutes > 0)
							progressBar.setString(String.format("%d min %d sec left.", minutes, seconds));
						else
							progressBar.setString(String.format("%d sec left", seconds));						
					}
				}});
		}
		progressBar.setStringPainted(true);
		progressBar.setString("");
		_milisecondsElapsed = 0;
		_reloadCaptchaTimer.start();
	}

	/**
	 * The Timer object is kept for reuse by startReloadCaptchaTimer. If it was never created,
	 * nothing happens.
	 */
	private void stopReloadCaptchaTimer() {
		if (_reloadCaptchaTimer != null) {
			_reloadCaptchaTimer.stop();
			progressBar.setValue(0);
			progressBar.setStringPainted(false);
		}
	}
	
	/**
	 * Fields are checked in order: login, password, then the security code only when PIN is
	 * required. The first empty one gets focus and the only error message.
	 */
	private boolean validateFields() {		
		if (getUsername().isEmpty()) {
			txtLogin.requestFocus();
			displayError("Login is not specified.");
			return false;
		}
		if (getPassword().isEmpty()) {
			txtPassword.requestFocus();
			displayError("Password is not specified.");
			return false;
		}
		if (isPinCodeRequired() && getSecurityCode().isEmpty()) {
			txtSecurityCode.requestFocus();
			displayError("Security code is not specified.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Listeners and the Swing Timer run this on the event thread while the fetch blocks it.
	 * update(getGraphics()) paints "Reloading..." immediately instead of after the fetch. The
	 * countdown restarts only if the reload succeeds.
	 */
	private void onReloadCaptcha() {		
		stopReloadCaptchaTimer();
		progressBar.setValue(progressBar.getMaximum());
		progressBar.setString("Reloading...");
		progressBar.update(progressBar.getGraphics());
		if (reloadCaptcha())
			startReloadCaptchaTimer();
	}

	/**
	 * Checking PIN shows the captcha only if it loads. On failure, setCaptchaVisible(false) also
	 * unchecks the box. Unchecking hides the section and stops the countdown.
	 */
	private void onPinCodeCheckedChanged() {
		boolean showCaptcha = false;
		if (isPinCodeRequired() && reloadCaptcha())
		{
			showCaptcha = true;
			startReloadCaptchaTimer();
		}
		
		setCaptchaVisible(showCaptcha);
		if (!showCaptcha)
			stopReloadCaptchaTimer();		
	}
	
	/**
	 * The four-argument connect is used only when PIN is required. On any exception the dialog
	 * stays open so the user can retry. The specific catches must come before the general one.
	 */
	private void onLoginClicked() {
		if (!validateFields())
			return;
		try	{
			if (isPinCodeRequired())
				_jForex.connect(getUrl(), getUsername(), getPassword(), getSecurityCode());
			else
				_jForex.connect(getUrl(), getUsername(), getPassword());
			closeDialog(JOptionPane.OK_OPTION);
		}
		catch(JFAuthenticationException ex) {
			_log.error("Authentication failed: " + ex.toString());
			displayError("Authentication failed. Please verify your login details.");
		}
		catch(JFVersionException ex) {
			_log.error("API outdated: " + ex.toString());
			displayError("API outdated. Please update your libraries to the newest version.");
		}
		catch(Exception ex) {
			_log.error("Login failed: " + ex.toString());
			displayError("Authentication failed: " + ex.getMessage());
		}
	}

	/**
	 * Exit, the title-bar close and the captcha cancel area all end here with CANCEL_OPTION.
	 */
	private void onExit() {
		closeDialog(JOptionPane.CANCEL_OPTION);
	}
}
