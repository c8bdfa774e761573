/*
 * Writes small CSV, GML and TXT inputs to a temporary folder, plain or gzipped, loads them through
 * the static SparePixMap factories and checks labels, sizes and couplings; one test checks the
 * difference of two maps built in code. Couplings are looked up by label through sup, so the
 * checks hold however the loaders pack indices.
 */
package org.zalletro.epos.eposee.pixmap.data;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the loaders of SparePixMap rest on, on small files made here.
 */
public class SparePixMapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String MAP = "1 i1\n2 i2\n3 i3\n4 i4\n5 i5\n6 i6\n";
	// 1->3, 3->2, 3->5, 5->3, 5->6; 5->1 has confidence but support 0
	static final String SUP = "0;0;4;0;0;0\n0\n0;2;0;0;7;0\n0\n0;0;3;0;0;1\n0\n";
	/**
	 * Row 5 of CONF has 0.9 in column 1 where SUP has 0; the unfiltered loads expect five
	 * couplings, so that entry must be dropped.
	 */
	static final String CONF = "0;0;0.4;0;0;0\n0\n0;0.2;0;0;0.7;0\n0\n0.9;0;0.3;0;0;0.1\n0\n";

	/**
	 * Closing the stream at the end of the try block writes the gzip trailer before any loader
	 * reads the file.
	 */
	String write(String name, String text, boolean gz) throws IOException {
		File f = new File(tmp.getRoot(), name);
		try (OutputStream out = gz ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f.getPath();
	}

	/** Support of the coupling from label a to label b, or 0 when there is none. */
	static int sup(SparePixMap pm, String a, String b) {
		java.util.List<String> l = java.util.Arrays.asList(pm.getMappings());
		BinaryCouplingI c = pm.getCouplingAt(l.indexOf(a), l.indexOf(b));
		return c == null ? 0 : c.getSupportCount();
	}

	@Test
	public void csvFilterKeepsListedLinesAndRangesAndPacksIndices() throws IOException {
		String s = write("p.absolute.csv", SUP, false), c = write("p.relative.csv", CONF, false);
		String m = write("p.map", MAP, false);
		// "6-4" is a reversed range and adds nothing
		String f = write("p.filter", "2-3\n5\n6-4\n", false);
		// The filter keeps items 2, 3 and 5, which become indices 0, 1 and 2, so i5->i3 is found
		// at (2, 1).
		SparePixMap pm = SparePixMap.fromCSVFiles(s, c, m, f);
		assertArrayEquals(new String[] { "i2", "i3", "i5" }, pm.getMappings());
		assertEquals(3, pm.size());
		assertEquals(2, sup(pm, "i3", "i2"));
		assertEquals(7, sup(pm, "i3", "i5"));
		assertEquals(0.3, pm.getCouplingAt(2, 1).getConfidence(), 1e-9);
		assertEquals(3, sup(pm, "i5", "i3"));
		// 5->6 and 1->3 leave with their items
		assertEquals(3, pm.getCouplings().length);
		// an empty name or a missing file turns the filter off
		assertEquals(6, SparePixMap.fromCSVFiles(s, c, m, "").size());
		assertEquals(5, SparePixMap.fromCSVFiles(s, c, m, f + ".none").getCouplings().length);
	}

	@Test
	public void gzippedSetLoadsLikeThePlainOne() throws IOException {
		SparePixMap pm = SparePixMap.fromCSVFiles(write("p.absolute.csv.gz", SUP, true),
				write("p.relative.csv.gz", CONF, true), write("p.map.gz", MAP, true), "");
		assertEquals(6, pm.size());
		assertEquals("i6", pm.getMappings()[5]);
		assertEquals(5, pm.getCouplings().length);
		assertEquals(1, sup(pm, "i5", "i6"));
	}

	/**
	 * Node ids 10, 20 and 30 carry the labels zeta, alpha and mid; quoted labels hold brackets and
	 * an arrow, and one node has a nested graphics block that the parser has to get past.
	 */
	static final String GML = "graph [\n directed 1 label \"g [x]\"\n"
			+ " node [ id 10 label \"zeta\" ]\n node [ id 20 label \"alpha\" graphics [ x 1 ] ]\n"
			+ " node [ id 30 label \"mid\" ]\n edge [ source 10 target 20 support 4 confidence 0.75 ]\n"
			+ " edge [ label \"mid -> zeta\" source 30 target 10 support 2 confidence 0.25 ]\n"
			+ " edge [ source 20 target 30 ]\n]\n";

	@Test
	public void gmlSortsByLabelAndFiltersOnNodeIds() throws IOException {
		String g = write("g.gml", GML, false);
		// No g.gml.filter exists, so all three nodes load.
		SparePixMap pm = SparePixMap.fromGMLFile(g, g + ".filter");
		// Sorting by label puts alpha, mid and zeta at 0, 1 and 2, so (1, 2) is the edge 30->10
		// with confidence 0.25.
		assertArrayEquals(new String[] { "alpha", "mid", "zeta" }, pm.getMappings());
		assertEquals(4, sup(pm, "zeta", "alpha"));
		assertEquals(0.25, pm.getCouplingAt(1, 2).getConfidence(), 1e-9);
		// without support and confidence an edge counts 1 and 1.0
		assertEquals(1, sup(pm, "alpha", "mid"));

		String gz = write("g.gml.gz", GML, true);
		// Id 10 is listed and 30 falls in 25-30, so only node 20, alpha, is dropped, together with
		// both edges that touch it.
		write("g.gml.gz.filter", "10\n25-30\n", false);
		pm = SparePixMap.fromGMLFile(gz, gz + ".filter");
		assertArrayEquals(new String[] { "mid", "zeta" }, pm.getMappings());
		assertEquals(1, pm.getCouplings().length);
		assertEquals(2, sup(pm, "mid", "zeta"));
	}

	@Test(timeout = 20000)
	public void gmlClosesItsFileAndFailsOnACorruptGzip() throws IOException {
		// Counts this process's open descriptors through /proc/self/fd, which exists on Linux; the
		// count must be unchanged after each load, including the failing one.
		File fds = new File("/proc/self/fd");
		int open = fds.list().length;
		SparePixMap.fromGMLFile(write("g.gml", GML, false), "");
		assertEquals(open, fds.list().length);
		String gz = write("c.gml.gz", GML, true);
		byte[] b = Files.readAllBytes(Paths.get(gz));
		// the first deflate block after the 10-byte header gets the reserved block type
		b[10] = (byte) 0xff;
		Files.write(Paths.get(gz), b);
		try {
			SparePixMap.fromGMLFile(gz, "");
			fail();
		} catch (IOException e) {
		}
		assertEquals(open, fds.list().length);
	}

	@Test
	public void differenceMatchesCouplingsByLabel() {
		// a holds a->b and b->c; b holds b->c and c->b under its own order of labels. Only b->c
		// matches by label, so a keeps a->b alone, and b is left with both of its couplings.
		SparePixMap a = new SparePixMap(3);
		a.setMappings(new String[] { "a", "b", "c" });
		a.putCoupling(0, 1, 5, 0.5);
		a.putCoupling(1, 2, 6, 0.6);
		SparePixMap b = new SparePixMap(2);
		b.setMappings(new String[] { "c", "b" });
		b.putCoupling(1, 0, 1, 0.1);
		b.putCoupling(0, 1, 1, 0.1);
		a.getDifferencesTo(b);
		assertEquals(1, a.getCouplings().length);
		assertEquals(5, sup(a, "a", "b"));
		assertEquals(2, b.getCouplings().length);
	}

	@Test
	public void txtMapHasFixedSizeOf1000() throws IOException {
		// The map has 1000 items labelled "1" to "1000" for indices 0 to 999; the line naming 1000
		// is out of range and the text line is no triple, so two couplings remain, each with
		// support 1.
		SparePixMap pm = SparePixMap.fromTXTFiles(null,
				write("t.txt", "0 1 0.5\n999 0 0.25\n1000 1 0.2\nskip me\n", false), null, null);
		assertEquals(1000, pm.size());
		assertEquals("1", pm.getMappings()[0]);
		assertEquals("1000", pm.getMappings()[999]);
		assertEquals(2, pm.getCouplings().length);
		assertEquals(0.25, pm.getCouplingAt(999, 0).getConfidence(), 1e-9);
		assertEquals(1, pm.getCouplingAt(0, 1).getSupportCount());
	}
}
