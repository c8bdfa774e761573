package org.zalletro.epos.eposee.pixmap.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.zalletro.epos.util.comparator.FilenameComparator;

/**
 * In-memory storage of couplings between labelled items.
 * It does not store complete coupling matrices, but only the couplings
 * that have been put into it, indexed by their map coordinates.
 */
public class SparePixMap{
	private String[] mapstring = null;
	private int size;
	private Hashtable couplings;
	/**
	 * Shared by all readers: holds one special character read past the end of a token, so only one
	 * GML file can be tokenized at a time.
	 */
	private static int lastChar=-1;
	
	/**
	 * Creates a new SparePixMap with capacity for a fixed number of modules.
	 */
	public SparePixMap(final int _size){
		size = _size;
		mapstring = new String[size];
		couplings = new Hashtable();
	}
	
	public void setMappings(final String[] _mappings){
		// An array of a different length is ignored silently and the old labels stay; the array is
		// kept, not copied.
		if (_mappings.length==size)
			mapstring = _mappings;
	}
	
	/** Get the number of different objects represented in this map */
	public int size(){return size;}
	
	/** Add a single coupling to the pixmap */
	public void putCoupling(final int _ante, final int _cons, final int _sup, final double _conf){
		// Only the upper bound is checked; a negative index is stored and later fails when used to
		// look up a label.
		if (_ante<size && _cons<size){
			final BinaryCouplingI cp = new BinaryCouplingI(_ante, _cons, _sup, _conf);
			final PixMapCoordinate co = new PixMapCoordinate(_ante, _cons);
			// A second coupling at the same coordinate replaces the first.
			couplings.put(co, cp);
		}
	}
	
	/** Add a single coupling to the pixmap */
	public void putCoupling(final BinaryCouplingI _coupling){
		if (_coupling.getAntecedent()<size && _coupling.getConsequent()<size){
			final PixMapCoordinate co = new PixMapCoordinate(_coupling.getAntecedent(), _coupling.getConsequent());
			couplings.put(co, _coupling);
		}
	}
	
	/** Get all stored couplings as an array for deeper analysis */
	public BinaryCouplingI[] getCouplings(){
		// Hashtable order is not defined, so the array order can differ between runs.
		final Enumeration enumeration = couplings.elements();
		final Vector cv = new Vector();
		while (enumeration.hasMoreElements())
			cv.add(enumeration.nextElement());
		final BinaryCouplingI[] coups = new BinaryCouplingI[cv.size()];
		for (int i=0; i<cv.size(); i++)
			coups[i] = (BinaryCouplingI) cv.get(i);
		return coups;
	}
	
	/** Get a single coupling by its map index */
	public BinaryCouplingI getCouplingAt(final int x, final int y){
		final PixMapCoordinate coord = new PixMapCoordinate(x,y);
		if (couplings.containsKey(coord))
			return (BinaryCouplingI) couplings.get(coord);
		else return null;
	}
	
	/**
	 * Returns the labels of this SparePixMap
	 */
	public String[] getMappings(){
		return mapstring;
	}
	
	/**
	 * Sort this SparePixMap in order of the labels
	 */
	public void sort(){
		// Labels must be unique: a duplicate label makes every copy map to its first sorted
		// position, and two couplings can then collapse onto one coordinate.
		final String[] items = mapstring.clone();
		Arrays.sort(items, new FilenameComparator());
		final int[] sortarray = new int[items.length];
		//Find the new index for any index 0..n
		for (int i=0; i<items.length; i++){
			boolean found = false;
			for (int j=0; j<items.length && !found; j++)
				if (items[j].equals(mapstring[i])){
					sortarray[i] = j;
					found = true;
				}
		}
		//In this new hashtable, the matrix is stored sorted by mod name
		final Hashtable ht = new Hashtable();
		final BinaryCouplingI[] coups = getCouplings();
		for (int i=0; i<coups.length; i++){
			final int ante = sortarray[coups[i].getAntecedent()];
			final int cons = sortarray[coups[i].getConsequent()];
			//Change content itself
			coups[i].setAntecedent(ante);
			coups[i].setConsequent(cons);
			ht.put(new PixMapCoordinate(ante,cons), coups[i]);
		}
		// Couplings and labels are swapped together so that indices keep pointing at the same
		// label names.
		couplings = ht;
		mapstring = items;
	}
	
