package it.renvalor.transferclient.compat;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

/**
 * Single entry point for streams over arrays and collections.
 */
public class StreamSupport
{

    public static < T > Stream< T > stream( final T[] array )
    {
        return Arrays.stream( array );
    }

    public static < T > Stream< T > stream( final Collection< T > collection )
    {
        return collection.stream();
    }
}
