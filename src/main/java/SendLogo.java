/*
 * Applet that uploads or removes a logo image on the host it was loaded from, using CGI scripts on
 * that host. start posts a list of keys to a language script and reads back the labels, checks
 * whether local file access works, then builds two buttons and two dialogs that are reused; if the
 * check throws, only a warning dialog is shown. actionPerformed acts on the action command:
 * removal runs on the calling thread, while upload runs on a new thread that streams a name line
 * and then the file bytes, updating a progress label. The IMGNAME parameter switches both actions
 * to the extra scripts and gives the target file name.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class SendLogo extends Applet implements ActionListener, WindowListener
{
	/**
	 * maximum number of language strings
	 */
	public static final int MAX_LANG_STRINGS = 30;
	/**
	 * stores the language strings loaded and splitted from getlang.cgi
	 */
	public String [] langStrings = new String [MAX_LANG_STRINGS];
	
	private int exit_premature = 0;
	/**
	 * Name of the file last picked in the chooser, shared by the upload thread's progress text and
	 * its error message.
	 */
	String f_file;
	private String f_dir;
	public JFileChooser loadsel ;
	public final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	public int myLang=0;

	public void init ()
	{
	}
	/**
	 * Upload limit in units of 1024 bytes, replaced by the MAXLENKB parameter if present.
	 */
	int maxSizeKb=150;
	/**
	 * Set from IMGNAME; when non-null it selects the extra upload and remove scripts and becomes
	 * the name sent ahead of the file data.
	 */
	String filename = null;
	private Color blu_scuro = new Color(0x9DB5CD);
	private Color blu_chiaro = new Color(0x6593B1);
	private JDialog warningWindow;
	private int screenX=800,screenY=600;
	JDialog imgwaitWindow;
	
	public void start ()
	{
		/*
		 * starts retrieving the strings for current language from getlang.cgi
		 */
		String langStr="en";
		if (getParameter("LANGSTR") != null)
		{
			langStr=getParameter("LANGSTR");			
		}
		try
		{
			// getHost drops any port from the code base, so this request always goes to the
			// default HTTP port of the serving host.
			URL url = new URL("http://" + getCodeBase().getHost() + "/cgi-bin/getlang.cgi");
			// open up the url connection
			URLConnection urlConnection = url.openConnection();
			
			// set the output to true, indicating you are outputting(uploading) POST data
			urlConnection.setDoOutput(true);
			
			// Open a stream which can write to the url
			PrintWriter stringToReturnedPage = new PrintWriter(urlConnection.getOutputStream());
			
			// TELL THE COMPUTER WHICH STRINGS TO LOAD FROM
			stringToReturnedPage.println("LANGTEXT="+langStr+"|applet-logos|UPLOGO|RMLOGO|WAIT|TRANSDATA|LOGOUP|SENDFILE|UPLOADOK|UPERROR|REMOK|LOGOREM|TOOLONG|RESTLOGO|FILEDIAL|JVMPERMISS|WARNWIN|BUT_CONTINUE|");
			// Closing the writer flushes the key list before the reply is requested.
			stringToReturnedPage.close();
			/* from now on it's on getlang.cgi */
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), Charset.forName("UTF-8")));
			int j=0;
			String si;
			while ((si = in.readLine()) != null)
			{
				// A reply of more than MAX_LANG_STRINGS lines makes this store throw, and the
				// catch below only prints the exception, so the entries already read stay in
				// place.
				langStrings[j++]=si;
			}
			in.close();
		}
		catch(Exception e)
		{
			System.err.println(e);
		}
		
		// Read here because the warning dialog below is centred with these values.
		screenX=screenSize.width;
		screenY=screenSize.height;
		try
		{
			File f = new File(".");
			// The result is discarded; the call is made only so that denied file access throws
			// into the catch below.
			f.getAbsolutePath().substring(0, f.getAbsolutePath().length()-1);
		}
		catch(Exception e)
		{
			// if access file privileges are not granted by the browser (ex jvm) an error may occur
			// in this case a message is shown and logos are not loaded
			warningWindow = new JDialog (new JFrame (),langStrings[14]/* "WARNING" */, true);
			warningWindow.getContentPane ().setBackground (blu_chiaro);
			warningWindow.getContentPane ().setForeground (Color.black);
			warningWindow.setBounds (screenX/2-300,screenY/2-65, 600, 130);
			warningWindow.getContentPane ().setLayout (gr_lo_0_1);
			warningWindow.add (new JLabel (langStrings[13]/* "File access not granted: logo not available" */, JLabel.CENTER));
			Panel pan = new Panel ();
			JButton okButton=new JButton(langStrings[15]/* "BUT_CONTINUE" */);
			okButton.setActionCommand("evmw");
			okButton.addActionListener (this);
			pan.add (okButton);
			warningWindow.add (pan);
			warningWindow.setVisible (true);
			// Returning here leaves the applet without buttons or dialogs, so the warning's
			// continue button is the only action that can arrive.
			return;
		}
		if (getParameter ("LANG") != null)
			myLang = Integer.parseInt (getParameter ("LANG"));
		if (getParameter ("IMGNAME") != null)
			filename = getParameter ("IMGNAME");
		if(filename != null)
		{
			// With an image name set, the remove button gets the label at index 11 in place of
			// index 1.
			langStrings[1]=langStrings[11];
		}
		loadsel = new JFileChooser ();
		loadsel.setDialogTitle (langStrings[12]);
		if (getParameter ("MAXLENKB") != null)
			maxSizeKb = Integer.parseInt (getParameter ("MAXLENKB"));
		setBackground (blu_chiaro);
		setForeground (Color.white);
		JButton button;
		button = new JButton (langStrings[0]);//"UPLOADING");
		button.setFont (new Font ("Arial", Font.BOLD, 12));
		button.setBackground (Color.lightGray);
		button.setForeground (Color.black);
		button.addActionListener (this);
		button.setActionCommand ("buttpres");
		add (button);
		button = new JButton (langStrings[1]/*"DELETING"*/);
		button.setFont (new Font ("Arial", Font.BOLD, 12));
		button.setBackground (Color.lightGray);
		button.setForeground (Color.black);
		button.addActionListener (this);
		button.setActionCommand ("remopres");
		add (button);
		// One row with as many columns as components, so the two buttons sit side by side at equal
		// width.
		setLayout (new GridLayout(1, 0));

		// creates the "imgwaitWindow" object
		imgwaitWindow = new JDialog (new Frame (), langStrings[2]/*"LOADING"*/, false);
		imgwaitWindow.getContentPane ().setBackground (blu_chiaro);
		imgwaitWindow.getContentPane ().setForeground (Color.black);
		// Centres the 360 by 90 dialog; on a 1024 by 768 screen its corner lands at 332, 339.
		imgwaitWindow.setBounds (screenSize.width / 2 - 180,
				screenSize.height / 2 - 45, 360, 90);
		
		imgwaitWindow.getContentPane ().setLayout (gr_lo_0_1);
		imgwaitWindow.getContentPane ().add (new JLabel (langStrings[3]/*"Sending image"*/, JLabel.CENTER));
		imgwaitWindow.getContentPane ().add (imgwaitStatus);
		imgwaitWindow.addWindowListener (this);
		filesendJDialog = new JDialog (new Frame (), langStrings[4]/*"ESITO INVIO"*/, false);
		filesendJDialog.setBounds (screenSize.width / 2 - 100,
				screenSize.height / 2 - 35, 200, 70);
		filesendJDialog.getContentPane ().setLayout (gr_lo_0_1);
		filesendJDialog.getContentPane ().setBackground (blu_chiaro);
		filesendJDialog.getContentPane ().setForeground (Color.black);
		filesendJDialog.addWindowListener (this);
	}
	/**
	 * Updated by the upload thread after each block is sent.
	 */
	JLabel imgwaitStatus = new JLabel ("                                         ", JLabel.CENTER);
	/**
	 * Reused for every result; each path clears its content before adding a new message.
	 */
	JDialog filesendJDialog;
	private GridLayout gr_lo_0_1 = new GridLayout (0, 1);

	public void actionPerformed (ActionEvent e)
	{
		if (e.getActionCommand () == "evmw")
		{
			// performed by pushing "CONTINUE" in case of jvm file privileges are not correctly set
			warningWindow.setVisible (false);
			try
			{
				// Sends the browser to a page on the same host; any failure is ignored, as the
				// warning has already been hidden.
				getAppletContext ().showDocument (new URL ("http://"
						+ getCodeBase().getHost()+ "/closew.html"));
			}
			catch (Exception ex)
			{
			}
			warningWindow = null;
			return;
		}
		if (e.getActionCommand () == "remopres")
		{
			try
			{
				// The result dialog is cleared first, since it may still hold an earlier upload
				// message.
				filesendJDialog.getContentPane ().removeAll ();
				filesendJDialog.setTitle (langStrings[9]/*"DELETING LOGO"*/);
				String logoRemoveScript = "/cgi-bin/logo_remove.sh";
				// Without an image name no body is written, so the remove request goes out as a
				// plain GET; with one, the name is posted as the body.
				if (filename != null)
				{
					logoRemoveScript = "/cgi-bin/logo_extra_remove.cgi";
				}
				URL url= new URL("http://"+getCodeBase().getHost()+logoRemoveScript);
				URLConnection urlConnection = url.openConnection();
				if (filename != null)
				{
					urlConnection.setDoOutput (true);
					PrintWriter stringToReturnedPage = new PrintWriter(urlConnection.getOutputStream());
					stringToReturnedPage.println(filename);
					stringToReturnedPage.close();
				}
				try (BufferedReader in = new BufferedReader (new InputStreamReader (urlConnection.getInputStream ())))
				{
					String s;
					// The reply is read to its end and dropped; the request is only sent once the
					// input stream is opened, and an HTTP error status throws into the catch.
					while ((s = in.readLine ()) != null) {;}
				}
				filesendJDialog.getContentPane ().add (new JLabel (langStrings[8]/*"LOGO DELETED"*/, JLabel.CENTER));
				filesendJDialog.setVisible (true);
			}
			catch (Exception ex)
			{
				System.err.println ("error deleting logo");
			}
		}
		if (e.getActionCommand () != "buttpres")
			return;
		// A separate thread keeps the file chooser and the transfer from holding up the caller of
		// actionPerformed, which returns at once.
		new Thread ()
		{
			public void run ()
			{
				int bytesRead;
				FileInputStream f1 = null;
				try
				{
					File selFile;
					// Cancelling or closing the chooser ends the thread without touching any dialog.
					if (loadsel.showSaveDialog (new JFrame ()) == JFileChooser.APPROVE_OPTION)
					{
						selFile = loadsel.getSelectedFile ();
						f_file = selFile.getName ();
					}
					else
					{
						return;
					}
					filesendJDialog.getContentPane ().removeAll ();
					filesendJDialog.setTitle (langStrings[4]/*"ESITO INVIO"*/);
					// With the default of 150 the limit is 153600 bytes: a file of exactly that
					// size is sent, one byte more shows the too-long message.
					if(selFile.length () > maxSizeKb*1024)
					{
						filesendJDialog.getContentPane ().add (new JLabel (langStrings[10]/*"FILE TOO LONG"*/, JLabel.CENTER));
						filesendJDialog.setVisible (true);
						return;
					}
					if (f_file != null)
					{
						//wait window
						imgwaitWindow.setVisible (true);
						f1 = new FileInputStream (selFile);
						long len = selFile.length ();
						long totlen = 0;
						// Shows bytes sent over total, starting at zero, for example 0/20000.
						imgwaitStatus.setText (langStrings[5]+f_file+" "+totlen+"/"+len);
						String logoUploadScript = "/cgi-bin/logo_upload.cgi";
						if (filename != null)
						{
							logoUploadScript = "/cgi-bin/logo_extra_upload.cgi";
						}
						URL url = new URL ("http://" + getCodeBase ().getHost ()
								+ logoUploadScript);
						URLConnection urlConnection = url.openConnection ();
						urlConnection.setDoOutput (true);
						OutputStream currentOutputStream = urlConnection.getOutputStream ();
						// A 20000-byte file is read in blocks of 8192, 8192 and 3616 bytes, and
						// the status shows 8192, 16384 and 20000 in turn.
						byte[] bytearr = new byte[8192];
						int sent = 0;
						String filename_ext = "custom_logo.jpg";
						if (filename != null)
						{
							filename_ext=filename;
						}
						// the target file name goes first, terminated by CR LF, then the file data
						currentOutputStream.write (filename_ext.getBytes ());
						currentOutputStream.write (13);
						currentOutputStream.write (10);
						while ((bytesRead = f1.read (bytearr)) != -1)
						{
							currentOutputStream.write (bytearr, 0, bytesRead);
							totlen += bytesRead;
							imgwaitStatus.setText (langStrings[5]+f_file+" "+totlen+"/"+len);
						}
						currentOutputStream.close (); 
						// Opening the reply stream completes the request and throws on an HTTP
						// error status; its content is not read.
						BufferedReader in = new BufferedReader (new InputStreamReader (urlConnection.getInputStream ()));
						in.close ();
						f1.close ();
						filesendJDialog.getContentPane ().add (new JLabel (langStrings[6]/*"UPLOAD COMPLETE"*/, JLabel.CENTER));
						imgwaitWindow.setVisible (false);
						filesendJDialog.setVisible (true);
						return;
					}
				}
				catch (Exception ex)
				{
					try
					{
						// The file stream is closed here as well, because the failure can happen
						// before the close in the normal path.
						if (f1 != null)
							f1.close ();
					}
					catch (Exception closeEx)
					{
					}
					imgwaitWindow.setVisible (false);
					// JDialog.add places the label in the content pane, as the other paths do.
					filesendJDialog.add (new JLabel (langStrings[7]/*"UPLOAD ERROR:"*/ + f_file, JLabel.CENTER));
					System.err.println (ex);
					filesendJDialog.setVisible (true);
				}
			}
		}.start (); 
	}

	public void windowActivated (WindowEvent e)
	{
	}

	public void windowClosed (WindowEvent e)
	{
	}

	public void windowClosing (WindowEvent e)
	{
		// Closing only hides the window, so the same dialogs can be shown again by later actions.
		e.getWindow ().setVisible (false);
	}

	public void windowDeactivated (WindowEvent e)
	{
	}

	public void windowDeiconified (WindowEvent e)
	{
	}

	public void windowIconified (WindowEvent e)
	{
	}

	public void windowOpened (WindowEvent e)
	{
	}

	public String getAppletInfo ()
	{
		// Fixed text returned to the applet host as the applet's description.
		return "SendLogo applet\nby Example Author 2005\nfor Example Company\n";
	}
}
