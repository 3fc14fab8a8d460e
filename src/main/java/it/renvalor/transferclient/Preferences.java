package it.renvalor.transferclient;

import java.io.File;

/**
 * Where the application keeps its private data: profiles, servers, reports and the unlock level.
 * The folder is the system property "app.private.folder" when set (MainFrame turns "--key=value"
 * arguments into system properties before anything reads it), else a folder under the user's home.
 */
public class Preferences
{

    public static final String APP_PRIVATE_FOLDER_PROPERTY = "app.private.folder";

    public static String getAppPrivateFolder()
    {
        return System.getProperty( APP_PRIVATE_FOLDER_PROPERTY,
                System.getProperty( "user.home" ) + File.separator + ".digitalhubtools" );
    }
}
