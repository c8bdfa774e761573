/*
 * Predicate that ListUtils.filterList uses to decide which objects to keep.
 */
package org.bratenex.util;

public interface Filter
{

    boolean filter(Object object);

}
