/*
 * Signs OkHttp requests with a client key and secret. generateHeader reads the body, builds the
 * canonical text and calls sign for the HMAC and generateMD5 for the body hash. It then returns
 * the three header name and value pairs, which the caller must add to the request.
 */
package com.prirovan.connector.sdk.web;

import android.util.Base64;
import android.util.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okio.Buffer;

/**
 * Signs a request for the API: the client key, the time, and an HMAC-SHA256 with the client secret
 * over the method, the path with query, the time and the body's MD5, each on its own line.
 */
public class NetworkSecurity {

    public static final String HEADER_KEY = "X-C1-Client-Key";
    public static final String HEADER_TIME = "X-C1-Timestamp";
    public static final String HEADER_SIGNATURE = "X-C1-Signature";

    /**
     * The same request, key, secret and time always give the same signature. The time is taken as
     * a parameter, so callers choose the clock.
     */
    public static List<Pair<String, String>> generateHeader(Request request, String clientKey, String clientSecret, Date time) {
        // A request without a body still signs the MD5 of the empty string, so the fourth line is
        // never empty.
        String body = "";
        if (request.body() != null) {
            try {
                Buffer buffer = new Buffer();
                // The body is read into a buffer and treated as UTF-8 text, and an I/O failure
                // here is rethrown unchecked.
                request.body().writeTo(buffer);
                body = buffer.readUtf8();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Milliseconds since the epoch, as a decimal string; the same value goes into the
        // timestamp header and into the signed text.
        String timestamp = String.valueOf(time.getTime());
        // Uses the encoded forms and appends the query only when there is one: "/v1/items?page=2"
        // or just "/v1/items".
        String path = request.url().encodedPath() + (request.url().encodedQuery() == null ? "" : "?" + request.url().encodedQuery());
        // For GET /v1/items?page=2 at time 1000, the signed text is
        // "GET\n/v1/items?page=2\n1000\n" followed by the 32-character MD5 hex of the body.
        String signature = sign(clientSecret, request.method() + "\n" + path + "\n" + timestamp + "\n" + generateMD5(body));

        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<>(HEADER_KEY, clientKey));
        headers.add(new Pair<>(HEADER_TIME, timestamp));
        headers.add(new Pair<>(HEADER_SIGNATURE, signature));
        return headers;
    }

    public static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps line breaks out of the Base64 value so it can go in a header. A null
            // secret throws before any hashing.
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The MD5 of the text as lower-case hex.
     */
    public static String generateMD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Formatting a byte with %02x maps negative values into 0 to 255, so -1 gives "ff"
                // and the result is always 32 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
