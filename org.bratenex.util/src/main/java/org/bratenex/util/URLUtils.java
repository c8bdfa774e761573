/*
 * Downloads a URL's text into a file on a helper thread, so the caller waits about fifteen seconds
 * at most. The worker reads the response line by line into a shared StringBuffer. It sets a
 * finished flag only after the whole body has been read. The caller joins with a timeout,
 * interrupts the worker, and writes the file only if the flag is set; otherwise nothing is written
 * and no exception is raised. The String overload only builds the URL and File and then delegates.
 */
package org.bratenex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLUtils
{

    public static void copyResourceToFile(URL url, File file, final boolean follow)
            throws IOException
    {
        StringBuffer buf= new StringBuffer(4000);

        class URLConnectionThread extends Thread
        {
            private URL url;
            private StringBuffer buf;
            private boolean finished=false;

            public URLConnectionThread(URL url, StringBuffer buf)
            {
                this.url= url;
                this.buf= buf;
            }

            public void run()
            {
                HttpURLConnection con= null;
                try
                {
                    finished=false;
                    con= (HttpURLConnection) this.url.openConnection();
                    // This applies the caller's redirect choice to this connection alone, which is
                    // why follow must be final to be used in the local class.
                    con.setInstanceFollowRedirects(follow);
                    // Blocking socket reads ignore interrupts, so the wait below bounds them too.
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(15000);
                    con.connect();
                    BufferedReader data = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line;
                    String separator=System.getProperty("line.separator");
                    while ((line = data.readLine()) != null)
                    {
                        // Each line ends with the platform separator, so the file's line endings
                        // may differ from the server's.
                        this.buf.append(line+separator);  
                    }
                    data.close();
                    finished = true;
                }
                catch (IOException ex)
                {
                    // The download might be interrupted by a timeout.
                }
                if (con != null)
                {
                    con.disconnect();
                }
            }

            public boolean isFinished()
            {
                return finished;
            }
        }

        URLConnectionThread t=new URLConnectionThread(url, buf);
        t.start();

        try
        {
            // Wait only for limited time.
            t.join(15000);
        }
        catch (InterruptedException e)
        {
            // The caller's interrupt is kept for it to see.
            Thread.currentThread().interrupt();
        }
        // Interrupt the download thread.
        t.interrupt();


        // If the download timed out or failed, finished stays false and the target file is left
        // untouched.
        if (t.isFinished())
        {
            if (file.getParentFile() != null)
            {
                // A bare file name has no parent directory, hence the null check.
                file.getParentFile().mkdirs();
            }
            FileWriter w=new FileWriter(file);
            try
            {
                w.write(buf.toString());
            }
            finally
            {
                // The writer is closed even when writing fails, and the IOException still reaches
                // the caller.
                w.close();
            }
        }
    }
    
    public static void copyResourceToFile(String urlName, String fileName,final boolean follow)
        throws IOException
    {
        URL url=new URL(urlName);
        File file=new File(fileName);
        copyResourceToFile(url,file,follow);
    }
}
