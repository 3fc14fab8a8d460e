/*
 * Accepts a pdf only when a companion xml exists in the same directory, named by appending .xml
 * (a.pdf needs a.pdf.xml), and that xml has no name attribute equal to MACROCLASSE. It runs the
 * same search as MacroclassFileFilter with the result negated.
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

public class InfinityDescriptorFileFilter implements DirectoryStream.Filter<Path>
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
                // The pattern matches either quote style, name="MACROCLASSE" or
                // name='MACROCLASSE'. An unreadable xml makes the pdf rejected, not accepted.
                return !searchFor(Pattern.compile("(name=\"MACROCLASSE\")|(name='MACROCLASSE')"), xml);
            }
            catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * A horizon of 0 makes findWithinHorizon search the whole file without limit. The scanner and
     * the channel are both closed on return.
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
