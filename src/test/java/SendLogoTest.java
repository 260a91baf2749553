/*
 * Tests the SendLogo applet by giving it a host built as one dynamic proxy that implements both
 * AppletStub and AppletContext. The proxy answers from the per-test params map and records every
 * showDocument URL in shown. A local HTTP server is started once for the class on port 80 and
 * keeps logos in a temporary folder, so tests check results by probing that folder. Clicks and
 * file choices run on the Swing event thread, and waitFor polls for UI state that appears later.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives SendLogo as its host does, against the device's stand-in from stubs/ on port 80.
 */
public class SendLogoTest
{
	/**
	 * The folder is created before the BeforeClass method and deleted after all tests, so the
	 * logos folder and the server share it across every test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder ();
	private static File logos;
	/**
	 * JUnit builds a new instance per test, so params starts empty each time; within a test, puts
	 * accumulate and every later started() call sees them.
	 */
	private final Map<String, String> params = new HashMap<> ();
	private final List<URL> shown = new ArrayList<> ();

	@BeforeClass
	public static void startDevice () throws Exception
	{
		logos = folder.newFolder ("logos");
		LogoServer.start (logos);
	}

	/**
	 * A new applet whose host has the code base http://localhost/, the page's parameters, and
	 * records what it is asked to show.
	 */
	private SendLogo applet ()
	{
		SendLogo applet = new SendLogo ();
		// getAppletContext returns the proxy itself, so showDocument reaches this same handler;
		// methods not matched below return null.
		Object host = Proxy.newProxyInstance (getClass ().getClassLoader (),
				new Class<?> [] {AppletStub.class, AppletContext.class}, (proxy, method, args) ->
		{
			switch (method.getName ())
			{
			case "getCodeBase":
				return new URL ("http://localhost/");
			case "getParameter":
				return params.get (args[0]);
			case "getAppletContext":
				return proxy;
			case "showDocument":
				shown.add ((URL) args[0]);
			}
			return null;
		});
		applet.setStub ((AppletStub) host);
		return applet;
	}

	private SendLogo started ()
	{
		SendLogo applet = applet ();
		applet.start ();
		return applet;
	}

	/**
	 * Each child must be a JButton or the cast throws; every text gets a trailing bar, e.g.
	 * "Upload logo|Remove logo|".
	 */
	private static String buttons (SendLogo applet)
	{
		String texts = "";
		for (Component button : applet.getComponents ())
			texts += ((JButton) button).getText () + "|";
		return texts;
	}

	private static void click (SendLogo applet, int button) throws Exception
	{
		// invokeAndWait returns only after doClick and its listeners have run on the event thread;
		// the tests use index 0 to upload and 1 to remove.
		SwingUtilities.invokeAndWait (((JButton) applet.getComponent (button))::doClick);
	}

	private static String label (JDialog dialog)
	{
		return ((JLabel) dialog.getContentPane ().getComponent (0)).getText ();
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a timeout fails
	 * the test.
	 */
	private static void waitFor (BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean (); i++)
			Thread.sleep (50);
		assertTrue (condition.getAsBoolean ());
	}

	/**
	 * Clicks the upload button, chooses the file and returns what the result dialog says.
	 */
	private static String upload (SendLogo applet, File file) throws Exception
	{
		click (applet, 0);
		// Waits for the chooser to be showing before setting its file, instead of assuming the
		// click already showed it.
		waitFor (() -> applet.loadsel.isShowing ());
		SwingUtilities.invokeAndWait (() ->
		{
			applet.loadsel.setSelectedFile (file);
			applet.loadsel.approveSelection ();
		});
		waitFor (() -> applet.filesendJDialog.isVisible ());
		return label (applet.filesendJDialog);
	}

	@Test
	public void buttonsCarryTheDevicesTextsInThePagesLanguage ()
	{
		// Each started() builds a fresh applet that reads the current params; adding IMGNAME
		// changes only the second button's text.
		assertEquals ("Upload logo|Remove logo|", buttons (started ()));
		params.put ("LANGSTR", "it");
		assertEquals ("Carica logo|Rimuovi logo|", buttons (started ()));
		params.put ("IMGNAME", "extra.jpg");
		assertEquals ("Carica logo|Ripristina logo|", buttons (started ()));
	}

