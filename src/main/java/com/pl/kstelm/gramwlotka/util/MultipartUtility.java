/*
 * Writes a multipart/form-data POST over HTTPS. The constructor configures the connection and
 * opens its output stream. Callers then add any number of text fields and file parts, and call
 * finish once: it writes the closing delimiter, closes the writer and returns the response body as
 * lines. Text goes through writer and file bytes go straight to outputStream, so the writer is
 * flushed before each raw write to keep the parts in order.
 */
package com.pl.kstelm.gramwlotka.util;

import android.content.Context;

import androidx.annotation.RequiresPermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MultipartUtility {

    /**
     * The boundary is built from the current time in milliseconds and separates the parts. The
     * header and every part delimiter must use the same value.
     */
    public final String boundary;

    public HttpsURLConnection connection;
    public final String charset;
    public OutputStream outputStream;
    public PrintWriter writer;

    public MultipartUtility(String requestURL, String charset, Context context) throws IOException {
        this.charset = charset;

        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        // The cast requires an https URL; a plain http URL yields a connection of another class,
        // and the cast throws.
        connection = (HttpsURLConnection) url.openConnection();

        // The custom socket factory and host check apply only when a trust context is returned;
        // otherwise the platform defaults stay in force.
        SSLContext sslContext = new ServerUtilities().createTrustContext(context);
        if (sslContext != null) {
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier(new HostnameGramwlotkaVerifier());
        }

        connection.setInstanceFollowRedirects(true);
        // Only the connect time is limited, to 10 seconds; no read timeout is set.
        connection.setConnectTimeout(10 * 1000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "Gram w Lotka");
        connection.setRequestProperty("Connection", "Close");

        // Getting the output stream connects, so every request property has to be set before this
        // line.
        outputStream = connection.getOutputStream();
        // PrintWriter auto-flush fires only on println, printf and format, not on append, which is
        // why each method flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * A text part is written as a delimiter line, its headers, a blank line, and then the value
     * followed by CRLF.
     */
    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=").append(charset).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    @RequiresPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append("\r\n");
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The headers still buffered in the writer must reach the stream before the raw file
        // bytes; otherwise they would land after the file content.
        writer.flush();

        // file content part
        FileInputStream inputStream = new FileInputStream(uploadFile);
        // The file is copied in 4096-byte chunks, and read returns -1 at end of file.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        // This CRLF ends the file part before the next delimiter.
        writer.append("\r\n");
        writer.flush();
    }

    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();

        writer.append("\r\n").flush();
        // The delimiter followed by "--" closes the body. After close, no more parts can be added.
        writer.append("--").append(boundary).append("--").append("\r\n");
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        // Only status 200 counts as success; any other code, including other 2xx codes, throws
        // IOException with the code in the message.
        if (status == HttpURLConnection.HTTP_OK) {
            // The reader uses the platform default charset, not the charset given to the
            // constructor.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response;
    }
}
