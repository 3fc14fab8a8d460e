/*
 * Combines DirectoryStream filters: negate inverts one filter, and "and" accepts only when every
 * given filter accepts.
 */
package it.renvalor.transferclient.listingfilters;

import it.renvalor.transferclient.compat.StreamSupport;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

public class FileFilters
{
    public static DirectoryStream.Filter<Path> negate(final DirectoryStream.Filter<Path> toNegate)
    {
        // An IOException from the wrapped filter propagates here instead of being turned into a
        // result.
        return pathname -> !toNegate.accept(pathname);
    }

    @SafeVarargs
    public static DirectoryStream.Filter<Path> and(final DirectoryStream.Filter<Path>... filters)
    {
        // In "and", an IOException from any filter counts as a rejection, so the combined filter
        // returns false rather than throwing.
        return pathname -> StreamSupport.stream(filters).allMatch(filter -> {
            try
            {
                return filter.accept(pathname);
            }
            catch (IOException e)
            {
                return false;
            }
        });
    }
}
