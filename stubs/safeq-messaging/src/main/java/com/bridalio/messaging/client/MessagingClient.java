package com.bridalio.messaging.client;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.util.TypeToken;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Stand-in for SafeQ's messaging client. A request is an HTTP POST of its parameters (a JSON object) to
 * http://host:port/address; the server answers 200 with the JSON of the result, or another status with the error
 * message. Objects travel as their fields.
 */
public class MessagingClient {

    private static final int TIMEOUT_MILLIS = 30000;

    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String host;
    private final int port;

    public MessagingClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public <T> RequestHelper<T> requestFor(Class<T> responseType, String address) {
        return new RequestHelper<>(address, responseType, Collections.emptyMap());
    }

    public <T> RequestHelper<T> requestFor(TypeToken<T> responseType, String address) {
        return new RequestHelper<>(address, responseType.getType(), Collections.emptyMap());
    }

    /**
     * Sends the request: an error answer throws, a failed exchange (server down, timeout) fails the future.
     */
    public <T> Future<T> sendRequest(RequestHelper<T> request) throws MessagingException {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            HttpURLConnection connection = post(request.getAddress(), mapper.writeValueAsBytes(request.getParams()), TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new MessagingException(read(connection.getErrorStream()));
            }
            try (InputStream in = connection.getInputStream()) {
                result.complete(mapper.readValue(in, mapper.getTypeFactory().constructType(request.getResponseType())));
            }
        } catch (IOException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    public boolean sendPing(long timeout, TimeUnit unit) {
        try {
            HttpURLConnection connection = post("ping", "{}".getBytes(StandardCharsets.UTF_8), (int) unit.toMillis(timeout));
            boolean answered = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return answered;
        } catch (IOException e) {
            return false;
        }
    }

    private HttpURLConnection post(String address, byte[] body, int timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/" + address).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
