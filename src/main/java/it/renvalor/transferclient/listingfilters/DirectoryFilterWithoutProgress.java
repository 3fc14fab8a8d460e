/*
 * Accepts subdirectories of a listing except the bookkeeping folders in_progress, sent, encrypted
 * and signed, so callers walk only source directories.
 */
package it.renvalor.transferclient.listingfilters;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class DirectoryFilterWithoutProgress implements DirectoryStream.Filter<Path>
{

    @Override
    public boolean accept(Path entry) throws IOException
    {
        if (!Files.isDirectory(entry))
        {
            return false;
        }
        String name = entry.getFileName().toString();
        // Names are compared exactly and case-sensitively, so a folder named In_Progress is
        // accepted.
        return !name.equals("in_progress") && !name.equals("sent") && !name.equals("encrypted") && !name.equals("signed")
                && Files.isDirectory(entry.toAbsolutePath().getParent());
    }
}
