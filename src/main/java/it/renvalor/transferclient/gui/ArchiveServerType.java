/*
 * Names the two archive-server kinds and ties each to its own subfolder under "servers" in the
 * application's private folder, which is where ArchiveServerHelper looks for server files.
 */
package it.renvalor.transferclient.gui;

import it.renvalor.transferclient.Preferences;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum ArchiveServerType
{
    CODI( Paths.get( Preferences.getAppPrivateFolder(), "servers", "codi" ) ),
    DH( Paths.get( Preferences.getAppPrivateFolder(), "servers", "dh" ) );

    private Path folder;

    private ArchiveServerType( final Path folder )
    {
        this.folder = folder;
    }


    public Path getArchiveServerFolder()
    {
        return this.folder;
    }


    /**
     * Delegates to the ProfileType, so the profile-to-server mapping is defined only by
     * ProfileType's constructor arguments.
     */
    public static ArchiveServerType fromProfileType( ProfileType profileType )
    {
        return profileType.getArchiveServerType();

    }
}
