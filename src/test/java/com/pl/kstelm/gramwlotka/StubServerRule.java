package com.pl.kstelm.gramwlotka;

import gramwlotka.server.StubServer;

import org.junit.rules.ExternalResource;

import java.nio.file.Paths;

/** Starts the server replacement of stubs/server on port 443 of the address the hosts file gives its names. */
public class StubServerRule extends ExternalResource {
    private StubServer server;

    public StubServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = new StubServer(Paths.get("stubs/server/data"), Paths.get("stubs/tls")).listen(443);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