	@Test
	public void uploadSendsTheChosenFileUnderItsTargetName () throws Exception
	{
		byte [] bytes = new byte [1024];
		// Seed 1 gives the same bytes every run, and 1024 bytes is exactly MAXLENKB 1 times 1024.
		new Random (1).nextBytes (bytes);
		File logo = folder.newFile ("logo.jpg");
		Files.write (logo.toPath (), bytes);
		// a file of exactly the limit is still sent
		params.put ("MAXLENKB", "1");
		SendLogo applet = started ();
		assertEquals ("Upload complete", upload (applet, logo));
		assertEquals ("Sending logo.jpg 1024/1024", applet.imgwaitStatus.getText ());
		// Without IMGNAME the upload is stored as custom_logo.jpg; with it, under that name.
		assertArrayEquals (bytes, Files.readAllBytes (new File (logos, "custom_logo.jpg").toPath ()));
		params.put ("IMGNAME", "extra.jpg");
		assertEquals ("Upload complete", upload (started (), logo));
		assertArrayEquals (bytes, Files.readAllBytes (new File (logos, "extra.jpg").toPath ()));
	}

	@Test
	public void aFileOverTheLimitIsNotSentAndAFailedUploadIsReported () throws Exception
	{
		File big = folder.newFile ("big.jpg");
		// 1025 bytes is one byte over the 1 KB limit.
		Files.write (big.toPath (), new byte [1025]);
		params.put ("MAXLENKB", "1");
		params.put ("IMGNAME", "big.jpg");
		assertEquals ("File too long", upload (started (), big));
		// The file is absent, so the oversized upload was refused before anything was sent.
		assertFalse (new File (logos, "big.jpg").exists ());
		// the device cannot store this one: a folder stands where the logo would go
		assertTrue (new File (logos, "taken.jpg").mkdir ());
		params.put ("MAXLENKB", "2");
		params.put ("IMGNAME", "taken.jpg");
		// At 2 KB the 1025-byte file passes the size check; the message names the chosen file, not
		// the target name.
		assertEquals ("Upload error: big.jpg", upload (started (), big));
	}

	@Test
	public void removeDeletesTheCustomLogoOrTheExtraOne () throws Exception
	{
		File custom = new File (logos, "custom_logo.jpg");
		File extra = new File (logos, "extra.jpg");
		custom.createNewFile ();
		extra.createNewFile ();
		params.put ("IMGNAME", "extra.jpg");
		SendLogo applet = started ();
		click (applet, 1);
		assertEquals ("Logo removed", label (applet.filesendJDialog));
		assertFalse (extra.exists ());
		assertTrue (custom.exists ());
		params.remove ("IMGNAME");
		applet = started ();
		click (applet, 1);
		assertEquals ("Logo removed", label (applet.filesendJDialog));
		assertFalse (custom.exists ());
	}

	@Test
	public void withoutFileAccessOnlyTheWarningShowsAndContinueClosesThePage () throws Exception
	{
		SendLogo applet = applet ();
		// start runs on its own thread so the test thread stays free to find and click the warning
		// while start is still running.
		Thread host = new Thread (applet::start);
		// the host's sandbox refuses reading user.dir
		System.setSecurityManager (new SecurityManager ()
		{
			// Only user.dir is refused; every other permission passes, which lets the finally
			// block clear the manager.
			public void checkPermission (Permission permission)
			{
				if (permission.getName ().equals ("user.dir"))
					throw new SecurityException ("user.dir");
			}
		});
		try
		{
			host.start ();
			waitFor (() -> warning () != null);
		}
		finally
		{
			System.setSecurityManager (null);
		}
		JDialog warning = warning ();
		assertEquals ("File access not granted: logo not available", label (warning));
		// Content pane child 1 is a container whose first child is the Continue button.
		JButton button = (JButton) ((Container) warning.getContentPane ().getComponent (1)).getComponent (0);
		assertEquals ("Continue", button.getText ());
		SwingUtilities.invokeAndWait (button::doClick);
		// The join is bounded at ten seconds.
		host.join (10000);
		assertFalse (warning.isVisible ());
		assertEquals (0, applet.getComponentCount ());
		// Continue asks the host to show closew.html, resolved against the code base.
		assertEquals ("[http://localhost/closew.html]", shown.toString ());
	}

	private static JDialog warning ()
	{
		// Window.getWindows finds the dialog even though the applet exposes no reference to it.
		for (Window window : Window.getWindows ())
			if (window.isVisible () && window instanceof JDialog && "Warning".equals (((JDialog) window).getTitle ()))
				return (JDialog) window;
		return null;
	}
}
