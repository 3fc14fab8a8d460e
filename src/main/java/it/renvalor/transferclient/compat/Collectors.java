/*
 * Wraps the standard stream collectors so that the resulting sets and maps are HashSet and HashMap
 * instances, which callers may modify.
 */
package it.renvalor.transferclient.compat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors whose results callers may change afterwards.
 */
public class Collectors
{

    public static < T > Collector< T, ?, Set< T > > toSet()
    {
        return java.util.stream.Collectors.toCollection( HashSet::new );
    }

    public static < T, K, U > Collector< T, ?, Map< K, U > > toMap( final Function< ? super T, ? extends K > keyMapper,
            final Function< ? super T, ? extends U > valueMapper )
    {
        // On a duplicate key the later value wins: keys a, a with values 1, 2 give {a=2}, where
        // the standard two-argument toMap would throw.
        return java.util.stream.Collectors.toMap( keyMapper, valueMapper, ( a, b ) -> b, HashMap::new );
    }

    public static Collector< CharSequence, ?, String > joining( final CharSequence delimiter )
    {
        return java.util.stream.Collectors.joining( delimiter );
    }
}
