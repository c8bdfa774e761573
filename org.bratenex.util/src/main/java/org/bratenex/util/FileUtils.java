package org.bratenex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils
{
    /**
     * Reads the whole file into a string.
     * 
     * @param fileName
     *                the name of the file
     * @param encoding
     *                the encoding of the file's text
     * @return the file's content
     * @throws IOException
     *                 if the file cannot be read
     */
    public static String readFileToString(String fileName, String encoding)
            throws IOException
    {
        // The whole file is held in memory; an unknown encoding name throws
        // UnsupportedEncodingException, which is an IOException.
        return new String(Files.readAllBytes(new File(fileName).toPath()), encoding);
    }
}
