package org.bratenex.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ListUtils
{
    /**
     * Generate a list of all subsets of the set list.
     * 
     * @param list
     *                the elements of the set
     * @return a list containing every subset as a list
     */
    public static List subsets(List list)
    {
        // 1 << n overflows for n of 31 or more, so only small sets work; an empty list yields one
        // empty subset.
        int n = list.size();
      
        // The integers from 0 (binary 0..0) to 2^n-1 (binary 1..1)
        // represent all subsets.
        ArrayList result = new ArrayList(1 << n);
        for (int i = 0; i < 1 << n; i++)
        {
            result.add(new LinkedList());
        }
        // Generate all subsets of items.
        int pow = 1;
        // Element j goes into every subset whose index has bit j set, e.g. with three elements
        // subset 5 (binary 101) holds the first and third.
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            Object element = iter.next();
            
            // Generate subsets containing element.
            for (int i = 0; i < 1 << n; i++)
            {
                // Let b_n ... b_0 be the binary representation of i.
                // If b_j = 1 then subset[i] contains element.
                if ((i & pow) > 0)
                {
                    ((LinkedList) result.get(i)).addLast(element);
                }
            }
            pow <<= 1; // Next power of 2
        }
        return result;
    }
    
    /**
     * Returns a new list in the original order with the kept elements; the input list is not
     * changed.
     */
    public static List filterList(List list, Filter filter)
    {
        List result = new LinkedList();
        
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            Object object = iter.next();
            if (filter.filter(object))
            {
                result.add(object);
            }
        }
        
        return result;
    }

    /**
     * Generate a list of the integers from start (inclusive) to end (exclusive)
     * and return the list.
     * 
     * @param start
     *                lower bound (included)
     * @param end
     *                upper bound (excluded)
     * @return the list of integers
     */
    public static List range(int start, int end)
    {
        List result = new LinkedList();
        
        // Yields an empty list when end is less than or equal to start, e.g. range(3, 5) gives 3
        // and 4.
        for (int i = start; i < end; i++ )
        {
            result.add(new Integer(i));
        }
        
        return result;
    }    
}
