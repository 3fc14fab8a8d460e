package it.renvalor.transferclient.listingfilters;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * check for files which have a xml companion file two directory levels up
 *
 */
public class PdfWithXmlFileFilter  implements DirectoryStream.Filter<Path>
{
    @Override
    public boolean accept(Path source) throws IOException
    {
        String fName = source.getFileName().toString();
        // No extension is checked. Any file whose "<full name>.xml" exists one level above its own
        // directory is accepted, e.g. out/sub/a.pdf needs out/a.pdf.xml.
        source = source.toAbsolutePath().getParent();
        if(null==source)
        {
            return false;
        }
        source = source.toAbsolutePath().getParent();
        if(null!=source)
        {
            // check if the xml companion file is present
            Path xml = source.resolve(fName + ".xml");
            if (Files.exists(xml))
            {
                return true;
            }
        }
        return false;
    }
}
