/*
 * Captures standard output while FilenameComparator.main runs and checks its sample list: in each
 * directory, files come before subdirectory entries, and each group is sorted by name.
 */
package org.zalletro.epos.util.comparator;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FilenameComparatorTest {

	@Test
	public void mainPrintsSampleSortedByDirectoryThenName() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			FilenameComparator.main(new String[0]);
		} finally {
			// Restored in finally so a failing main cannot leave System.out redirected for later
			// tests.
			System.setOut(old);
		}
		// Whitespace runs become commas, so line breaks versus spaces in the output don't matter.
		assertEquals("README,TODO,org/src/a.xml,org/src/c.xml,org/src/jedit.java,org/src/jgui.java,org/src/gui/a,org/src/gui/b",
				out.toString().trim().replaceAll("\\s+", ","));
	}
}
