package org.zalletro.epos.eposee.pixmap.data;

/**
  * Basic implementation, which only stores confidence, support count and the 
  * identifiers for both ends of the coupling tuple.
  */
public class BinaryCouplingI{
	
	private int from;
	private int to;
	private int support;
	private short confidence;
	
	/**
	 * Creates a new coupling from user data.
	 * @param _from Class id of the antecedent
	 * @param _to Class id of the consequent
	 * @param _sup Support count for this coupling
	 * @param _conf Confidence value for this coupling to hold
	 */
	public BinaryCouplingI (final int _from, final int _to, final int _sup, final double _conf){
		from = _from;
		to = _to;
		support = _sup;
		// Confidence is stored in thousandths and rounded to the nearest, so 0.8567 becomes 857 and
		// reads back as 0.857; values above about 32.767 overflow the short.
		confidence = (short) Math.round(_conf*1000);
	}
	public int getAntecedent(){
		return from;
	}
	public int getConsequent(){
		return to;
	}
	public int getSupportCount(){
		return support;
	}
	public double getConfidence(){
		return ((double)confidence)/1000;
	}
	protected void setAntecedent(final int _from){
		from = _from;
	}
	protected void setConsequent(final int _to){
		to = _to;
	}
}
