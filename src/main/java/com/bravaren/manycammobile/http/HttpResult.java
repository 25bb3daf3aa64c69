/*
 * Holds an HTTP status code, response body text and optional headers; they are set only through
 * the constructors and read back through the getters.
 */
package com.bravaren.manycammobile.http;

import org.apache.http.Header;

public class HttpResult {

    private int _code;
    private String _value;
    private Header[] _headers;

    public int getCode() {
        return _code;
    }

    public String getValue() {
        return _value;
    }

    public Header[] getHeaders() { return _headers; }

    public HttpResult(int code, String response) {
        // Headers stay null when this two-argument form is used.
        this(code, response, null);
    }

    public HttpResult(int code, String response, Header[] headers) {
        _code = code;
        _value = response;
        _headers = headers;
    }
}
