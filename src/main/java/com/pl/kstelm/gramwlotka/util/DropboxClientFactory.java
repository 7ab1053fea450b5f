/*
 * Keeps a single process-wide Dropbox client. init builds it on the first call, using the given
 * token and an OkHttp-based requestor; getClient returns it or throws IllegalStateException if
 * init has not run yet.
 */
package com.pl.kstelm.gramwlotka.util;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    public static DbxClientV2 client;

    public static void init(String accessToken) {
        // Once a client exists, later calls do nothing, so a different token passed afterwards is
        // ignored.
        if (client == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("gram-w-lotka").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            client = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() throws IllegalStateException {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
