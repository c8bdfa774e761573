/*
 * Orders path strings by their directory part first and then by file name, splitting each at the
 * last occurrence of a configurable separator. The main method sorts a sample list with it and
 * prints the result.
 */
package org.zalletro.epos.util.comparator;

import java.util.Arrays;
import java.util.Comparator;

public class FilenameComparator implements Comparator {

    private String pathsep = "/";

    public int compare(Object o1, Object o2) {

        if (o1.equals(o2)) return 0;

        // With no separator, lastIndexOf gives -1, so the directory stays empty and the name sorts
        // before any path that has a directory, e.g. "README" before "org/src/a.xml".
        int lastsep1 = ((String)o1).lastIndexOf(pathsep);
        String dir1 = "";
        String file1 = (String) o1;
        if (lastsep1 > -1) {
            dir1 = ((String)o1).substring(0,lastsep1);
            file1 = file1.substring(lastsep1+1);
        }

        int lastsep2 = ((String)o2).lastIndexOf(pathsep);
        String dir2 = "";
        String file2 = (String) o2;
        if (lastsep2 > -1) {
            dir2 = ((String)o2).substring(0,lastsep2);
            file2 = file2.substring(lastsep2+1);
        }


        if (dir1.equals(dir2)) return file1.compareTo(file2);

        // Whole directory strings are compared, so "org/src/gui/b" (dir "org/src/gui") sorts after
        // "org/src/jgui.java" (dir "org/src").
        return dir1.compareTo(dir2);
    }

    /** Set the path separator used to split the directory from the file name */
    public void setPathSeparator(String ps) {
        pathsep = ps;
    }


    /** Test static method */
    public static void main(String args[]) {

        String filename[] =
        {"org/src/a.xml",
         "org/src/c.xml",
         "README",
         "org/src/gui/b",
         "org/src/jgui.java",
         "org/src/gui/a",
         "org/src/jedit.java",
         "TODO"
        };

        Arrays.sort(filename, new FilenameComparator());

        for (int i=0;i<filename.length;i++) {
            System.out.println(filename[i]);
        }
    }

}
