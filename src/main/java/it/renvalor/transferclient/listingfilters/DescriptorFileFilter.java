package it.renvalor.transferclient.listingfilters;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Accepts "<name>.descriptor" files whose source "<name>" sits one level above the descriptor's
 * directory, e.g. out/desc/a.xml.descriptor needs out/a.xml.
 */
public class DescriptorFileFilter implements DirectoryStream.Filter<Path>
{

    @Override
    public boolean accept(Path source) throws IOException
    {
        String fName = source.getFileName().toString();

        if (!fName.endsWith(".descriptor"))
        {
            return false;
        }
        source = source.toAbsolutePath().getParent(); // directory holding the descriptor
        if (null == source)
        {
            return false;
        }

        // Only the ".descriptor" suffix is removed; the rest of the name, extension included, is
        // kept.
        final String xmlFileName = fName.substring(0,
                fName.length() - ".descriptor".length());

        // check if file from which the descriptor was created is present
        source = source.toAbsolutePath().getParent(); // one level above the descriptor directory
        if (null != source)
        {
            Path xml = source.resolve(xmlFileName);
            if (Files.exists(xml))
            {
                return true;
            }
        }
        return false;
    }
}
