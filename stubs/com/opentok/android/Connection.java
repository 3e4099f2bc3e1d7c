// Stand-in for the OpenTok Android SDK (not served): one client's connection to a session.
package com.opentok.android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Connection {
    private static final AtomicInteger COUNT = new AtomicInteger();

    /** Numbered in the order the server makes them: connection-1, connection-2, ... */
    private final String connectionId = "connection-" + COUNT.incrementAndGet();
    private final Date creationTime = new Date();

    public String getConnectionId() {
        return connectionId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    /** The data that a token carries; the tokens of this process carry none. */
    public String getData() {
        return null;
    }
}
