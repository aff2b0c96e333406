package com.prireto.sc3.eventbus.events.conversations;

/** Posted when the server's certificate is refused while messages go out or come in. */
public class ConversationSslCertErrorEvent {
    public final String serverUrl;
    public final Throwable error;

    public ConversationSslCertErrorEvent(String serverUrl, Throwable error) {
        this.serverUrl = serverUrl;
        this.error = error;
    }
}
