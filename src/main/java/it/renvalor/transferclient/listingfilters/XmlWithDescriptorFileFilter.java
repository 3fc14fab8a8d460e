/*
 * Directory-listing filter that keeps .xml files only when a matching descriptor file exists next
 * to them.
 */
package it.renvalor.transferclient.listingfilters;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Accepts "<name>.xml" (any case) when "<name>.xml.descriptor" is in the same directory.
 */
public class XmlWithDescriptorFileFilter implements DirectoryStream.Filter<Path>
{

    @Override
    public boolean accept(Path entry) throws IOException
    {
        String name = entry.getFileName().toString();
        // The descriptor name is built from the entry's name as written, so for Doc.XML the check
        // looks for Doc.XML.descriptor.
        return name.toLowerCase().endsWith(".xml")
                && Files.exists(entry.resolveSibling(name + ".descriptor"));
    }

}
