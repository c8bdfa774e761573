package org.bratenex.util;

public class StringUtils
{
    /**
     * Counts how often part occurs in text, without overlaps.
     * 
     * @param text
     *                the text to search
     * @param part
     *                the string to count
     * @return the number of occurrences
     */
    public static int countFrequency(String text, String part)
    {
        int count = 0;
        // The search resumes after the end of each match, so "aa" occurs twice in "aaaaa", not
        // four times.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length()))
        {
            count++;
        }
        return count;
    }

    /**
     * Joins the strings with the separator between each two of them.
     * 
     * @param strings
     *                the strings to join
     * @param separator
     *                the separator
     * @return the joined string
     */
    public static String join(String[] strings, String separator)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < strings.length; i++)
        {
            // The separator goes only between elements: an empty array gives "", and a null
            // element appends "null".
            if (i > 0)
            {
                buf.append(separator);
            }
            buf.append(strings[i]);
        }
        return buf.toString();
    }
}
