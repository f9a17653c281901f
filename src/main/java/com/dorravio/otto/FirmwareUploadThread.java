/*
 * Downloads the newest firmware image and streams it to a device in fixed 16 KiB segments,
 * reporting progress to the WebView page. run first fetches a JSON descriptor, then opens a
 * CRC-checked, locally cached copy of the image. It then counts the segments and switches the
 * device into update mode over HTTP. For each segment it POSTs the segment number, total and CRC;
 * only on a 200 reply does it push the raw bytes over a fresh TCP connection. The shared failed
 * flag, set by the HTTP and TCP methods, stops the loop and suppresses the page's finish callback.
 */
package com.dorravio.otto;

import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUploadThread extends Thread{
    /**
     * Segment size in bytes (16384); both the read buffer and the segment count are derived from
     * it.
     */
    private final int segLength = 1024 * 16;
    /**
     * Total number of segments, computed by setSegEnd before transmitFirmware runs; it stays 0 if
     * the size could not be read, so no segment is sent.
     */
    private int segEnd = 0;
    /**
     * 1-based number of the segment being sent, incremented before each send and read by
     * postFirmwareInfo and the log lines.
     */
    private int segNum = 0;
    private int position;
    /**
     * Set by postFirmwareInfo or writeFirmwareSegment on a non-retried error; checked by the
     * transmit loop and by run.
     */
    private boolean failed = false;
    private MainActivity activity;
    private WebView wv;
	private final  String firmupHost;
    private final  int firmupPort;
    private final String fwHostUrl;


	/**
	 * The activity is used for its cache directory, its UI thread and its isFirmUploading flag;
	 * host and port address the device for both HTTP and TCP.
	 */
	public FirmwareUploadThread(final MainActivity activity,
			final WebView wv,
	        final String host,
	        final int port,
	        final String fwHostUrl) {
		this.activity = activity;
		this.wv = wv;
	    this.firmupHost = host;
	    this.firmupPort = port;
        this.fwHostUrl = fwHostUrl;

        /* httpclient logger */
        Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
        Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);
        // System.setProperty is process-wide, so these commons-logging settings apply to every
        // HTTP client in the app, not just this thread's.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "debug");
	}
	
	@Override
	public void run() {
	    // A null result from any failed fetch or parse is passed on, and openFirmwareStream turns
	    // it into a null stream.
	    JSONObject firminfo = getNewestFirmwareJSON();

        FileInputStream firmwareStream = openFirmwareStream(firminfo);
        if (firmwareStream == null) {
            // The flag is cleared on this early exit as well, so the page can start another upload
            // through the bridge.
            activity.isFirmUploading = false;
            Log.d(getName(), "FirmwareUploadThread exit, no firmware");
            return;
        }
        // The order matters: segEnd must be known before transmitting, and the device is put into
        // update mode before the first segment is posted.
        setSegEnd(firmwareStream);
        postFirmwareUpdateMode();
        transmitFirmware(firmwareStream);

        try {
            firmwareStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        /* progress end */
        activity.isFirmUploading = false;
        // When a step has set failed, the page gets no finish call; its last state is the last
        // progress update that was sent.
        if (!failed) {
            this.loadUrl("javascript:App.advancedConfigView.finishFirmup();");
        }

        Log.d(getName(), "FirmwareUploadThread exit");
	}

    public JSONObject getNewestFirmwareJSON() {
        HttpGet httpGet = new HttpGet(fwHostUrl);
        DefaultHttpClient httpclient = new DefaultHttpClient();

        JSONObject jsonObject = null;
        try {
            // Any network, HTTP or JSON error is caught below and leaves jsonObject null.
            HttpResponse resp = httpclient.execute(httpGet);
            HttpEntity entity = resp.getEntity();
            String orgValue = EntityUtils.toString(entity);
            jsonObject = new JSONObject(orgValue);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return jsonObject;
    }

    public FileInputStream openFirmwareStream( final JSONObject jsonObject) {
        /* firmware info 取得 */
        String firmurl = null;
        String crchex = null;
        if (jsonObject == null) {
            return null;
        }
        try {
            firmurl = jsonObject.getString("url");
            crchex = jsonObject.getString("crc");
            Log.d(getName(), String.format("newest firmurl %s, crchex %s", firmurl, crchex));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The cache file is named after the last path part of the URL, so a new firmware version
        // with a new file name is downloaded again, while a name already in the cache is reused
        // without a new CRC check.
        String fwfilename = new File(firmurl).getName();
        String fwfilepath = activity.getCacheDir().getAbsolutePath() + File.separator + fwfilename;
        File fwFile = new File(fwfilepath);
        if (!fwFile.exists()) {
            /* get firmware */
            try {
                URI uri = new URI(firmurl);
                HttpGet httpGet = new HttpGet(uri);
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpResponse resp = httpclient.execute(httpGet);
                HttpEntity entity = resp.getEntity();
                byte[] respByteArray = EntityUtils.toByteArray(entity);
                httpclient.getConnectionManager().shutdown();

                /* resp CRC check */
                CRC32 respcrc = new CRC32();
                respcrc.update(respByteArray);
                // The computed CRC is formatted as 8 uppercase hex digits and compared
                // case-insensitively with the descriptor's "crc", so for example "00ab12cd"
                // matches "00AB12CD".
                String respcrchex = String.format("%08X", respcrc.getValue());
                Log.d(getName(), String.format("crc check info:%s, resp:%s", crchex, respcrchex));

                if (crchex.equalsIgnoreCase(respcrchex)) {
                    fwFile.createNewFile();
                    BufferedOutputStream output
                    = new BufferedOutputStream(new FileOutputStream(fwFile));
                    try {
                        output.write(respByteArray);
                        output.flush();
                    } finally {
                        output.close();
                    }
                } else {
                    Log.d(getName(), "crc does not match!");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* open file for stream */
        FileInputStream firmwareStream = null;
        try {
            firmwareStream = new FileInputStream(fwFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return firmwareStream;
    }

    public void setSegEnd(final FileInputStream firmwareStream) {
        int size;
        try {
            // available() on a freshly opened file stream is taken as the whole file size.
            size = firmwareStream.available();

            BigDecimal sizeDecimal = new BigDecimal(size);
            BigDecimal segLengthDecimal = new BigDecimal(segLength);
            BigDecimal endroundup =
                    sizeDecimal.divide(segLengthDecimal).setScale(0, BigDecimal.ROUND_UP);
            segEnd = endroundup.intValue();

            Log.d(getName(), String.format("firmware size %d", size));
            Log.d(getName(), String.format("segEnd %d", segEnd));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public void postFirmwareUpdateMode() {
        /* firmware update mode */
        String url = "http://" + firmupHost + "/firmware";
        // The device's HTTP server is reached on the host's default port 80, while segment data
        // goes over TCP to firmupPort.
        HttpPost httpPost = new HttpPost(url);

        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("version_up", "on"));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));	
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // The body is read only to consume the response; its content and status are not
            // checked.
            EntityUtils.toString(entity);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

    }

    public void transmitFirmware(final FileInputStream firmwareStream) {
        final byte[] buffer = new byte[this.segLength];

        /* transfer with polling */
        while (segNum < segEnd && !failed) {
            segNum++;
            Log.d(getName(), String.format("transmitFirmware segNum %d", segNum));
            // Progress is reported before the segment is sent, as (segNum, segEnd), e.g. (1, 3)
            // for the first of three.
            this.loadUrl(String.format(
                    "javascript:App.advancedConfigView.progressFirmup(%d, %d);",
                    segNum, segEnd)
                    );
            // Zeroing the buffer pads a short final segment with zero bytes, so every send and
            // every CRC covers a full 16384-byte buffer.
            Arrays.fill( buffer, (byte) 0 );
            position = this.segLength * segNum;

            /* http */
            try {
                // A single read call fills the buffer; its return count is not used.
                firmwareStream.read(buffer, 0, this.segLength);
                this.postFirmwareSegmentInfo(buffer);
                // The 3-second pause between segments comes after the HTTP and TCP exchange for
                // that segment is finished.
                Thread.sleep(3000); /* for no transfer error */
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /* httpのレスポンスを読み取ってtcpもろもろはここで */
    public void postFirmwareSegmentInfo(final byte[] buffer){
        /*
         * POST /firmwaredata with seg, end, crc
         *
         *   200 OK                     -> write segment over TCP
         *   400 / 404 / 500            -> retry
         *   other                      -> log only
         */
        ResponseHandler<String> handler = new ResponseHandler<String>() {

            // The handler runs inside httpclient.execute, so on a 200 reply the TCP write happens
            // while that HTTP client is still open, before postFirmwareInfo shuts it down.
            @Override
            public String handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {

                /* retry and get response */
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d(getName(), "handleResponse " + statusCode);
                if (statusCode == HttpStatus.SC_OK) {
                    Log.d(getName(), "postFirmwareSegmentInfo succeed, write firm to TCP");
                    writeFirmwareSegment(buffer);
                } else if (statusCode == HttpStatus.SC_BAD_REQUEST ||
        				statusCode == HttpStatus.SC_NOT_FOUND  ||
        				statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    Log.d(getName(), "postFirmwareSegmentInfo error "+
                            statusCode +
                            ", retry");
                    /* retry loop */
                    try {
                        // Each retry waits 2 seconds and then calls postFirmwareSegmentInfo again
                        // as a nested call, with a new handler and a new HTTP client, for the same
                        // segNum and buffer.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    postFirmwareSegmentInfo(buffer);
                } else {
                    Log.d(getName(), String.format(
                            "postFirmwareSegmentInfo unexpected sc: %d", statusCode));
                }
                return null;
            }

        };

        // The CRC covers the whole zero-padded buffer, not just the bytes read from the file.
        String crchex = crcString(buffer);

        postFirmwareInfo(crchex, handler);

    }

    public String crcString(final byte[] buffer){
        CRC32 crc = new CRC32();
        crc.update(buffer);
        // Long.toHexString gives lowercase hex without leading zeros, e.g. a CRC of 0x00ab12cd
        // becomes "ab12cd".
        return Long.toHexString(crc.getValue());
    }

    public void postFirmwareInfo(final String crchex, final ResponseHandler<String> handler) {
        String url = "http://" + firmupHost + "/firmwaredata";
        HttpPost httpPost = new HttpPost(url);

        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        // Segment number and total are read from the fields, so they describe the segment that
        // transmitFirmware is currently sending.
        postParams.add(new BasicNameValuePair("seg", String.valueOf(segNum)));
        postParams.add(new BasicNameValuePair("end", String.valueOf(segEnd)));
        postParams.add(new BasicNameValuePair("crc", crchex));
        Log.d(getName(), String.format("postFirmwareData segNum: %d", segNum));
        Log.d(getName(), String.format("postFirmwareData binary crc: %s", crchex));

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, "UTF-8");
            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /* タイムアウト 10secくらい */

        DefaultHttpClient httpclient = new DefaultHttpClient();

        /* setup httpclient timeout */
        HttpParams params = httpclient.getParams();
        // The 10-second connect and read timeouts end in ConnectTimeoutException or a socket
        // timeout, which the handlers below retry.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);

        try {
            httpclient.execute(httpPost, handler);
        } catch (ConnectTimeoutException e) {
            Log.d(getName(), "postFirmwareData ConnectTimeoutException, retry");
            postFirmwareInfo(crchex, handler);
        } catch (InterruptedIOException e) {
            Log.d(getName(), "postFirmwareData InterruptedIOException, retry");
            postFirmwareInfo(crchex, handler);
        } catch (ClientProtocolException e) {
            Log.d(getName(), "postFirmwareData ClientProtocolException");
            failed = true;
        } catch (IOException e) {
            Log.d(getName(), "postFirmwareData IOException");
            failed = true;
        } catch (Exception e) {
            Log.d(getName(), "postFirmwareData other Exception");
            failed = true;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    public void writeFirmwareSegment(final byte[] buffer){
     	/* tcp asap send */
		Socket socket = null;
        DataOutputStream out = null;
        // Each segment opens a new TCP connection to the device port (9000 as passed in by
        // MainActivity) and closes it after one write.
        InetSocketAddress inetAddr = new InetSocketAddress(firmupHost, firmupPort);

        try {
            socket = new Socket();
            socket.connect(inetAddr);
            out = new DataOutputStream(socket.getOutputStream());
            out.write(buffer);
            out.flush();
            Log.d(getName(), "TCP write succeed segNum:" + segNum);
        } catch(Exception e) {
            Log.d(getName(), "TCP write error");
            // Any connect or write error sets failed, which ends the transmit loop after this
            // segment.
            failed = true;
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                    Log.d(getName(), "TCP closed");
                }
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
                Log.d(getName(), "TCP write exception");
            }
        }
    }

	public void loadUrl(final String url) {
		Log.d("otto.FirmwareUploadThread.loadUrl", url);
        // Android allows WebView calls only on the UI thread, so this worker thread posts each
        // javascript: URL to the activity's UI thread.
        activity.runOnUiThread(new Runnable(){
            public void run() {
            	wv.loadUrl(url);
            }
        });
	}
 }