	/**
	 * Removes the couplings from <code>this</code> that are also present in
	 * <code>pix</code>, so that only the difference to <code>pix</code> remains.
	 * @param pix Another SparePixMap
	 */
	public void getDifferencesTo(final SparePixMap pix){
		//Prepare arrays
		final BinaryCouplingI[] coups1 = getCouplings();
		final BinaryCouplingI[] coups2 = pix.getCouplings();
		final String[] labels2 = pix.getMappings();
		final Hashtable ht = new Hashtable();
		String antestr1="", consstr1="", antestr2="", consstr2="";
		int ante=-1, cons=-1;
		
		//If the other pixmap contains this coupling, do not add it
		for (int i=0; i<coups1.length; i++){
			boolean found = false;
			ante = coups1[i].getAntecedent();
			cons = coups1[i].getConsequent();
			// Couplings are matched by label text, not index, so two maps with different orders or
			// sizes still compare correctly.
			antestr1 = mapstring[ante];
			consstr1 = mapstring[cons];
			for (int j=0; j<coups2.length && !found; j++){
				antestr2 = labels2[coups2[j].getAntecedent()];
				consstr2 = labels2[coups2[j].getConsequent()];
				if (antestr1.equals(antestr2) && consstr1.equals(consstr2))
					found = true;
			}
			if (!found)
				ht.put(new PixMapCoordinate(ante,cons), coups1[i]);
		}
		// Only this map changes; pix keeps all its couplings.
		couplings = ht;
	}
	
