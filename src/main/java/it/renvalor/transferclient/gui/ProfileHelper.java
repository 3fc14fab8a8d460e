/*
 * Manages profiles stored as .properties files in the folder of a ProfileType. A profile name is
 * the file name without its extension, and getProfileFile turns a name back into a path;
 * loadProfile, removeProfile and renameProfile all build on that mapping.
 */
package it.renvalor.transferclient.gui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

public class ProfileHelper
{

    /**
     * Reports synchronously through the consumer on the calling thread, passing true when at least
     * one profile file exists.
     */
    public static void hasProfiles( final ProfileType type, final Consumer< Boolean > consumer ) throws IOException
    {
        final Set< String > profiles = getProfileNames( type );
        consumer.accept( profiles != null && getProfileNames( type ).size() > 0 );

    }

    /**
     * A missing file makes newInputStream throw; otherwise the stream is closed before the
     * Properties are returned.
     */
    public static Properties loadProfile( final ProfileType type, final @NonNull String profile ) throws IOException
    {
        final Properties props = new Properties();
        try (final InputStream in = getProfileProperties( type, profile ))
        {
            props.load( in );
        }
        return props;
    }

    private static InputStream getProfileProperties( final ProfileType type, final String profile ) throws IOException
    {
        return Files.newInputStream( getProfileFile( type, profile ) );
    }

    /**
     * Does not check that the file exists: the profile "work" gives "<folder>/work.properties".
     */
    public static Path getProfileFile( final ProfileType type, final String profile )
    {
        return type.getProfileFolder().resolve( profile + ".properties" );
    }

    public static Set< String > getProfileNames( final ProfileType type ) throws IOException
    {
        final Path f = type.getProfileFolder();
        // An absent folder means there are no profiles, not an error.
        if ( !Files.exists( f ) || !Files.isDirectory( f ) )
        {
            return Collections.emptySet();
        }
        try (final Stream< Path > list = Files.list( type.getProfileFolder() ))
        {
            // Subfolders and files without a .properties ending are ignored, and the name is cut
            // at its last dot, so "a.b.properties" gives "a.b".
            return list.filter( file -> Files.isRegularFile( file ) && file.getFileName().toString().endsWith( ".properties" ) )
                    .map( p -> p.getFileName().toString().substring( 0, p.getFileName().toString().lastIndexOf( "." ) ) )
                    .collect( Collectors.toSet() );

        }
    }

    public static void removeProfile( final ProfileType type, final String profile ) throws IOException
    {
        // Files.delete throws NoSuchFileException when the profile does not exist.
        Files.delete( getProfileFile( type, profile ) );
    }

    public static void renameProfile( final ProfileType type, final String old, final String newName ) throws IOException
    {
        // Without copy options, Files.move throws FileAlreadyExistsException if newName is taken,
        // so an existing profile is never overwritten.
        Files.move( getProfileFile( type, old ), getProfileFile( type, newName ) );
    }

}
