/*
 * Stand-in for the device's web server that SendLogo talks to: the real device can't be had here.
 * It answers the applet's CGI requests for real (texts from stubs/lang_<lang>.properties, logos
 * written to and removed from a folder) and serves stubs/www/ and the built target/sendlogo.jar.
 * Run from the project root: java stubs/LogoServer.java [logo folder]; it listens on port 80.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LogoServer
{
	public static void main (String [] args) throws IOException
	{
		File logoDir = new File (args.length > 0 ? args[0] : "target/logos");
		logoDir.mkdirs ();
		start (logoDir);
		System.out.println ("device stand-in on http://localhost/, logos in " + logoDir.getAbsolutePath ());
	}

	public static void start (File logoDir) throws IOException
	{
		HttpServer server = HttpServer.create (new InetSocketAddress (80), 0);
		server.createContext ("/", exchange -> handle (exchange, logoDir));
		server.start ();
	}

	static void handle (HttpExchange exchange, File logoDir) throws IOException
	{
		String path = exchange.getRequestURI ().getPath ();
		byte [] body = exchange.getRequestBody ().readAllBytes ();
		// the first line of a request body names the language or the logo, the rest is the file's data
		int eol = 0;
		while (eol < body.length && body[eol] != '\r' && body[eol] != '\n')
			eol++;
		String firstLine = new String (body, 0, eol, StandardCharsets.UTF_8);
		byte [] reply = {};
		int status = 200;
		try
		{
			switch (path)
			{
			case "/cgi-bin/getlang.cgi":
				reply = texts (firstLine).getBytes (StandardCharsets.UTF_8);
				break;
			case "/cgi-bin/logo_upload.cgi":
			case "/cgi-bin/logo_extra_upload.cgi":
				Files.write (new File (logoDir, firstLine).toPath (),
						Arrays.copyOfRange (body, Math.min (eol + 2, body.length), body.length));
				break;
			case "/cgi-bin/logo_remove.sh":
				Files.deleteIfExists (new File (logoDir, "custom_logo.jpg").toPath ());
				break;
			case "/cgi-bin/logo_extra_remove.cgi":
				Files.deleteIfExists (new File (logoDir, firstLine).toPath ());
				break;
			default:
				File file = path.equals ("/sendlogo.jar") ? new File ("target/sendlogo.jar") : new File ("stubs/www", path);
				if (file.isFile ())
					reply = Files.readAllBytes (file.toPath ());
				else
					status = 404;
			}
		}
		catch (IOException e)
		{
			System.err.println (path + ": " + e);
			status = 500;
		}
		if (path.endsWith (".jnlp"))
			exchange.getResponseHeaders ().set ("Content-Type", "application/x-java-jnlp-file");
		exchange.sendResponseHeaders (status, reply.length > 0 ? reply.length : -1);
		exchange.getResponseBody ().write (reply);
		exchange.close ();
	}

	/**
	 * Answers LANGTEXT=lang|section|KEY|KEY|...| with one line a key, in the order asked; a key
	 * the language's file lacks gets its own name, so that the order holds.
	 */
	static String texts (String request) throws IOException
	{
		String [] fields = request.substring (request.indexOf ('=') + 1).split ("\\|");
		Properties strings = new Properties ();
		File file = new File ("stubs/lang_" + fields[0] + ".properties");
		if (file.isFile ())
			try (Reader in = new InputStreamReader (new FileInputStream (file), StandardCharsets.UTF_8))
			{
				strings.load (in);
			}
		StringBuilder lines = new StringBuilder ();
		for (int i = 2; i < fields.length; i++)
			lines.append (strings.getProperty (fields[i], fields[i])).append ('\n');
		return lines.toString ();
	}
}
