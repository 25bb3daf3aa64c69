/*
 * Makes HTTP calls with Apache HttpClient, creating a new DefaultHttpClient on each call and
 * shutting it down afterwards. executeHttp is the shared path for requests. It adds a no-cache
 * header and returns only the status for non-200 replies. For a 200 reply it reads the whole body
 * as text along with the headers, and it turns any exception into code -1. deleteChannel and
 * deleteLink post the connection guid as a form field through executeHttp, and deleteLink also
 * parses the JSON reply. sendJson posts raw JSON to the connection's write URL itself and reports
 * only whether the status was 200.
 */
package com.bravaren.manycammobile.helpers;

import com.bravaren.manycammobile.ConnectionInfo;
import com.bravaren.manycammobile.http.HttpResult;
import com.bravaren.manycammobile.http.ResponsePacket;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * The result code is the HTTP status, or -1 with an empty value when anything throws, such as
     * a network failure or a read error.
     */
    public static HttpResult executeHttp(HttpRequestBase http) {
        HttpClient httpclient = new DefaultHttpClient();
        try {

            http.setHeader("Cache-Control", "no-cache");

            HttpResponse response = httpclient.execute(http);

            int code = response.getStatusLine().getStatusCode();
            // A non-200 reply carries no body or headers; for example, a 404 yields
            // HttpResult(404, "").
            if (code != HttpURLConnection.HTTP_OK) {
                return new HttpResult(code, "");
            }

            HttpEntity entity = response.getEntity();
            // getContentLength returns a long and is -1 when the length is unknown, so bodies of
            // unknown length pass this check and are read.
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                return new HttpResult(code, "getContentLength > Integer.MAX_VALUE");
            }

            InputStream inputStream = entity.getContent();
            if (inputStream != null) {
                final StringBuilder buffer = new StringBuilder();
                // With no charset given, the reader decodes the bytes using the platform default
                // charset.
                final Reader reader = new InputStreamReader(inputStream);

                // Reads chunks of up to 1024 chars until read returns -1. Appending only l chars
                // keeps a short final chunk from copying stale data.
                final char[] tmp = new char[1024];
                int l;
                while ((l = reader.read(tmp)) != -1) {
                    buffer.append(tmp, 0, l);
                }

                inputStream.close();
                reader.close();

                // Only this successful-read path attaches the response headers.
                return new HttpResult(code, buffer.toString(), response.getAllHeaders());
            }

            return new HttpResult(code, "getContent() == null");

        } catch (Exception e) {
            return new HttpResult(-1, "");
        } finally {
            // Closes the connection on every path, with or without a body read.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Nothing is sent for a null connection or an empty guid. The server's reply and any exception
     * are ignored.
     */
    public static void deleteChannel(ConnectionInfo connectionInfo) {
        try {
            if (connectionInfo == null || connectionInfo.guid().isEmpty())
                return;

            HttpPost httppost = new HttpPost(UrlHelper.DELETE_CHANNEL_URL);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("guid", connectionInfo.guid()));
            // Sends guid as a URL-encoded form body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            executeHttp(httppost);

        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Returns true only when the server answers 200 and the JSON body parses into a DeleteLink
     * packet with a true status. Every other outcome, including parse errors, returns false.
     */
    public static boolean deleteLink(ConnectionInfo connectionInfo) {
        if (connectionInfo == null || connectionInfo.guid().isEmpty()) {
            return false;
        }

        try {

            HttpPost httppost = new HttpPost(UrlHelper.DELETE_LINK_URL);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("guid", connectionInfo.guid()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResult result = HttpHelper.executeHttp(httppost);
            // This check also covers the -1 code that executeHttp returns after an exception.
            if (result.getCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // A body that is not JSON throws here, and the catch below turns that into false.
            JSONObject json = new JSONObject(result.getValue());
            ResponsePacket packet = new ResponsePacket(json);

            return packet.packet_id() == ResponsePacket.PacketTypes.DeleteLink && packet.packet_status();

        } catch (Exception e) {
            // do nothing
        }

        return false;
    }

    /**
     * Returns true exactly when the POST gets status 200. The response body is never read, and a
     * missing connection or empty write URL sends nothing.
     */
    public static boolean sendJson(JSONObject obj, ConnectionInfo connectionInfo) {

        if (connectionInfo == null || connectionInfo.urlWriteData().isEmpty())
            return false;

        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(connectionInfo.urlWriteData());

            // The request body is the JSON text of obj.
            httppost.setEntity(new StringEntity(obj.toString()));

            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                return true;
            }

        } catch (Exception e) {
            // do nothing
        } finally {
            // Runs on every exit, including the early return of true.
            httpclient.getConnectionManager().shutdown();
        }

        return false;

    }
}
