/*
 * Defines four profile kinds. Each has its own folder under the application's private folder and
 * is paired with an ArchiveServerType, and the email and archive kinds of one family share the
 * same server type.
 */
package it.renvalor.transferclient.gui;

import it.renvalor.transferclient.Preferences;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum ProfileType
{
    CODI_EMAIL( Paths.get( Preferences.getAppPrivateFolder(), "codi_profiles", "email" ), ArchiveServerType.CODI ),
    CODI_ARCHIVE( Paths.get( Preferences.getAppPrivateFolder(), "codi_profiles", "archive" ), ArchiveServerType.CODI ),
    DH_EMAIL( Paths.get( Preferences.getAppPrivateFolder(), "dh_profiles", "email" ), ArchiveServerType.DH ),
    DH_ARCHIVE( Paths.get( Preferences.getAppPrivateFolder(), "dh_profiles", "archive" ), ArchiveServerType.DH );

    private Path folder;
    private ArchiveServerType archiveServerType;

    private ProfileType( final Path folder, final ArchiveServerType archiveServerType )
    {
        this.folder = folder;
        this.archiveServerType = archiveServerType;
    }

    public Path getProfileFolder()
    {
        return this.folder;
    }

    public ArchiveServerType getArchiveServerType()
    {
        return this.archiveServerType;
    }

    /**
     * Logs live in a "logs" subfolder of the profile folder; ProfileHelper's listing accepts only
     * regular files, so this folder never appears as a profile.
     */
    public Path getLogFolder()
    {
        return folder.resolve( "logs" );
    }
}
