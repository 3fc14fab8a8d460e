/*
 * Finds and reads archive-server definitions, each stored as a Java properties file in the folder
 * its ArchiveServerType supplies. getServerDescriptions lists that folder and turns each file name
 * into a description by cutting off the extension. getServerFile maps a description back to the
 * same name plus ".properties", so the two stay inverse, and loadServerSettings opens that file
 * and parses it.
 */
package it.renvalor.transferclient.gui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ArchiveServerHelper
{

    public static Set< String > getServerDescriptions( final ArchiveServerType type ) throws IOException
    {
        // A folder that is absent or is not a directory yields an empty set rather than an
        // exception, so having no servers yet is a normal state.
        if ( !Files.exists( type.getArchiveServerFolder() ) || !Files.isDirectory( type.getArchiveServerFolder() ) )
        {
            return Collections.emptySet();
        }
        // Try-with-resources closes the directory stream, which holds an open directory handle
        // until closed.
        try (final Stream< Path > list = Files.list( type.getArchiveServerFolder() ))
        {
            // Only regular files ending in .properties count, and the name is cut at its last dot,
            // so "main.v2.properties" gives "main.v2".
            return list.filter( file -> Files.isRegularFile( file ) && file.getFileName().toString().endsWith( ".properties" ) )
                    .map( p -> p.getFileName().toString().substring( 0, p.getFileName().toString().lastIndexOf( "." ) ) )
                    .collect( Collectors.toSet() );

        }
    }

    public static Properties loadServerSettings( final ArchiveServerType type, final String serverDescription ) throws IOException
    {
        final Properties props = new Properties();
        // If the file is missing, Files.newInputStream throws and the exception propagates;
        // otherwise the stream is closed before the Properties are returned.
        try (final InputStream in = getServerProperties( type, serverDescription ))
        {
            props.load( in );
        }
        return props;
    }

    private static InputStream getServerProperties( final ArchiveServerType type, final String serverDescription )
            throws IOException
    {
        return Files.newInputStream( getServerFile( type, serverDescription ) );
    }

    public static Path getServerFile( final ArchiveServerType type, final String serverDescription )
    {
        return type.getArchiveServerFolder().resolve( serverDescription + ".properties" );
    }

}
