/*
 * Accepts a pdf only when its companion xml, named by appending .xml in the same directory (a.pdf
 * needs a.pdf.xml), contains a name attribute equal to MACROCLASSE.
 */
package it.renvalor.transferclient.listingfilters;

import it.renvalor.transferclient.utils.Extensions;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Scanner;
import java.util.regex.Pattern;

public class MacroclassFileFilter implements DirectoryStream.Filter<Path>
{

    @Override
    public boolean accept(Path entry) throws IOException
    {
        Path source = entry.toAbsolutePath();
        String fName = entry.getFileName().toString();

        if (!Extensions.checkExtensionIgnoreCase(fName, "pdf"))
        {
            return false;
        }
        // check if xml exists
        Path xml = source.getParent().resolve(fName + ".xml");
        if (Files.exists(xml))
        {
            try {
                // Either quote style matches. A read failure on the xml rejects the pdf rather
                // than failing the whole listing.
                return searchFor(Pattern.compile("(name=\"MACROCLASSE\")|(name='MACROCLASSE')"), xml);
            }
            catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * A horizon of 0 makes findWithinHorizon scan the entire file for the first match. Both
     * resources are closed before the result is returned.
     */
    private boolean searchFor(Pattern pattern, Path path) throws IOException
    {
        try (FileChannel fc = FileChannel.open(path, StandardOpenOption.READ))
        {
            try (Scanner scan = new Scanner(fc))
            {
                String result = scan.findWithinHorizon(pattern, 0);
                if (result != null)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
