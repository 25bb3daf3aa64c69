package com.bravaren.manycammobile.http;

import com.bravaren.manycammobile.ConnectionInfo;
import com.bravaren.manycammobile.MobileSourceApplication;
import com.bravaren.manycammobile.handlers.DatabaseHandler;
import com.bravaren.manycammobile.helpers.HttpHelper;
import com.bravaren.manycammobile.helpers.LogHelper;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Long-polls the link's read channel on a thread of its own and hands each message to the
 * handler. Each request asks for what came after the last message received: the Last-Modified and
 * Etag of that reply are kept in the database and sent back as If-Modified-Since and
 * If-None-Match.
 */
public class HttpReceiver implements Runnable {

    private final ConnectionInfo _connectionInfo;
    private final HttpMessageHandler _httpMessageHandler;
    private volatile boolean _isRunning = false;
    private volatile HttpGet _httpGet;
    private Thread _thread;

    public HttpReceiver(ConnectionInfo connectionInfo, HttpMessageHandler httpMessageHandler) {
        _connectionInfo = connectionInfo;
        _httpMessageHandler = httpMessageHandler;
    }

    public synchronized void start() {
        if (_thread == null) {
            _isRunning = true;
            _thread = new Thread(this, "Http_Receiver");
            _thread.start();
        }
    }

    /**
     * Ends the loop and aborts the request in flight, so the thread does not wait out the poll.
     */
    public synchronized void stop() {
        _isRunning = false;
        HttpGet httpGet = _httpGet;
        if (httpGet != null) {
            httpGet.abort();
        }
        _thread = null;
    }

    @Override
    public void run() {
        DatabaseHandler db = new DatabaseHandler(MobileSourceApplication.getContext());

        while (_isRunning) {
            HttpGet httpGet = new HttpGet(_connectionInfo.urlReadData());
            String lastTime = db.getLastTimeConnection();
            String etag = db.getETag();
            if (!lastTime.isEmpty()) httpGet.setHeader("If-Modified-Since", lastTime);
            if (!etag.isEmpty()) httpGet.setHeader("If-None-Match", etag);

            _httpGet = httpGet;
            // stop() may have run before the request was published, so the flag is read again.
            if (!_isRunning) break;

            HttpResult httpResult = HttpHelper.executeHttp(httpGet);
            if (!_isRunning) break;

            if (httpResult.getCode() == HttpStatus.SC_OK) {
                String lastModified = "";
                String newEtag = "";
                if (httpResult.getHeaders() != null) {
                    for (Header header : httpResult.getHeaders()) {
                        if (header.getName().equalsIgnoreCase("Last-Modified")) lastModified = header.getValue();
                        if (header.getName().equalsIgnoreCase("Etag")) newEtag = header.getValue();
                    }
                }
                db.setLastTimeConnectionETag(lastModified, newEtag);

                try {
                    _httpMessageHandler.onMessage(new ResponsePacket(new JSONObject(httpResult.getValue())));
                } catch (Exception e) {
                    LogHelper.warning("Unreadable message : " + httpResult.getValue());
                }
            } else if (httpResult.getCode() != HttpStatus.SC_NOT_MODIFIED) {
                // The service could not be reached: wait a moment before asking again.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        db.close();
    }
}
