/*
 * Holds an upload's HTTP or FTP reply code and raw reply bytes; getBodyAsString decodes the bytes
 * as UTF-8 on each call.
 */
package com.evtania.app.uploadservice;

import java.nio.charset.StandardCharsets;

/**
 * What the server answered to an upload.
 */
public class ServerResponse {
    private final int httpCode;
    private final byte[] body;

    public ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