	/**
	 * Exports this SparePixMap instance to GML format.
	 * @param filename If the file name ends in .gml, it is written uncompressed; if it ends in .gml.gz, it is written gzipped. Otherwise the suffix .gml.gz is added and the file is written gzipped.
	 * @throws IOException
	 */
	public void exportToGML(String filename) throws IOException{
		BufferedWriter wr;
		// The suffix check ignores case, but the file name keeps its original case.
		if (filename.toLowerCase().endsWith(".gml"))
			wr = new BufferedWriter(new FileWriter(filename));
		else if (filename.toLowerCase().endsWith(".gml.gz"))
			wr = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(filename))));
		else{
			filename = filename+".gml.gz";
			wr = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(filename))));
		}
		wr.write("graph [\n");
		wr.write("    comment \"GML output\"\n");
		wr.write("    directed 1\n");
		wr.write("    id 1\n");
		wr.write("    label \"Testlabel FIXME\"\n");
		for (int i=0; i<mapstring.length; i++){
			wr.write("    node [\n");
			wr.write("        id "+i+"\n");
			// Labels are written unescaped; a label with a double quote ends the string early when
			// read back.
			wr.write("        label \""+mapstring[i]+"\"\n");
			wr.write("    ]\n");
		}
		final BinaryCouplingI[] coups = getCouplings();
		for (int i=0; i<coups.length; i++){
			wr.write("    edge [\n");
			wr.write("        label \"");
			wr.write(mapstring[coups[i].getAntecedent()]);
			wr.write(" -> ");
			wr.write(mapstring[coups[i].getConsequent()]);
			wr.write("\"\n");
			wr.write("        source "+coups[i].getAntecedent()+"\n");
			wr.write("        target "+coups[i].getConsequent()+"\n");
			wr.write("        support "+coups[i].getSupportCount()+"\n");
			// Confidence is written after rounding to thousandths, so it can differ slightly
			// from the value first read in.
			wr.write("        confidence "+coups[i].getConfidence()+"\n");
			wr.write("    ]\n");			
		}
		wr.write("]\n");
		wr.close();
	}
	
	/**
	 * Reads a data set from the confidence file, whose lines hold
	 * space-separated triples "x y confidence". The map has 1000 items
	 * labelled 1..1000; only the confidence file is read.
	 * @param supfile File name of the support file (not read).
	 * @param conffile File name of the confidence file, optionally gzipped.
	 * @param mapfile File name of the mapping file (not read).
	 * @return The generated SparePixMap.
	 */
	public static SparePixMap fromTXTFiles(final String supfile, final String conffile, final String mapfile, final String filterfile) throws IOException{
		BufferedReader confr=null;
		
		if (conffile.toLowerCase().endsWith(".gz"))
			confr = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(conffile))));
		else confr = new BufferedReader(new FileReader(conffile));
		
		// The size is fixed at 1000, so triples with an index of 1000 or more are dropped by
		// putCoupling.
		SparePixMap mypix = new SparePixMap(1000);
		final String[] tmp_mappings = new String[1000];
		for (int i=0; i<tmp_mappings.length; i++)
			tmp_mappings[i] = ""+(i+1);
		mypix.setMappings(tmp_mappings);
		
		String confline = "";
		int linenr=-1;
		while((confline = confr.readLine())!=null){
			linenr++;
			final String[] cvals = confline.split(" ");
			// Lines without exactly three space-separated fields are skipped; a bad number in a
			// three-field line throws NumberFormatException.
			if (cvals.length == 3){
				final int itemx = Integer.parseInt(cvals[0]);
				final int itemy = Integer.parseInt(cvals[1]);
				final double actualval = Double.parseDouble(cvals[2]);
				// Indices are used as given, so item 0 here carries label "1".
				mypix.putCoupling(itemx,itemy,1,actualval);
			}
		}
		confr.close();

		return mypix;
	}
	
	
		/**
		 * Reads a data set from the given files, optionally restricted to the
		 * item numbers listed in the filter file.
		 * @param supfile File name of a CSV file for the support matrix.
		 * @param conffile File name of a CSV file for the confidence matrix.
		 * @param mapfile File name of a file with mappings from index to name.
		 * @param filterfile File name of a filter file with item numbers or ranges, or "" for no filter.
		 * @return The generated SparePixMap.
		 */
		public static SparePixMap fromCSVFiles(final String supfile, final String conffile, final String mapfile, final String filterfile) throws IOException{	
			final HashSet passing = new HashSet();
			
			boolean filters = true;
			// Only an empty name turns the filter off; a missing filter file also turns it off,
			// but other read errors are thrown on.
			if (filterfile.equals(""))
				filters = false;
			else{
				try{
					final BufferedReader filterr = new BufferedReader(new FileReader(filterfile));
					String filterline = "";
					while ((filterline = filterr.readLine())!=null){
						// A line "5" adds item 5, a line "3-6" adds items 3 to 6; a reversed range
						// such as "6-3" adds nothing.
						final String[] flparsed = filterline.split("-");
						final int begln = Integer.parseInt(flparsed[0]);
						int endln = begln;
						if (flparsed.length>1) endln = Integer.parseInt(flparsed[1]);
						for (int i=begln; i<=endln; i++)
							passing.add(new Integer(i));
					}
					filterr.close();
					System.out.println("Filter enabled");
				} catch (FileNotFoundException e) {
					filters = false;
					System.out.println("Filter disabled (filter file not found)");
				}
			}
			
			final Hashtable filtermappings = new Hashtable();
			//Prepare mapping from old to new file
			BufferedReader mapr = null;
			if (mapfile.toLowerCase().endsWith(".gz"))
				mapr = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(mapfile))));
			else mapr = new BufferedReader(new FileReader(mapfile));
			final Vector _mappings = new Vector();
			int itemidold=0;
			String mapline = ""; int itemidnew=-1;
			while ((mapline = mapr.readLine())!=null){
				itemidold++;
				// Filter numbers are 1-based line numbers of the mapping file.
				if (!filters || (filters && passing.contains(new Integer(itemidold)))){
					itemidnew++;
					// The label is everything after the first space; with no space the whole line
					// is taken.
					final int split = mapline.indexOf(' ');
					_mappings.add(mapline.substring(split+1));
					// Maps the old 1-based item number to the new 0-based index, so filtered items
					// get packed indices.
					filtermappings.put(new Integer(itemidold), new Integer(itemidnew));
				}
			}
			mapr.close();
			// itemidnew ends at the last kept index, so this size equals the number of kept items.
			final SparePixMap mypix = new SparePixMap(itemidnew+1);
			final String[] tmp_mappings = new String[_mappings.size()];
			for (int i=0; i<tmp_mappings.length; i++)
				tmp_mappings[i] = (String)_mappings.get(i);
			mypix.setMappings(tmp_mappings);
			
			BufferedReader confr=null,supr=null;
			if (conffile.toLowerCase().endsWith(".gz"))
				confr = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(conffile))));
			else confr = new BufferedReader(new FileReader(conffile));
			if (supfile.toLowerCase().endsWith(".gz"))
				supr = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(supfile))));
			else supr = new BufferedReader(new FileReader(supfile));
			
			String confline = "", supline = "";
			int linenr=-1;
			//For all lines in the CSV file
			int lastp=0;
			while((confline = confr.readLine())!=null){
				// The support file is read line by line alongside the confidence file; a shorter
				// support file makes supline null and the split throws.
				supline = supr.readLine();
				linenr++;
				
				/**
				 * [begin] Progress indicator
				 */
				final int percent = (int) ((double)linenr/(double)itemidold *100);
				// Prints only on multiples of 5 that are higher than the last one printed, so each
				// step appears at most once.
				if (percent%5==0){
					if (percent > lastp)
						System.out.println(""+percent+"% done");
					lastp = percent;
				}
				/**
				 * [end] Progress indicator
				 */
				
				if (!filters || (filters && passing.contains(new Integer(linenr+1)))){
					final String[] cvals = confline.split(";");
					final String[] svals = supline.split(";");
					//Now get all values for this line
					for (int i=0; i<cvals.length; i++){
						if (!filters || (filters && passing.contains(new Integer(i+1)))){
							// Zero or negative support drops the cell, whatever its confidence.
							final int support = Integer.parseInt(svals[i]);
							if (support>0){
								// Rows or columns beyond the mapping file have no entry here, and
								// intValue then throws NullPointerException.
								final int itemx = ((Integer)filtermappings.get(new Integer(linenr+1))).intValue();
								final int itemy = ((Integer)filtermappings.get(new Integer(i+1))).intValue();
								final double actualval = Double.parseDouble(cvals[i]);
								mypix.putCoupling(itemx, itemy, support, actualval);
							}
						}
					}
				}
			}
			supr.close();
			confr.close();
			return mypix;
		}
	
	
	public static SparePixMap fromGMLFile(final String filename, final String filterfile) throws IOException{
		BufferedReader fr=null;
		if (filename.toLowerCase().endsWith(".gz"))
			fr = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(filename))));
		else fr = new BufferedReader(new FileReader(filename));
		final Vector passing = new Vector();
		boolean filter = false;
		if (!filterfile.equals("")){
			System.out.println("filter file = "+filterfile);					
			try{
				final BufferedReader filterr = new BufferedReader(new FileReader(filterfile));
				String filterline = "";
				while ((filterline = filterr.readLine())!=null){
					final String[] flparsed = filterline.split("-");
					final int begln = Integer.parseInt(flparsed[0]);
					int endln = begln;
					if (flparsed.length>1) endln = Integer.parseInt(flparsed[1]);
					for (int i=begln; i<=endln; i++)
						passing.add(new Integer(i));
				}
				filterr.close();
				// Any read error here silently turns the filter off, unlike fromCSVFiles, which
				// only catches a missing file.
				filter = true;
			} catch (IOException e) { filter = false; }
		}
		
		final Hashtable itemtable = new Hashtable();
		
		final Vector mappings = new Vector();
		final Vector couplings = new Vector();
		boolean end = false;
		try{
			while (!end){
				final String mytoken = getNextToken(fr);
				// An empty token means end of input.
				if (mytoken.equals("")){
					System.out.println("<EOF>");
					end=true;
				} else if (mytoken.equals("graph")){
					//TODO: Graph attributes: ID and name
					//Graph section is a set of arbitrary nodes or edges
					String tmp = getNextToken(fr); //skip [
					// Reads until the closing bracket of the graph or the end of input; unknown keys
					// and their values are skipped token by token.
					while (!tmp.equals("]") && !tmp.equals("")){
						tmp=getNextToken(fr);
						if (tmp.equals("node"))
							readNode(fr, itemtable, mappings,filter,passing);
						else if (tmp.equals("\"")){
							//read graph or edge label
							readString(fr);
						} else if (tmp.equals("edge")){
							// Nodes must come before the edges that use them, since readEdge looks ids
							// up in itemtable.
							final BinaryCouplingI coupl = readEdge(fr, itemtable);
							if (coupl != null)
								couplings.add(coupl);
						}
					}
				}
			}
		} finally { fr.close(); }
		// The size is the number of kept nodes, so the indices from itemtable all fit.
		final SparePixMap mypix = new SparePixMap(mappings.size());
		final String[] mapstr = new String[mappings.size()];
		for (int i=0; i<mappings.size(); i++)
			mapstr[i] = (String)mappings.get(i);
		mypix.setMappings(mapstr);
		for (int i=0; i<couplings.size(); i++)
			mypix.putCoupling((BinaryCouplingI)couplings.get(i));
		// Sorting by label makes the result independent of node order in the file.
		mypix.sort();
		return mypix;
	}
	
	private static BinaryCouplingI readEdge(final BufferedReader fr, final Hashtable itemtable) throws IOException{
		String token = "", tmp = "";
		int tmp_edgefrom = -1;
		int tmp_edgeto = -1;
		// An edge without support or confidence keys defaults to support 1 and confidence 1.0.
		int tmp_sup = 1;
		double tmp_conf = 1.0;
		token = getNextToken(fr); //skip "["
		if (token.equals("[")){
			boolean end = false;
			while (!end){
				token = getNextToken(fr);
				if (token.equals("source")){
					tmp = getNextToken(fr);
					tmp_edgefrom = Integer.parseInt(tmp);
				} else if (token.equals("target")){
					tmp = getNextToken(fr);
					tmp_edgeto = Integer.parseInt(tmp);
				} else if (token.equals("support")){
					tmp = getNextToken(fr);
					tmp_sup = Integer.parseInt(tmp);
				} else if (token.equals("confidence")){
					tmp = getNextToken(fr);
					tmp_conf = Double.parseDouble(tmp);
				} else if (token.equals("")) end = true; //end of file
				else if (token.equals("\"")) readString(fr); //read graph/edge label
				else if (token.equals("[")) ignoreSection(fr);
				else if (token.equals("]")){ //End of edge
					end = true;
					int xpos = -1;
					int ypos = -1;
					try{
						// An id missing from itemtable, whether filtered out or never declared,
						// gives null and lands in the catch below.
						xpos = ((Integer)itemtable.get(new Integer(tmp_edgefrom))).intValue();
						ypos = ((Integer)itemtable.get(new Integer(tmp_edgeto))).intValue();
					} catch (NullPointerException e){
						System.out.println("[edge filtered out]");
						return null;
					}
					return new BinaryCouplingI(xpos,ypos,tmp_sup,tmp_conf);
				}
			}
		}
		// Reached when no opening bracket follows "edge" or the input ends inside the edge.
		return null;
	}
	
	private static void readNode(final BufferedReader fr, final Hashtable itemtable, final Vector mappings, final boolean filter, final Vector passing) throws IOException{
		String token = "", tmp = "";
		int tmp_nodeid = -1;
		String tmp_nodelabel = "";
		token = getNextToken(fr); //skip "["
		if (token.equals("[")){
			boolean end = false;
			while (!end){
				token = getNextToken(fr);
				if (token.equals("id")){
					tmp = getNextToken(fr);
					tmp_nodeid = Integer.parseInt(tmp);
				} else if (token.equals("label")){
					token = getNextToken(fr);
					if (token.equals("\""))
						tmp_nodelabel = readString(fr);
					else tmp_nodelabel = token;
				} else if (token.equals("")) end = true; //end of file
				else if (token.equals("\"")) readString(fr); //read graph/edge label
				else if (token.equals("[")) ignoreSection(fr);
				else if (token.equals("]")){ //End of node
					end = true;
					// The new index is the position this label will take in mappings, so indices
					// run 0..n-1 in file order.
					final int map = mappings.size();
					if (filter){
						// Filters on the GML node id, not on position in the file; nodes without
						// an id use -1.
						if (passing.contains(new Integer(tmp_nodeid))){
							mappings.add(tmp_nodelabel);
							// A repeated node id points to the latest index, but the earlier label
							// stays in mappings.
							itemtable.put(new Integer(tmp_nodeid), new Integer(map));
						} else System.out.println(tmp_nodeid+" does not pass filter");
					} else{
					mappings.add(tmp_nodelabel);
					itemtable.put(new Integer(tmp_nodeid), new Integer(map));
					}
				}
			}
		}
	}
	
	
	/** Skips the current section */
	private static void ignoreSection(final BufferedReader fr) throws IOException{
		boolean end = false;
		String token = "";
		while (!end){
			token = getNextToken(fr);
			// Quoted text is consumed so brackets inside strings do not end the section.
			if (token.equals("\"")) readString(fr); //graph/edge label
			else if (token.equals("["))
				ignoreSection(fr);
			else if (token.equals("]") || token.equals(""))
				end = true;
		}
	}
	
	/**
	 * 	Reads till the next '"' character and returns everything until then.
	 */
	private static String readString(final BufferedReader fr){
		int c;
		final StringBuffer b = new StringBuffer();
		try{
			c = fr.read();
			// No escape handling: the string ends at the first double quote; a read error returns
			// what has been read so far.
			while (c != -1 && (char)c != '"'){
				b.append((char)c);
				c = fr.read();
			}
		} catch (IOException e) { }
		return b.toString();
	}
	
	private static String getNextToken(final BufferedReader fr) throws IOException{
		// Returns the special character held back by the last call before reading any more input.
		if (lastChar>-1){
			final String s = ""+(char)lastChar;
			lastChar = -1;
			return s;
		}
		final StringBuffer token = new StringBuffer();
		int c;
		boolean bgn=false;
		while (!bgn){ //Scan till first char of token and stop there
			c = fr.read();
			// End of input with no token started returns "", which callers treat as end of
			// file.
			if (c == -1) return "";
			if (c!=' ' && c!='\t' && c!='\n' && c!='\r'){ //start of token
				// Quotes and brackets are tokens on their own, even when written without
				// spaces around them.
				if (c == '"' || c == '\'' || c == '[' || c == ']') //special chars
					return ""+(char)c;
				token.append((char)c);
				bgn = true; 
			}
		}
		boolean end=false;
		while (!end){
			c = fr.read();
			if (c == ' ' || c=='\t' || c=='\n' || c=='\r' || c==-1) //end of token 
				end = true;
			else if (c == '"' || c == '\'' || c == '[' || c == ']'){ //special chars
				end = true;
				// A special character ends the current token and is kept for the next call,
				// which can only hold one.
				lastChar = c;
			} else token.append((char)c);
		}
		return token.toString();
	}
}
