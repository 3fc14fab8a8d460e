/*
 * Accepts xml files that sit beside the file they describe, where that file's name is the xml name
 * with .xml dropped.
 */
package it.renvalor.transferclient.listingfilters;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class XmlWithFileFilter implements DirectoryStream.Filter<Path>
{

    @Override
    public boolean accept(Path entry)
    {
        String name = entry.getFileName().toString();
        if (name.endsWith(".xml"))
        {
            Path source = entry.toAbsolutePath().getParent();
            if (null != source)
            {
                // For report.pdf.xml, report.pdf must exist in the same directory. The suffix test
                // is case-sensitive, so REPORT.XML is rejected.
                Path file = source.resolve(name.substring(0, name.length() - ".xml".length()));
                if (Files.exists(file))
                {
                    return true;
                }
            }
        }
        return false;
    }

}
