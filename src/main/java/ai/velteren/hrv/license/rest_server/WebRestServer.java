/*
 * Sends a JSON body to an HTTPS URL by POST or PATCH and returns the status code and response text
 * in a PostResult. sendPostMessage opens the connection through openConnection2, writes the body,
 * takes the response code, then reads the normal stream on 200 or the error stream otherwise, and
 * disconnects in a finally block. The connection is wrapped by Firebase performance
 * instrumentation and gets a certificate-transparency hostname verifier built on top of its
 * default verifier. Any IOException is passed on to the caller, and the connection is still
 * disconnected.
 */
package ai.velteren.hrv.license.rest_server;

import com.appmattus.certificatetransparency.CTHostnameVerifierBuilder;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class WebRestServer {

    /**
     * Writes the whole body as UTF-8, then calls getResponseCode, which completes the request and
     * blocks until the server answers or the read timeout expires.
     */
    private static int sendRequestBody(HttpURLConnection httpURLConnection, String body) throws IOException {
        int status;
        OutputStream os = httpURLConnection.getOutputStream();
        byte[] input = body.getBytes(StandardCharsets.UTF_8);
        os.write(input, 0, input.length);
        status = httpURLConnection.getResponseCode();
        return status;
    }

    /**
     * Each line is trimmed and appended with no separator, so a body of "a\n  b" comes back as
     * "ab". An empty stream gives an empty string.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        String outMsg;
        final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder responseInfo = new StringBuilder();
        String responseLine;
        while ((responseLine = br.readLine() )!= null) {
            responseInfo.append(responseLine.trim());
        }
        outMsg=responseInfo.toString();
        return outMsg;
    }

    /**
     * The cast to HttpsURLConnection requires an https URL. Chunked mode with 0 uses the default
     * chunk size, so the body length need not be known in advance. The same timeout in
     * milliseconds applies to both connecting and reading, and PATCH is also sent in the override
     * header for servers that read that header.
     */
    private static HttpURLConnection openConnection2(String urlS, boolean patch, int timeout) throws IOException {
        URL url = new URL(urlS);
        HttpsURLConnection httpURLConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        HostnameVerifier hostnameVerifier = new CTHostnameVerifierBuilder(httpURLConnection.getHostnameVerifier()).build();
        httpURLConnection.setHostnameVerifier(hostnameVerifier);

        httpURLConnection.setDoOutput(true);
        httpURLConnection.setChunkedStreamingMode(0);
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setConnectTimeout(timeout);
        httpURLConnection.setReadTimeout(timeout);

        if (patch){
            httpURLConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            httpURLConnection.setRequestMethod("PATCH");
        }
        else {
            httpURLConnection.setRequestMethod("POST");
        }
        return httpURLConnection;
    }

    private static void disconnectQuietly(HttpURLConnection httpURLConnection) {
        if(null != httpURLConnection) {
            httpURLConnection.disconnect();
        }
    }

    private static String readErrorResponse(HttpURLConnection httpURLConnection) throws java.io.IOException {
        return readStream(httpURLConnection.getErrorStream());
    }

    private static String readResponse(HttpURLConnection httpURLConnection) throws java.io.IOException {
        return readStream(httpURLConnection.getInputStream());
    }

    /**
     * Only status 200 counts as success here, so every other code, other 2xx codes included, takes
     * the error-stream path.
     */
    public static PostResult sendPostMessage(String urlS, boolean patch, String message, int timeout) throws java.io.IOException {
        PostResult pr = new PostResult();
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = openConnection2(urlS, patch, timeout);
            pr.status = sendRequestBody(httpURLConnection, message);
            if (pr.status == HttpURLConnection.HTTP_OK) {
                pr.outMsg = readResponse(httpURLConnection);
            }
            else {
                pr.outMsg = readErrorResponse(httpURLConnection);
            }
        }
        finally {
            disconnectQuietly(httpURLConnection);
        }
        return pr;
    }
}
