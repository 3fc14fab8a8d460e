/*
 * Lists preset IMAP endpoints as server and port pairs, plus a manual entry with an empty server
 * that serves as the fallback when nothing matches.
 */
package it.renvalor.transferclient.gui;

public enum MailProvider
{
    Renvalor( "imap.zucchettipec.it", 993 ),
    Legalmail( "mbox.cert.legalmail.it", 993 ),
    Aruba( "imaps.pec.aruba.it", 993 ),
    Manuale( "", 993 );

    private int imapPort;

    private String imapServer;

    private MailProvider( final String imapServer, final int imapPort )
    {
        this.imapServer = imapServer;
        this.imapPort = imapPort;
    }

    public String getImapServer()
    {
        return this.imapServer;
    }

    public int getImapPort()
    {
        return this.imapPort;
    }

    /**
     * Matches on both server and port, in declaration order, so a preset server given port 143
     * finds nothing and returns Manuale. server must not be null, because equals is called on it.
     */
    public static MailProvider get( final String server, final int port )
    {
        for ( final MailProvider provider : values() )
        {
            if ( server.equals( provider.getImapServer() ) && port == provider.getImapPort() )
            {
                return provider;
            }
        }
        return MailProvider.Manuale;
    }

}
