/*
 * Directory-listing filter that keeps .p7m files only when a matching descriptor file exists next
 * to them.
 */
package it.renvalor.transferclient.listingfilters;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Accepts "<name>.p7m" (any case) when "<name>.p7m.descriptor" is in the same directory.
 */
public class P7mWithDescriptorFileFilter implements DirectoryStream.Filter<Path>
{

    @Override
    public boolean accept(Path entry) throws IOException
    {
        String name = entry.getFileName().toString();
        // The descriptor name is built from the entry's name as written, so for Doc.P7M the check
        // looks for Doc.P7M.descriptor.
        return name.toLowerCase().endsWith(".p7m")
                && Files.exists(entry.resolveSibling(name + ".descriptor"));
    }

}
