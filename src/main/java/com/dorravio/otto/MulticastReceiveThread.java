package com.dorravio.otto;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastReceiveThread extends Thread {
	
	private Activity activity;
	private WebView wv;
    public static final int PORT = 8887;
    public static final String ADDR = "224.0.0.250";

	// 引数: activity, wv
	public MulticastReceiveThread(final Activity activity,
			final WebView wv) {
		this.activity = activity;
		this.wv = wv;
	}
	
	@Override
	public void run() {
		// Datagrams longer than 1024 bytes are truncated to the buffer size.
		byte[] buf = new byte[1024];
		MulticastSocket socket = null;
		
		try {
	    	socket = new MulticastSocket(PORT);
	    	InetAddress address = InetAddress.getByName(ADDR);
      	socket.joinGroup(address);
	    	
    		DatagramPacket packet = new DatagramPacket(buf, buf.length);

    		try{
    			/* receive while loop */
    			while(true){
    				socket.receive(packet);

    				// bufからパケットのデータ長分のみをコピー
    				// (packet.getLengthは受信したデータ長を返します)
    				byte[] dst = new byte[packet.getLength()];
    				System.arraycopy(buf, 0, dst, 0, dst.length);

    				// String に変換
    				// (デバイスのNative文字コードを使用するので文字化けに注意)
    				final String message = new String(dst);
    				Log.v("MulticastReceiveThread", message);

    				/* escape for embedding in a JS string literal of a javascript: url, which WebView percent-decodes */
    				final String jsMessage = message.replace("\\", "\\\\")
    						.replace("%", "%25")
    						.replace("'", "\\'")
    						.replace("\n", "\\n")
    						.replace("\r", "\\r");

    				/* pass to js via callback */
                    Runnable r = new Runnable() {
                        public void run() {
                    		String url
                    		= "javascript:App.netState.foundDevice('" + jsMessage + "')";
                    		wv.loadUrl(url);
                        }
                    };
                    activity.runOnUiThread(r);

    			}
          } catch (Exception e) {
              // Any receive error closes the socket and ends the thread, so no further devices are
              // reported.
              socket.close();
              Log.d("MulticastReceiveThread", "socket recv error");    
              e.printStackTrace();
          }

      } catch (Exception e) {
          if (socket != null) {
              socket.close();
          }
          Log.d("MulticastReceiveThread", "socket setup error");    
          e.printStackTrace();
      }
	}
}
