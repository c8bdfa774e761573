/*
 * Checks two ListUtils helpers: that the subsets of a list come out in the order of the binary
 * digits of their index, and that filterList keeps what the Filter accepts, in order, while the
 * input list stays as it was.
 */
package org.bratenex.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListUtilsTest
{
    @Test
    public void subsetsFollowTheBitsOfTheirIndex()
    {
        List subsets = ListUtils.subsets(Arrays.asList("a", "b", "c"));

        // Bit 0 of the index picks "a", bit 1 picks "b" and bit 2 picks "c"; index 5 is 101 in
        // binary, hence [a, c].
        assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList("a"), Arrays.asList("b"),
                Arrays.asList("a", "b"), Arrays.asList("c"), Arrays.asList("a", "c"),
                Arrays.asList("b", "c"), Arrays.asList("a", "b", "c")), subsets);
    }

    @Test
    public void filterListKeepsAcceptedElementsInOrder()
    {
        List list = Arrays.asList("rose", "tulip", "rosemary", "lily");

        List kept = ListUtils.filterList(list, new Filter()
        {
            public boolean filter(Object object)
            {
                return ((String) object).startsWith("rose");
            }
        });

        assertEquals(Arrays.asList("rose", "rosemary"), kept);
        assertEquals(Arrays.asList("rose", "tulip", "rosemary", "lily"), list);
    }
}
