/*
 * Downloads a small text from an HTTP server on the loopback address into a file under a temporary
 * folder with URLUtils.copyResourceToFile, then compares the file's bytes with the expected text.
 */
package org.bratenex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class URLUtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyResourceToFileWritesTheDownloadedText() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notes.txt", exchange -> {
            byte[] body = "first\nsecond\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try
        {
            // The sub directory does not exist yet, and the test expects the copy to succeed
            // anyway.
            File file = new File(folder.getRoot(), "sub/notes.txt");
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/notes.txt");

            URLUtils.copyResourceToFile(url, file, false);

            // The server sends "\n", yet the file is expected to end each line with the platform's
            // separator.
            String sep = System.getProperty("line.separator");
            assertEquals("first" + sep + "second" + sep,
                    new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        finally
        {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
