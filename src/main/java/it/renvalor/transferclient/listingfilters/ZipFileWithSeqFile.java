/*
 * Accepts zip archives that contain an entry named exactly evidenze.seq. Each candidate is opened
 * to read its entry table.
 */
package it.renvalor.transferclient.listingfilters;

import it.renvalor.transferclient.utils.StreamUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

public class ZipFileWithSeqFile implements DirectoryStream.Filter<Path>
{

    private static final Logger log = Logger.getLogger(ZipFileWithSeqFile.class.getName());

    @Override
    public boolean accept(Path pathname)
    {
        // The case-sensitive name check runs first, so only files ending in .zip are opened.
        if (!pathname.getFileName().toString().endsWith(".zip"))
        {
            return false;
        }
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(pathname.toFile());
            return (zipFile.getEntry("evidenze.seq") != null);
        }
        catch (IOException e)
        {
            // A file that cannot be opened as a zip is logged and rejected instead of aborting the
            // listing.
            log.log(Level.SEVERE, "Invalid zip file", e);
            return false;
        }
        finally
        {
            // The archive is closed on every path, including after an early return of the entry
            // check.
            StreamUtils.closeQuietly(zipFile);
        }
    }

}
