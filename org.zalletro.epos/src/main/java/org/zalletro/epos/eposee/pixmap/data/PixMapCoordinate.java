/*
 * Holds an x/y pair that keys stored couplings; two instances are equal when both coordinates
 * match.
 */
package org.zalletro.epos.eposee.pixmap.data;

public class PixMapCoordinate{
	public int x,y;
	public PixMapCoordinate(final int _x, final int _y){
		x = _x;
		y = _y;
	}
	public int hashCode(){
		// For example, (1,0) hashes to 2119 and (0,5) to 5.
		return 2119*x+y;
	}
	public boolean equals(final Object o){
		final int ox = ((PixMapCoordinate)o).x;
		final int oy = ((PixMapCoordinate)o).y;
		if (ox == x && oy == y)
			return true;
		return false;
	}
}
