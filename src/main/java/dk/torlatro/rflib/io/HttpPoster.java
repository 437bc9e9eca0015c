package dk.torlatro.rflib.io;

import dk.torlatro.puzzleislandsfree.PMActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * status is -1 after construction, 1 while a request runs, and 0 once it has ended: with the
 * response read, or with a null response when it failed. The request runs on its own thread, so
 * poll getStatus before getResponse.
 */
public final class HttpPoster implements Runnable
{
    private String     method;
    private String     contentType;
    private volatile int    status;
    private String     url;
    private volatile String response;
    private String     body;

    // ---------------------------------------

    public HttpPoster(String url)
    {
        method = "POST";
        contentType = "text/xml";
        status = -1;
        this.url = "";
        response = null;
        body = "";
        this.url = url;
    }

    // ---------------------------------------

    private static String readAll(InputStream stream) throws IOException
    {
        StringBuilder all = new StringBuilder();
        // Line breaks are dropped: "a\nb" comes back as "ab". The stream is closed here.
        BufferedReader br = new BufferedReader(new InputStreamReader(stream), 1000);
        String line;
        for (line = br.readLine(); line != null; line = br.readLine())
        {
            all.append(line);
        }

        stream.close();
        return all.toString();
    }

    // Opens the specified URL in the android browser.
    public static void openInBrowser(String url)
    {
        PMActivity.instance.runOnUiThread(new BrowserLauncher(url));
    }

    public final int getStatus()
    {
        return status;
    }

    public final void send(String body)
    {
        // Starts a request unless one is running (status 1).
        if (status == 1)
        {
            return;
        }
        else
        {
            status = 1;
            this.body = body;
            Thread thread = new Thread(this);
            thread.start();
            return;
        }
    }

    public final String getResponse()
    {
        return response;
    }

    // --------------------------------------

    public final void run()
    {
        try
        {
            String data = body;
            status = 1;

            URL url = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Every method but GET is sent as POST with the body, and method is always POST here.
            if (!method.equals("GET"))
            {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.connect();

                OutputStream stream = new BufferedOutputStream(connection.getOutputStream());
                // getBytes uses the platform default charset.
                stream.write(data.getBytes());
                stream.flush();
                stream.close();
            }

            response = "";
            try
            {
                response = readAll(connection.getInputStream());
            }
            catch (FileNotFoundException e)
            {
                // HttpURLConnection throws FileNotFoundException from getInputStream for some
                // error statuses. The server's error body is read instead; without one the
                // request failed.
                InputStream error = connection.getErrorStream();
                response = error == null ? null : readAll(error);
            }

            status = 0;

        }
        catch (MalformedURLException e)
        {
            response = null;
            status = 0;
        }
        catch (IOException e)
        {
            response = null;
            status = 0;
        }
    }
}
