/*
 * Accepts entries whose file name has the pdf extension, with the test delegated to
 * Extensions.checkExtensionIgnoreCase.
 */
package it.renvalor.transferclient.listingfilters;

import it.renvalor.transferclient.utils.Extensions;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

public class PdfFileFilter implements DirectoryStream.Filter<Path>
{

    @Override
    public boolean accept(Path entry) throws IOException
    {
        return Extensions.checkExtensionIgnoreCase(entry.getFileName().toString(), "pdf");
    }
}
