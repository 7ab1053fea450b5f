/*
 * Checks hosts for TLS connections: a session is accepted only when its peer host equals one fixed
 * server name.
 */
package com.pl.kstelm.gramwlotka.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HostnameGramwlotkaVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return "secure.app-server.example".equals(session.getPeerHost());
    }
}
