/*
 * Accepts xml files whose name carries an _MT_ marker and whose signed original, ending in
 * .xml.p7m, sits in the same directory.
 */
package it.renvalor.transferclient.listingfilters;

import it.renvalor.transferclient.utils.Extensions;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class ReceiptFileFilter implements DirectoryStream.Filter<Path>
{

    @Override
    public boolean accept(Path entry) throws IOException
    {
        Path source = entry.toAbsolutePath();
        String fName = entry.getFileName().toString();
        
        if (!Extensions.checkExtensionIgnoreCase(fName, "xml"))
        {
            return false;
        }
        // check if file name carries the _MT_ marker
        if (!fName.contains("_MT_"))
        {
            return false;
        }
        // The prefix before the first _MT_ names the original. For A_MT_001.xml the filter
        // requires A.xml.p7m beside it.
        fName = fName.substring(0,fName.indexOf("_MT_"));
                
        Path p7m = source.getParent().resolve(fName + ".xml.p7m");
        return Files.exists(p7m);
    }
}
