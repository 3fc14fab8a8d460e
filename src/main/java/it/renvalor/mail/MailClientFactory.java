/*
 * Creates a new MailReaderClient for the given store protocol on each call, handing it the event
 * notifier.
 */
package it.renvalor.mail;

import it.renvalor.transferclient.event.EventNotifier;

import javax.mail.NoSuchProviderException;

public class MailClientFactory{
    
    public IMailReaderClient getClient(String protocol, EventNotifier eventNotifier) throws NoSuchProviderException {
        return new MailReaderClient(protocol, eventNotifier);
    }

}
