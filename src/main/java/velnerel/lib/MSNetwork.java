/*
 * Runs a client for a binary game-server protocol over one TCP socket. A background thread owns
 * all reading, while request methods build framed packets and hand them to short-lived WriteThread
 * instances that write to the current connection's output stream. Each framed packet starts with a
 * 16-byte header: the command byte with the ENCRYPT bit set, a key byte, a 12-byte device
 * identifier scrambled by EncryptBuffer, and a little-endian payload length. Replies are
 * dispatched by command byte to registered handler callbacks. The read loop sends a signal after 5
 * seconds of silence and, on errors or a change of Wi-Fi state, starts a fresh thread that
 * reconnects and replays stacked writes. bConnect, curConn, the timeout deadline and the writer
 * count nDosThread are shared between the caller's thread, the read thread and writer threads, and
 * request methods write through curConn, which only a successful connect or reconnect sets.
 */
package velnerel.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.UUID;

import velnerel.game.wjc4e.Google.R;

public class MSNetwork implements Runnable {

	public static final int MSBN_WJC4_JANGGI = 1;
	public static final int MSBN_WJC4_CHESS = 2;

    /**
     * Lets an object serialize itself for ReqUpdateObj, which calls send on an in-memory stream
     * first so the payload length is known before the header is written; receive takes a stream
     * and the number of bytes meant for it.
     */
    public interface Transmittable {
            abstract public boolean receive(InputStream _in, int nLen) throws IOException;
            abstract public void send(OutputStream _out) throws IOException;
    }


    /**
     * Value handed to the onTimeOut handler when the deadline set by setTimeout passes, e.g. 8
     * from getURL and 2 from the charge request.
     */
    private int paramTimeOut;
    /**
     * Digit table for HexEncode, indexed by a nibble value 0 to 15.
     */
    static final String HEX = "0123456789ABCDEF";
    /**
     * Chooses between the two server hosts in the constructor, so it must be set before an
     * instance is built.
     */
    public static boolean bLocal = false;
    public static int nClientVersion = 1;
    /**
     * When true, the read loop calls _Read on every pass even if no bytes are buffered, so the
     * loop blocks in readFully until the next packet arrives.
     */
    public static boolean bForceRead = false;
    public static int nGameID;
    public static int nRoomID;

    /**
     * High bit ORed into the command byte of every framed packet built here, e.g. ENCRYPT |
     * CMD_REQ_DATA gives 0x80 | 49 = 0xB1.
     */
    public static final byte ENCRYPT = (byte)0x80;
    //Reqs
    public static final byte CMD_REQ_URL = 1;
    /**
     * Replies carry the same command byte as the request they answer, so each ACK constant equals
     * its CMD constant and _Read dispatches on that value.
     */
    public static final byte   ACK_REQ_URL = CMD_REQ_URL;
    public static final byte CMD_REQ_CHARGE = 2;
    public static final byte CMD_REQ_EURL = 5;
    public static final byte CMD_REQ_FURL = 6;
    public static final byte CMD_REQ_UPDATEDATA = 48;
    public static final byte   ACK_REQ_UPDATEDATA = CMD_REQ_UPDATEDATA;
    public static final byte CMD_REQ_DATA = 49;
    public static final byte   ACK_REQ_DATA = CMD_REQ_DATA;
    public static final byte CMD_REQ_ENTERCHATROOM = 40;
    public static final byte   ACK_REQ_ENTERCHATROOM = CMD_REQ_ENTERCHATROOM;
    public static final byte CMD_REQ_TALKALL = 7;
    public static final byte   ACK_REQ_TALKALL = CMD_REQ_TALKALL;
    public static final byte CMD_REQ_RECONNECT = 125;
    public static final byte CMD_REQ_SIGNAL = 124;
    public static final byte CMD_REQ_DISCONNECT = 122;
    public static final byte CMD_REQ_NOOP = 126;
    public static final byte   ACK_REQ_NOOP = CMD_REQ_NOOP;
    public static final byte CMD_REQ_RURL = 8;
    // Signals
    public static final byte CMD_SIGNAL = 123;
    public static final byte CMD_TALKTO = 50;
    // Ntfs
    public static final byte CMD_NOOP = 127;

    public static final byte CMD_SET_GAMEKEY = 9;
    public static final byte CMD_SET_LOCALE = 10;
    public static final byte CMD_SET_UUID = 121;
    
    //Acks
    public static final byte   ACK_NOTIFY = CMD_TALKTO;
 
    public static final int TYPE_UserInfo = 1;
    public static final int TYPE_RecordInfoEx = 2;
    public static final int TYPE_Face = 3;
    public static final int TYPE_MAIL_VELNEREL = 4;
    public static final int TYPE_ROOMMATE = 5;
    public static final int TYPE_MATEINFO = 6;
    public static final int TYPE_SESSIONINFO = 7;
    public static final int TYPE_NEWGAMEROOM = 8;
    public static final int TYPE_GAMERESULT = 9;
    public static final int TYPE_GAMEROOMINFO = 10;
    public static final int TYPE_GAMESTART = 11;
    public static final int TYPE_GAMERECORD = 12;
    public static final int TYPE_CHARGE = 13;
    public static final int TYPE_GuildImage = 14;
    public static final int TYPE_SHOP = 15;
    public static final int TYPE_LOCATION = 16;
    public static final int TYPE_FRIEND = 17;
    public static final int TYPE_TAP = 18;
    public static final int TYPE_NOTIFY_RELOADED = 19;
    public static final int TYPE_NOTIFY_CHAMPION = 20;

    
    /**
     * Codes stored in nErrorCode by OnError; ERROR_RECONNECT is the only one that may instead
     * start a new connection thread.
     */
    public static final int ERROR_SUCCESS = 0x00;
    public static final int ERROR_CON = 0x01;
    public static final int ERROR_GENERAL = 0x10000000;
    public static final int ERROR_RECONNECT = 0x10000001;
    public static final int ERROR_UNKNOWNCMD = 0x02;
    
    static final int NOOP_TIME = 10000;
    
    public static int[] nActionFee = { 0, 50, 100, 200, 0, 3000, 1000, 1000, 100 };
    
    /**
     * Handlers receive the socket stream and the payload length; they should consume exactly nLen
     * bytes, since _Read takes the following byte as the next command.
     */
    public interface AckStreamHandler {
		abstract public void on(DataInputStream dis, int nLen) throws IOException;
	}

	public interface AckTalkAllHandler {
		abstract public void on(int nMemberCount, String strMessage);
	}

	public interface AckResult {
		abstract public void on(int nState);
	}
	boolean bWifiConnect = true;
    /**
     * Reply callbacks; each may be null, in which case the matching stream payload is skipped or
     * the result dropped.
     */
    protected AckStreamHandler onAckReqURL;
	protected AckStreamHandler onAckData;
	protected AckStreamHandler onNotified;
	protected AckTalkAllHandler onAckTalkAll;
	protected AckResult onRcvCharged;
	protected AckResult onAckUpdateData;
	protected AckResult onTimeOut;
	/**
	 * True from a successful connect until a disconnect or failed reconnect; the read loop runs
	 * only while it is set, and initComm uses the value passed to it to choose reconnect over
	 * connect.
	 */
	boolean bConnect = false;
	boolean bWait4Data = false;
	private long tTimeOut = 0;
	public String strUUID;
	String GameServerIP;
	int GameServerPort;
	
	/**
	 * Requires GameView.mContext, since the phone identifier and the connectivity and Wi-Fi
	 * services are fetched from it here. The two cash item arrays are read with the same index in
	 * sendServerChargePacket.
	 */
	public MSNetwork(String _strGameKey, String[] _strCodeCashItem, int[] _nPriceCashItem) {
		str12Phone = getPhoneNumber();
		net = (ConnectivityManager) GameView.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifi = (WifiManager) GameView.mContext.getSystemService(Context.WIFI_SERVICE);
		nPriceCashItem = _nPriceCashItem;
		strCodeCashItem = _strCodeCashItem;
		strGameKey = _strGameKey;
		// bLocal picks the host; the port is a fixed base plus defkey.COMM_TYPE, so each
		// communication type gets its own port.
		if(bLocal) {
			GameServerIP = "203.0.113.10";
		}
		else {
			GameServerIP = "gameserver.example";
		}
		GameServerPort = 17455 + defkey.COMM_TYPE;
        bWifiConnect = isWiFiEnabled();
	}

	/**
	 * Pushes a writer so that a later successful reconnect restarts it on the new stream; the
	 * stack is emptied whenever data arrives in the read loop and at the start of connect.
	 */
	void recoverySend(WriteThread wt) {
		synchronized (_recovery) {
            _recovery.add(wt);
		}
	}

	/**
	 * Returns the device's line number, trimmed, with a leading +82 rewritten to 0. Without a line
	 * number it derives a numeric id from the Android ID, and if the result is still empty it
	 * falls back to UUID().
	 */
	public static String getPhoneNumber() {
		TelephonyManager mgr = (TelephonyManager)GameView.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String strPhone = mgr.getLine1Number();
		if(strPhone!=null) {
			strPhone = strPhone.trim();
			if(strPhone.indexOf("+82")==0) strPhone = strPhone.replace("+82", "0");
		} else {
			String strID = Settings.System.getString(GameView.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Parses the last seven characters as hex and adds 2000000000, e.g. "00000ff" parses
			// as 255 and gives "2000000255".
			strPhone = Integer.toString(2000000000 + Math.abs(Integer.parseInt(strID.substring(Math.max(0, strID.length()-7)),16)));
		}
		if(strPhone==null || strPhone.isEmpty()) {
			// Reached only when the line number trimmed to an empty string, since the derived
			// numeric id is never empty.
			strPhone = UUID();
		}
		return strPhone;
	}
	
    /**
     * Builds a UUID from hash codes: the Android ID hash fills the most significant 64 bits, and
     * the device id and SIM serial hashes are combined into the least significant 64. A null value
     * becomes the text "null" through string concatenation before hashing.
     */
    private static String UUID(){
        TelephonyManager mgr = (TelephonyManager)GameView.mContext.getSystemService(Context.TELEPHONY_SERVICE); 
       String m_szImei = "" + mgr.getDeviceId();
       String m_szSimID = "" + mgr.getSimSerialNumber();
       String m_szAndroidID = "" + Settings.Secure.getString(GameView.mContext.getContentResolver(), 
            Settings.Secure.ANDROID_ID); 

       UUID uuid = new UUID(m_szAndroidID.hashCode(), ((long)m_szImei.hashCode() << 32) | m_szSimID.hashCode());
       return uuid.toString();
    }

	
	
	/**
	 * Returns the active network's type name, or the literal "Reconnect" when there is no active
	 * network or it is unavailable.
	 */
	public String getConnectedType() {
		ConnectivityManager net = (ConnectivityManager)GameView.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = net.getActiveNetworkInfo();
		return (activeNetInfo!=null && activeNetInfo.isAvailable())?activeNetInfo.getTypeName():"Reconnect";
	}
	
	/**
	 * True only when an active network exists and its type is Wi-Fi.
	 */
	public boolean isWifiConnected() {
		ConnectivityManager net = (ConnectivityManager)GameView.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean bConnected = false;
		NetworkInfo wInfo = net.getActiveNetworkInfo();
		bConnected = (wInfo!=null) ;
		if(bConnected) {
		            if( wInfo.getType() == ConnectivityManager.TYPE_WIFI ){
		            	bConnected = true;
		            }
		            else {
		            	bConnected = false;
		            }
		}
		return bConnected;
	}

	/**
	 * Maps the adapter state to three levels: 0 for disabled or unknown, 1 while turning on or
	 * off, 2 when enabled. connect stores this in nLastConnectType, and the read loop and OnError
	 * compare against it to notice a change.
	 */
	public int getWifiState() {
		int ret = 0;
		final int nState = wifi.getWifiState();
		switch(nState) {
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_ENABLING:
				ret = 1;
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				ret = 0;
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				ret = 2;
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				ret = 0;
				break;
		}
		return ret;
	}
	
	/**
	 * True only when the Wi-Fi network type is valid, its NetworkInfo is available and the adapter
	 * reports enabled; connect and reconnect use it to pick which network error message goes into
	 * strError.
	 */
	public boolean isWiFiEnabled() {
		boolean bEnabled = false;
		ConnectivityManager net = (ConnectivityManager)GameView.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);	
		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {			 
		    NetworkInfo info = net.getNetworkInfo(ConnectivityManager.TYPE_WIFI);		  
		    if (info != null && info.isAvailable()) {			  
		        bEnabled = wifi.isWifiEnabled();
		    }
		}
		return bEnabled;
	}
	
	public void enableWiFi(boolean bEnable) {
        bWifiConnect = bEnable;
	}
	
	/**
	 * Clears error state and starts a new read thread stored in _commThread; an older thread still
	 * looping sees that _commThread is no longer itself and returns after its current pass. true
	 * makes run call reconnect, which also sends CMD_REQ_RECONNECT and replays stacked writes;
	 * false makes it call connect.
	 */
	public synchronized void initComm(boolean bReconnect) {
        bConnect = bReconnect;
		resetError();
        _commThread = new Thread(this);
        _commThread.start();
	}
	
	public void resetError() {
		resetTimeout();
		nErrorCode = 0;
		strError = null;
	}

	public boolean isConnected() { return bConnect; }
	
    /**
     * Starts waiting for a reply and shows the wait cursor. Any nonzero value arms a deadline 10
     * seconds ahead regardless of its size and is kept only to be passed to onTimeOut; 0 waits
     * with no deadline.
     */
    public void setTimeout(int paramTO){
        if (paramTO == 0) {
            tTimeOut = 0;
            paramTimeOut = 0;
        } else {
            tTimeOut = System.currentTimeMillis() + 10000;
            paramTimeOut = paramTO;
        }
        bWait4Data = true;
		GameView.showWaitCursor(true);
    }

    /**
     * Ends a wait and hides the cursor; called when a URL, data or update reply arrives, and by
     * resetError and releaseComm.
     */
    public void resetTimeout(){
        paramTimeOut = 0;
        tTimeOut = 0;
        bWait4Data = false;
		GameView.showWaitCursor(false);
	}
	
    /**
     * Besides reporting the flag, this is where the timeout fires: once the deadline passes,
     * onTimeOut gets the stored value and the wait is cleared, so the same call returns false.
     * Nothing is checked while disconnected.
     */
    public boolean isWaiting4Data(){
        if(bConnect){
            if (bWait4Data) {
            
                if ( (tTimeOut != 0) && (System.currentTimeMillis() > tTimeOut)){
                    if ( onTimeOut != null ) onTimeOut.on(paramTimeOut);
                    resetTimeout();
                }
            }
        }
        return bWait4Data;
    }
    
    /**
     * Connection used by sendGW, sendDIS, sendSignal and the request methods; set after connect or
     * reconnect succeeds and cleared by _disconnect or a failed connect in run.
     */
    connectionInfo curConn;
	/**
	 * Opens the socket with a 10-second connect timeout and no read timeout, wraps its streams and
	 * resets the bookkeeping the read loop uses. strError is pre-set to a network error message so
	 * a failure reports it, then replaced on success with a connection message tagged (0).
	 * Exceptions propagate to run.
	 */
	protected void connect(connectionInfo conn) throws Exception {
	    strError = GameView.getStringArray(R.array.ms_msg_NetworkError)[(isWiFiEnabled())?1:0];
        // Stacked writes from an earlier connection are dropped here instead of replayed.
        _recovery.clear();
        conn.socket = new Socket();
        conn.socket.setSoTimeout(0);
        conn.socket.connect(new InetSocketAddress(GameServerIP, GameServerPort), 10000);
        conn.dis = new DataInputStream(new BufferedInputStream(conn.socket.getInputStream()));
        conn.dos = new DataOutputStream(conn.socket.getOutputStream());
        // Resets the writer count so the idle check in run starts from zero.
        nDosThread = 0;
        tNoop = System.currentTimeMillis();
        nLastConnectType = getWifiState();
        curConn = conn;
		bConnect = true;
		strError = GameView.getString(R.string.ms_msg_ConError) + "(0)";
        nReconnect = 0;
	}
	
    /**
     * Time of the last read or signal; run sends a signal once more than 5 seconds pass without an
     * update.
     */
    long tNoop = 0;
    /**
     * Attempts made by the current reconnect sequence; shown in the wait dialog and reset to 0 on
     * success.
     */
    private int nReconnect = 0;
    /**
     * Like connect but with a 3-second connect timeout; after the socket opens it sends
     * CMD_REQ_RECONNECT, then restarts every stacked WriteThread on the new output stream. On
     * failure it sleeps 3 seconds and calls itself again. Trace from nReconnect 0: attempts 1 and
     * 2 fail and retry, attempt 3 fails with 3 < 3 false, so it gives up after three tries,
     * reports ERROR_GENERAL and clears bConnect.
     */
    private synchronized boolean reconnect(connectionInfo conn) {
        GameView.showWaitDialog(true, GameView.getString(R.string.ms_fmt_Reconnect, ++nReconnect));
        // Set before the attempt so that restarted writers, which check isConnected before
        // writing, go ahead.
        bConnect = true;
        resetError();
        strError = GameView.getStringArray(R.array.ms_msg_NetworkError)[(isWiFiEnabled())?1:0];
        boolean bReconnected = true;
        try {
            conn.socket = new Socket();
            conn.socket.setSoTimeout(0);
            conn.socket.connect(new InetSocketAddress(GameServerIP, GameServerPort), 3000);
            conn.dis = new DataInputStream(new BufferedInputStream(conn.socket.getInputStream()));
            conn.dos = new DataOutputStream(conn.socket.getOutputStream());
            tNoop = System.currentTimeMillis();
            nLastConnectType = getWifiState();
            sendCmd(conn, CMD_REQ_RECONNECT);
            strError = GameView.getString(R.string.ms_msg_ConError) + "(1)";
            nReconnect = 0;
            resetTimeout();
            GameView.showWaitDialog(false);
            // Held while replaying so recoverySend cannot push during the pop loop; pop throws
            // EmptyStackException once the stack is drained, which ends the loop.
            synchronized(_recovery) {
                try {
                    for(;;) {
                        WriteThread wt = _recovery.pop();
                        if( wt != null ) {
                            wt.restart(conn.dos);
                        } else break;
                    }
                } catch(EmptyStackException e) {}
                _recovery.clear();
            }
            curConn = conn;
        } catch (Exception se ) {
            if ( nReconnect < 3 ){
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) { }
                bReconnected = reconnect(conn);
            } else {
                conn.socket = null;
                GameView.showWaitDialog(false);
                strError = GameView.getString(R.string.ms_msg_ConError) + "(3)";
                OnError(ERROR_GENERAL);
                bConnect = false;
                bReconnected = false;
            }
        }
        return bReconnected;
    }

    /**
     * A reconnect request becomes a new connection thread only when the Wi-Fi state differs from
     * the one recorded at connect; otherwise, and for every other code, the code is just stored in
     * nErrorCode.
     */
    public void OnError(int nError) {
        if (nError == ERROR_RECONNECT && nLastConnectType != getWifiState()) {
            initComm(true);
        }
        else nErrorCode = nError;
    }

    /**
     * Clears bConnect first so the read loop ends and newly run writers skip writing, then closes
     * the given connection and clears any pending wait.
     */
    private void _disconnect(connectionInfo conn)
    {
        bConnect = false;
        curConn = null;
		releaseComm(conn);
    }

	void releaseComm(connectionInfo conn) {
        try {
            conn.close();
        } catch ( Exception e ) {}
		resetTimeout();
	}

    /**
     * Closes the current connection, optionally waits up to one second for the read thread to end,
     * and clears _commThread, which also makes a still-running read loop return at its next
     * ownership check.
     */
    public void disconnect(boolean bWait)
    {
        _disconnect(curConn);
        if ( bWait ) {
            if ( (_commThread != null) && _commThread.isAlive() ) {
                try {
                    _commThread.join(1000);
                } catch ( Exception e ) {}
            }
        }
		_commThread = null;
        System.gc();
	}
	
    public void EOG(){
        if (bConnect){
            disconnect(true);
        }
    }

    /**
     * Last readable error, built with a suffix such as (0), (01) or (3) that tells which path set
     * it.
     */
    public String strError;
    public int nErrorCode = 0;

    
    /**
     * Wi-Fi state from getWifiState at the last connect; -1 before any connect, which the
     * peer-reset branch in run treats as nothing to recover.
     */
    int nLastConnectType = -1;
    public String str12Phone = "";
    ConnectivityManager net;
    WifiManager wifi;
	/**
	 * Holds one socket and its wrapped streams; close shuts the output, input and socket in that
	 * order and ignores failures.
	 */
	class connectionInfo {
		public Socket socket;
		public DataInputStream dis;
		public DataOutputStream dos;
		public void close() {
			try {
				if( dos != null )		dos.close();
				if( dis != null )		dis.close();
				if( socket != null )	socket.close();
			} catch( IOException e3 ) {}
		}
	}

	/**
	 * Writers waiting to be replayed after a reconnect; accessed only while holding the stack's
	 * own lock.
	 */
	Stack<WriteThread> _recovery = new Stack<WriteThread>();
    /**
     * Body of the communication thread. It connects or reconnects according to bConnect, then
     * polls every 20 ms: buffered input is read and dispatched by _Read, and after 5 seconds
     * without input and with no writer in flight it sends a signal request. If an earlier signal
     * went unanswered, a changed Wi-Fi state or an enabled adapter makes it start a fresh thread
     * through initComm(true) and return.
     */
    @Override
	public void run()
	{
        int nSignalSent = 0;
        connectionInfo conn = new connectionInfo();
        try {
            if ( !bConnect )    connect(conn);
            else                reconnect(conn);
        } catch ( Exception e ) {
            curConn = null;
            bConnect = false;
            strError += "EOC";
            OnError(ERROR_CON);
        }
        while ( bConnect ){
            Thread.yield();
			try { Thread.sleep(20); } catch (InterruptedException e) {}
            try {
                if ( conn.dis == null ) return;
                if ( bForceRead || (conn.dis.available() > 0) ) {
                    tNoop = System.currentTimeMillis();
                    nSignalSent = 0;
                    // Incoming data shows the connection is alive, so writers stacked for replay
                    // are discarded.
                    synchronized(_recovery) {
                        if(!_recovery.isEmpty()) {
                            _recovery.clear();
                        }
                    }
                    _Read(conn);
                }
                // nDosThread == 0 holds back the idle signal while a WriteThread is still in
                // flight.
                if ( ( System.currentTimeMillis() > tNoop + 5000 ) && (nDosThread == 0) ) {
                    // A signal was already sent and nothing has arrived since, because any read
                    // resets nSignalSent to 0.
                    if ( nSignalSent > 0 ) {
                        int nCT = getWifiState();
                        if ( nLastConnectType != nCT ) {
                            initComm(true);
                            return;
                        }
                    	// State 2 means Wi-Fi is enabled; the connection is rebuilt. With Wi-Fi
                    	// off or changing, another signal is sent instead.
                    	if (  nCT == 2 ) {
                    		GameView.showBriefMsg(R.string.ms_msg_WifiUnstable);
                            initComm(true);
                            return;
                        }
                    }
                    tNoop = System.currentTimeMillis();
                    nSignalSent += 1;
                    sendSignal(true);
                }
            } catch (SocketException e)     {
                // A peer reset becomes a reconnect request only while connected and after a
                // connect recorded a Wi-Fi state; bConnect is cleared so this loop exits and
                // releases the connection after the error is reported.
                if( e.toString().contains("Connection reset by peer")) {
                    synchronized(this) {
                        if( bConnect) {
                            if( nLastConnectType >= 0 ) {
                                bConnect = false;
                                strError = GameView.getString(R.string.ms_msg_ConError) + "(01)";
                                OnError(ERROR_RECONNECT);
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    strError = GameView.getString(R.string.ms_msg_ConError) + "(02)";
                    OnError(ERROR_RECONNECT);
                    return;
                }
            } catch (IOException e) {
                strError = GameView.getString(R.string.ms_msg_ConError) + "(03)";
                OnError(ERROR_RECONNECT);
                return;
            } catch( Exception e ) {
                return;
            }
            // Returns when initComm has started a replacement thread or disconnect cleared
            // _commThread.
            synchronized(this) {
                if ( _commThread == null ||  (_commThread.getId() != Thread.currentThread().getId())) return;
            }
        }
        _disconnect(conn);
        _commThread = null;
    }

    /**
     * 1004 is outside the 0 to 2 range of getWifiState, so the next state comparison in OnError or
     * run sees a change and starts a new connection thread; setTimeout(0) then waits with no
     * deadline.
     */
    void initReconnect() {
		nLastConnectType = 1004;
		setTimeout(0);
    }
	
	Thread _commThread = null;
    public int nLastCommand = 0;
    public int nLastSubCommand = 0;
	/**
	 * Reused header buffer; only _Read fills it, and rcvServerChargeConfirm reads it through
	 * getInt.
	 */
	byte[] _rcvHeader = new byte[4];
    /**
     * Reads one packet and returns its command byte. Signal bytes 123 and 126 carry nothing, and
     * 124 is answered with a one-byte signal. Any other command is followed by a key byte and a
     * two-byte little-endian payload length; e.g. header bytes 31 01 2C 01 give command 49, key 1
     * and length 300.
     */
    protected int _Read(connectionInfo conn) throws Exception {
        int nOldCmd = nLastCommand;
    	read(conn, _rcvHeader, 0, 1);
    	int cCmd = _rcvHeader[0];
    	nLastCommand = cCmd;
    	switch ( cCmd ) {
	        case CMD_SIGNAL:
	        case CMD_REQ_NOOP:
	            break;
	        case CMD_SIGNAL + 1:
	            sendSignal(false);
	            break;
	        default:
                read(conn, _rcvHeader, 1, 3);
	            int cArrivedKey = _rcvHeader[1];
	            int wLength = getShort(_rcvHeader, 2);
	            if(Build.VERSION.SDK_INT >= 9) {
	            	// 'F' has no payload; the three bytes after its command complete a 4-byte
	            	// result read by getInt below.
	            	if (cCmd == 'F') wLength = 0;
	            	// wait up to 3 seconds for the payload to arrive
	        		long tTO = System.currentTimeMillis()+3000;
	        		while(System.currentTimeMillis()<tTO) {
	        			int rLen = conn.dis.available();
	        			// Stops early once the payload or 8 KB is buffered, so a large payload is
	        			// left to the blocking reads that follow.
	        			if(rLen>=wLength || rLen>=1024*8 ) break; //8K
	        			Thread.yield();
	        		}
	        	}
	            nLastSubCommand = 0;
                // Dispatch runs under the instance lock, the same lock held by reconnect, initComm
                // and the peer-reset branch in run.
                synchronized(this) {
                    switch ( cCmd ) {
                    case 1:
                        if ( cArrivedKey == cKey ) { // in case of not appropriate
                            AckReqURL(conn, wLength);
                        }
                        else conn.dis.skip(wLength); // a reply to an earlier request
                        break;
                    case CMD_REQ_TALKALL:
                    	AckTalkAll(conn,wLength);
                        break;
                    case CMD_REQ_UPDATEDATA:
                    	AckUpdateData(conn,wLength);
                        break;
                    case CMD_REQ_DATA:
                    	AckData(conn, wLength);
                        break;
                    case CMD_TALKTO:
                    	NTFData(conn, wLength);
                        break;
                    case CMD_NOOP:
                        sendNOOP(conn);
                        break;
                    case 'F':
                        // The four header bytes, command included, form the little-endian result
                        // code.
                        rcvServerChargeConfirm(getInt(_rcvHeader, 0));
                        break;
                    default:
	                    // The payload is left unread; the message records the command, the
	                    // previous command and the types of the last data and update requests.
	                    strError = "Unknown Command("+cCmd+"),Last Cmd="+nOldCmd+"\nNet:Protocol error(remnant bytes="+conn.dis.available()+")+ in Cmd:" + Integer.toHexString(nLastCommand) + ":nLastReqData="+nLastReqData
	                                 + ":nLastReqUpdate:"+nLastReqUpdate;
	                   	OnError(ERROR_UNKNOWNCMD);
	                    break;
	                }
                    break;
                }
	    	}
			return cCmd;
	    }



	/**
	 * Type numbers of the most recent ReqDataNoWait and ReqUpdateDataNoWait calls, shown in the
	 * unknown-command message.
	 */
	public int nLastReqData;
	public int nLastReqUpdate;
	/**
	 * Passes a server-pushed CMD_TALKTO payload to onNotified, or skips it when no handler is
	 * registered.
	 */
	protected void NTFData(connectionInfo conn, int nLen) throws IOException {
		if(onNotified!=null)
			onNotified.on(conn.dis, nLen);
		else
			conn.dis.skip(nLen);
	}
	


    /**
     * Sequence byte put in each getURL and sendCmdString packet; only a URL reply echoing the
     * current value is delivered. It wraps from 127 to -128, and the reply key is compared as the
     * same signed byte, so matching holds across the wrap.
     */
    byte cKey = 0;
    /** 
     * getURL
     * 
     * @param strURL String
     * @throws Exception
     */
    public void getURL(String strURL) throws Exception {
        // Appends the device id, communication type and three GameView display values as query
        // parameters, using ? or & depending on whether a query is already present. Both the phone
        // field and the URL payload pass through EncryptBuffer, each starting the key stream
        // afresh.
        String strFullURL = strURL;
        if (strFullURL.indexOf('?') == -1) {
            strFullURL += "?";
        }
        else {
            strFullURL += "&";
        }

        strFullURL += "MIN=" + str12Phone + "&Comm=" + defkey.COMM_TYPE + "&_C=" + GameView.ASW + "&_H=" + GameView.HANFONT_WIDTH + "&_E=" + GameView.ENGFONT_WIDTH ;
        byte[] korBuffer = strFullURL.getBytes("utf-8");
        int nLenURL = korBuffer.length;
        byte[] buffer = new byte[16 + nLenURL];
        buffer[0] = (byte)(ENCRYPT | CMD_REQ_RURL);
        buffer[1] = ++cKey ;
        makeString(buffer, 2, 12, str12Phone);
        makeShort(buffer, 14, nLenURL);
        System.arraycopy(korBuffer, 0, buffer, 16, nLenURL );
        EncryptBuffer(buffer, 2, 12);		    // phone number field
        EncryptBuffer(buffer, 16, buffer.length-16);
        // Arms the 10-second deadline; 8 is the value onTimeOut receives.
        setTimeout(8);
        sendGW(buffer);
    }

    /**
     * Sends any command with a UTF-8 string payload, framed and scrambled like getURL but without
     * a wait; on an encoding failure nothing is sent.
     */
    public void sendCmdString(byte cmd, String strParam) {
        byte[] korBuffer;
        try {
			korBuffer = strParam.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return;
		}
        int nLenURL = korBuffer.length;
        byte[] buffer = new byte[16 + nLenURL];
        buffer[0] = (byte)(ENCRYPT | cmd);
        buffer[1] = ++cKey ;
        makeString(buffer, 2, 12, str12Phone);
        makeShort(buffer, 14, nLenURL);
        System.arraycopy(korBuffer, 0, buffer, 16, nLenURL );
        EncryptBuffer(buffer, 2, 12);		    // phone number field
        EncryptBuffer(buffer, 16, buffer.length-16);
        sendGW(buffer);
    }

    /**
     * Writes a header-only packet straight to the given connection on the calling thread, under
     * the stream's lock so its bytes are not mixed with a WriteThread's. Key and length are 0;
     * write failures and a missing stream are ignored.
     */
    public void sendCmd(connectionInfo conn, byte cmd) {
        byte[] buffer = new byte[16];
        buffer[0] = (byte)(ENCRYPT | cmd);
        buffer[1] = 0;
        makeString(buffer, 2, 12, str12Phone);
        buffer[14] = 0; buffer[15] = 0;
        EncryptBuffer(buffer, 2, 12);		    // phone number field
        try {
        	synchronized(conn.dos) { 
        		conn.dos.write(buffer); 
        	}
        } catch(NullPointerException en ){
        } catch(IOException e) {
        }
    }

    public void sendNOOP(connectionInfo conn) {
        sendCmd(conn, CMD_NOOP);
    }

    /**
     * 0xfa is ENCRYPT | CMD_REQ_DISCONNECT (0x80 | 0x7A); written directly on curConn like
     * sendCmd, and skipped when there is no connection.
     */
    public void sendDIS() {
        byte[] buffer = new byte[16];
        buffer[0] = (byte) (0xfa);
        buffer[1] = 0;
        makeString(buffer, 2, 12, str12Phone);
        buffer[14] = 0;
        buffer[15] = 0;
        EncryptBuffer(buffer, 2, 12); // phone number field
        try {
        	if(null != curConn)
            synchronized (curConn.dos) {
                curConn.dos.write(buffer);
            }
        } catch (NullPointerException en) {
        } catch (IOException e) {
        }
    }


    /**
     * Writes one unframed byte: 124 when asking the peer to answer, 123 when answering. A missing
     * connection is ignored, but I/O errors propagate to the read loop.
     */
    public void sendSignal(boolean bRequest) throws IOException {
        try {
        	synchronized(curConn.dos) {
        		curConn.dos.writeByte(bRequest ? CMD_SIGNAL + 1 : CMD_SIGNAL);
        	}
        } catch ( NullPointerException en ) {}
    }
    /**
     * Scratch buffer for the 4-byte result in AckUpdateData.
     */
    byte[] aud_buffer = new byte[4];
    /**
     * Hands a URL reply to onAckReqURL or skips it, then ends the wait set by getURL.
     */
    protected void AckReqURL(connectionInfo conn, int nLen) throws IOException {
		if(onAckReqURL!=null) 
			onAckReqURL.on(conn.dis, nLen);
		else
			conn.dis.skip(nLen);
		resetTimeout();
    }

    private int[] nPriceCashItem;
    private String[] strCodeCashItem;
    private String strGameKey;
    
    /**
     * nType indexes the price and product code arrays given to the constructor.
     */
    public void sendServerChargePacket(int nType){
    	sendServerChargePacket("LIMIT", nPriceCashItem[nType], strCodeCashItem[nType]); 
    }
    public void sendServerRecordChargePacket(int nType){
    	sendServerChargePacket("RECORD", nPriceCashItem[nType], strCodeCashItem[nType]); 
    }
    
    /**
     * Arms a deadline reported as 2 and queues the charge packet; an exception while building or
     * queuing adds EOSCP to strError and reports a reconnect request.
     */
    public void sendServerChargePacket(String strMethod, int nPrice, String strPID) {
        try {            
            setTimeout(2);
            sendGW(makeServerChargePacket(strMethod, nPrice, strPID));
            
        } catch (Exception e) {
            strError += "EOSCP";
            OnError(ERROR_RECONNECT);
        }
    }
    /**
     * Payload is method, price, "@", game key, "@" and product code as one string in the platform
     * default charset, e.g. method LIMIT with price 1000 starts it with "LIMIT1000@"; only the
     * phone field is scrambled.
     */
    public byte[] makeServerChargePacket(String strMethod, int nPrice, String strPID) {
        String strCmd = strMethod +nPrice + "@" + strGameKey + "@" + strPID;
        int nLenPID = strCmd.getBytes().length;
        byte[] buffer = new byte[16 + nLenPID];
        buffer[0] = (byte)(ENCRYPT | CMD_REQ_CHARGE);
        buffer[1] = 0;
        makeString(buffer, 2, 12, str12Phone);
        makeShort(buffer, 14, nLenPID);
        System.arraycopy(strCmd.getBytes(), 0, buffer, 16, nLenPID );
        EncryptBuffer(buffer, 2, 12);
        return buffer;
    }
    // nValue is the 4-byte result code carried in the packet header
    protected void rcvServerChargeConfirm(int nValue) {
    	// Maps four specific result codes to 0, -1, -3 and -2 for the onRcvCharged handler; any
    	// other code also yields 0.
    	int fChargeResult = 0;
    	switch(nValue){
    	case 1128485958:
    		fChargeResult = 0;
    		break;
		case 1178817606:
    		fChargeResult = -1;
			break;
		case 1179604038:
    		fChargeResult = -3;
			break;
		case 1195988038:
    		fChargeResult = -2;
			break;
    	}
		if(onRcvCharged!=null) onRcvCharged.on(fChargeResult);
    }
    
    ////////////////////////// client chatting
    public void EnterRoom(int nGameID, int nRoomID)
    {
        // Packet is the 16-byte header plus two 4-byte little-endian ids, so the length field is
        // 8. The ids are stored in the static fields even when sending fails.
        byte[] buffer = new byte[24];
        buffer[0] = (byte) (ENCRYPT | CMD_REQ_ENTERCHATROOM);
        buffer[1] = 0;
        makeString(buffer, 2, 12, str12Phone);
        makeShort(buffer, 14, 8);
        makeInt(buffer, 16, nGameID);
        makeInt(buffer, 20, nRoomID);
        EncryptBuffer(buffer, 2, 12); // phone number field
        try {
        	sendGW(buffer);
        } catch (Exception e) {
        }
        MSNetwork.nGameID = nGameID;
        MSNetwork.nRoomID = nRoomID;
    }
    byte[] ata_buffer = new byte[4];
    /**
     * Payload is a 4-byte member count followed by nLen - 4 bytes of text read by getString, which
     * stops at the first zero byte; with nothing after the count the message is empty. No wait is
     * ended here.
     */
    public void AckTalkAll(connectionInfo conn, int nLen) throws IOException {
    	read(conn, ata_buffer);
        int nChatMember = getInt(ata_buffer, 0);
        String strTalk = "";
        if (nLen - 4 > 0) strTalk = getString(conn.dis, nLen - 4);
		if(onAckTalkAll!=null) onAckTalkAll.on(nChatMember, strTalk); 
    }
    /**
     * Queues a chat message as a UTF-8 payload with only the phone field scrambled; any failure,
     * including having no connection, is dropped.
     */
    public void ReqTalkAll(String strChat) {
        try {
            byte[] korBuffer = strChat.getBytes("utf-8");
            int nLenChat = korBuffer.length;
            byte[] buffer = new byte[16 + nLenChat];
            buffer[0] = (byte) (ENCRYPT | CMD_REQ_TALKALL);
            buffer[1] = 0;
            makeString(buffer, 2, 12, str12Phone);
            makeShort(buffer, 14, nLenChat);
            System.arraycopy(korBuffer, 0, buffer, 16, nLenChat);
            EncryptBuffer(buffer, 2, 12);
            new WriteThread(curConn.dos, buffer, buffer.length).start();
        } catch (Exception e) {
        }
    }

    /**
     * Arms a wait reported as CMD_REQ_UPDATEDATA, then sends the request.
     */
    public void ReqUpdateData(int nType, int nParam1, int nParam2, byte[]binData) {
        setTimeout(CMD_REQ_UPDATEDATA);
    	ReqUpdateDataNoWait(nType, nParam1, nParam2, binData);
    }
    
    public void ReqUpdateDataNoWait(int nType, int nParam1, int nParam2, byte[]binData)
    {
    	// The 28-byte buffer holds the header and three ints; binData follows as a second write in
    	// the same WriteThread, so the length field counts both, e.g. 12 + 100 = 112 for 100 bytes
    	// of data.
    	int dLen = 0;
    	nLastReqUpdate = nType;
    	if(binData!=null) dLen = binData.length;
    	if(dLen>65535) throw new IllegalArgumentException("ReqUpdateData:Data length overflow("+binData.length+")");
        byte[] buffer = new byte[16 + 12];
        buffer[0] = (byte) (ENCRYPT | CMD_REQ_UPDATEDATA);
        buffer[1] = 0;
        makeString(buffer, 2, 12, str12Phone);
        makeShort(buffer, 14, dLen + 12);
        makeInt(buffer, 16, nType);
        makeInt(buffer, 20, nParam1);
        makeInt(buffer, 24, nParam2);
        EncryptBuffer(buffer, 2, 12);
        new WriteThread(curConn.dos, buffer, binData, dLen).start();
    }

    /**
     * Serializes obj into memory first to learn its size, then writes header and body
     * synchronously on the caller's thread under the stream's lock. The length field counts the 12
     * bytes of type and parameters plus the body, and the wait is armed only after the write
     * succeeds.
     */
    public void ReqUpdateObj(int nType, int nParam1, int nParam2, Transmittable obj) throws IOException {
    	ByteArrayOutputStream _out = new ByteArrayOutputStream();
    	obj.send(_out);
        int nSize = _out.size() + 12;
        if(nSize>65408) throw new IllegalArgumentException("ReqUpdateData:Data length overflow("+nSize+")");
        byte[] buffer = new byte[16 + 12];
        buffer[0] = (byte) (ENCRYPT | CMD_REQ_UPDATEDATA);
        buffer[1] = 0;
        makeString(buffer, 2, 12, str12Phone);
        makeShort(buffer, 14, nSize);
        makeInt(buffer, 16, nType);
        makeInt(buffer, 20, nParam1);
        makeInt(buffer, 24, nParam2);
        EncryptBuffer(buffer, 2, 12);

        try { 
            synchronized(curConn.dos) {
            	curConn.dos.write(buffer, 0, buffer.length);
            	curConn.dos.flush();
            	_out.writeTo(curConn.dos);
            	curConn.dos.flush();
	        	_out.close();
            }
	        setTimeout(CMD_REQ_UPDATEDATA);
        } catch ( NullPointerException e ) {}
    } 
    
    /**
     * Reports a 4-byte little-endian result to onAckUpdateData; nLen is not consulted, so the
     * payload is read as exactly four bytes.
     */
    protected void AckUpdateData(connectionInfo conn, int nLen) throws IOException {
    	read(conn, aud_buffer);
        int nResult = getInt(aud_buffer, 0);
		if(onAckUpdateData!=null) 
			onAckUpdateData.on(nResult);
        resetTimeout();
    }
    
    public void ReqData(int nType, int nParam1, int nParam2)
    {
        // Arms a wait reported as CMD_REQ_DATA, then sends the request.
        setTimeout(CMD_REQ_DATA);
        ReqDataNoWait(nType, nParam1, nParam2);
    }

    public void ReqDataNoWait(int nType, int nParam1, int nParam2)
    {
        // Fixed 28-byte request: header with length 12, then type and two parameters as
        // little-endian ints.
        nLastReqData = nType;
        byte[] buffer = new byte[28];
        buffer[0] = (byte) (ENCRYPT | CMD_REQ_DATA);
        buffer[1] = 0;
        makeString(buffer, 2, 12, str12Phone);
        makeShort(buffer, 14, 12);
        makeInt(buffer, 16, nType);
        makeInt(buffer, 20, nParam1);
        makeInt(buffer, 24, nParam2);
        EncryptBuffer(buffer, 2, 12); // phone number field
        sendGW(buffer);
    }
    
    /**
     * Ends the wait before the handler runs, so a wait armed by a new request inside the handler
     * stays in place.
     */
    protected void AckData(connectionInfo conn, int nLen) throws IOException {
    	resetTimeout();
		if(onAckData!=null) 
			onAckData.on(conn.dis, nLen);
		else
			conn.dis.skip(nLen);
    }
   
    public void ReqTalkTo(int idTarget, int nType, int nParam1, int nParam2, byte[] binData)
    {
        // Addresses a payload to another user: header, then target id, type and two parameters,
        // then binData, with the length field 16 + dLen.
        int dLen = 0;
        if(binData!=null) dLen = binData.length;
        byte[] buffer = new byte[32 + dLen];
        buffer[0] = (byte) (ENCRYPT | CMD_TALKTO);
        buffer[1] = 0;
        makeString(buffer, 2, 12, str12Phone);
        makeShort(buffer, 14, dLen + 4*4);
        makeInt(buffer, 16, idTarget);
        makeInt(buffer, 20, nType);
        makeInt(buffer, 24, nParam1);
        makeInt(buffer, 28, nParam2);
        EncryptBuffer(buffer, 2, 12);
        if ( binData != null ) System.arraycopy(binData, 0, buffer, 32, dLen);
        sendGW(buffer);
    }

    /**
     * Queues the packet on a new WriteThread bound to the current connection's output stream, so
     * the caller does not block on the socket.
     */
    protected void sendGW(byte[] buffer) {
    	new WriteThread(curConn.dos, buffer, buffer.length).start();
    }

    /**
     * Blocks until the whole buffer has been filled from the stream.
     */ 
    protected void read(connectionInfo conn, byte[] buffer) throws IOException {
        conn.dis.readFully(buffer); // an EOFException when the server closed the connection
    }

	protected void read(connectionInfo conn, byte[] buffer, int pos, int len) throws IOException
    {
        conn.dis.readFully(buffer, pos, len);
    }
    /**
     * Reads a two-byte length and then that many UTF-8 bytes. readShort is big-endian and htonl
     * swaps it, so the length is effectively little-endian: bytes 05 00 give 5. A length of 0
     * returns null.
     */
    public static String getVarString(DataInputStream dis) throws IOException {
    	int nLimit = htonl(dis.readShort());
    	if ( nLimit == 0 ) return null;
        byte[] buffer = new byte[nLimit];
        dis.readFully(buffer);
        String s;
		try {
			s = new String( buffer, 0, nLimit,"utf-8" ).trim();
		} catch (Exception e) {
			Log.e("velnerel.lib","getVarString error:"+e.toString());
			s = "";
		}
        return s;
    }
    /**
     * Reads exactly nLimit bytes, keeping the stream aligned, but decodes only up to the first
     * zero byte; returns null when nLimit is 0 or the first byte is zero.
     */
    public static String getString(DataInputStream dis, int nLimit) throws IOException {
        if ( nLimit == 0 ) return null;
        byte[] buffer = new byte[nLimit];
        dis.readFully(buffer);
        int i;
        for (i=0;i<nLimit;i++){
        	if ( buffer[i] == 0 ) break; // no byte of a UTF-8 character is 0
        }
        if ( i == 0 ) return null;
        String s;
		try {
			s = new String( buffer, 0, i,"utf-8" ).trim();
		} catch (Exception e) {
			Log.e("velnerel.lib","getSafeString error:"+e.toString());
			s = "";
		}
        return s;
    }
    /**
     * Same zero-byte cut on an in-memory buffer, but returns an empty string rather than null when
     * the first byte is zero.
     */
    protected String getSafeString(byte[] buffer,int offset,int nLimit){
        int i;
        for (i=0;i<nLimit;i++){
            if (buffer[i+offset] == 0) break; // no byte of a UTF-8 character is 0
        }
        String s;
		try {
			s = new String( buffer, offset, i , "utf-8").trim();
		} catch (Exception e) {
			Log.e("velnerel.lib","getSafeString error:"+e.toString());
			s = "";
		}
        return s;
    }
    /**
     * Decodes all nLimit bytes without stopping at a zero byte; trim also removes trailing zero
     * padding, since it strips every character up to the space.
     */
    protected String getString(byte[] buffer,int offset,int nLimit){
        String s;
		try {
			s = new String( buffer, offset, nLimit , "utf-8").trim();
		} catch (Exception e) {
			Log.e("velnerel.lib","getSafeString error:"+e.toString());
			s = "";
		}
        return s;
    }
    /**
     * Little-endian: bytes 2C 01 00 00 give 300.
     */
    protected int getInt(byte[] buffer,int offset)
    {
        int nW = 0;
        nW |= (buffer[offset + 3] & 0x000000FF) << 24;
        nW |= (buffer[offset + 2] & 0x000000FF) << 16;
        nW |= (buffer[offset + 1] & 0x000000FF) << 8;
        nW |= (buffer[offset] & 0x000000FF);
        return nW;
    }
    /**
     * Little-endian and unsigned, so the result is 0 to 65535: bytes FF FF give 65535, not -1.
     */
    protected int getShort(byte[] buffer,int offset)
    {
        int nW = 0;
        nW |= (buffer[offset + 1] & 0x000000FF) << 8;
        nW |= (buffer[offset] & 0x000000FF);
        return nW;
    }
    /**
     * Zero-fills the nLimit-byte field and copies the string's default-charset bytes, truncating
     * to nLimit, so a 15-byte id keeps its first 12.
     */
    protected void makeString(byte[] buffer,int offset,int nLimit,String strSrc)
    {
        int i;
        for (i=0;i<nLimit;i++) buffer[i+offset] = 0;
        if ( (strSrc != null) && (strSrc.length() > 0) ) {
            byte[] strbuf = strSrc.getBytes();
            System.arraycopy(strbuf, 0, buffer, offset, Math.min(nLimit,strbuf.length));
        }
    }
    
    protected void makeInt(byte[] buffer,int offset, int n)
    {
        buffer[offset + 0] = (byte)(n & 0xFF);
        buffer[offset + 1] = (byte)(n >>> 8 & 0xFF);
        buffer[offset + 2] = (byte)(n >>> 16 & 0xFF);
        buffer[offset + 3] = (byte)(n >>> 24 & 0xFF);
    }
    /**
     * Low byte first and only the low 16 bits of n are kept, so 300 is written as 2C 01.
     */
    protected void makeShort(byte[] buffer,int offset, int n)
    {
        buffer[offset + 0] = (byte)(n & 0xFF);
        buffer[offset + 1] = (byte)(n >> 8 & 0xFF);
    }
	/**
	 * Reverses the four bytes of n, e.g. 0x01020304 becomes 0x04030201.
	 */
	public static int htonl(int n) {
		return ( ((n & 0x000000ff) << 24) |
				((n & 0x0000ff00) <<  8) |
				((n & 0x00ff0000) >>> 8) |
				((n & 0xff000000) >>> 24) );
	}   
	/**
	 * Swaps the two bytes of a short, e.g. 0x0500 becomes 0x0005.
	 */
	public static short htonl(short n) {
		return (short) (((n & 0x000000ff) << 8) |
				((n & 0x0000ff00) >>> 8) );
	}  
	
	/**
	 * Each register method replaces the previous handler for its reply and returns this, so calls
	 * can be chained.
	 */
	public MSNetwork registerAckReqURLHandler(AckStreamHandler handler) {
        onAckReqURL = handler;
        return this;
    }
	public MSNetwork registerAckDataHandler(AckStreamHandler handler) {
        onAckData = handler;
        return this;
    }
	public MSNetwork registerNTFHandler(AckStreamHandler handler) {
        onNotified = handler;
        return this;
    }
	public MSNetwork registerAckTalkAllHandler(AckTalkAllHandler handler) {
        onAckTalkAll = handler;
        return this;
    }
	public MSNetwork registerRcvChargedHandler(AckResult handler) {
        onRcvCharged = handler;
        return this;
    }
	public MSNetwork registerAckUpdateDataHandler(AckResult handler) {
        onAckUpdateData = handler;
        return this;
    }
	public MSNetwork registerTimeOutHandler(AckResult handler) {
        onTimeOut = handler;
        return this;
    }
	/**
	 * Writes each UTF-8 byte as two uppercase hex digits, high nibble first: "A" (0x41) gives
	 * "41".
	 */
	public static String HexEncode(String strParam) {
		String strEncoded = "";
		byte[] szChar = null;
		try {
			szChar = strParam.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {Log.e("wjc3","HexEncode - UnsupportedEncodingException");}
		for (int i = 0; i < szChar.length;i++)
		{
			int c = szChar[i] & 0x000000FF;
			strEncoded += HEX.charAt(c / 16);
			strEncoded += HEX.charAt(c % 16);
		}
		return strEncoded;
	}
    /**
     * Count of WriteThreads started and not yet finished, shared by all instances; changed only
     * under the MSNetwork class lock and read by run to hold back the idle signal.
     */
    static private volatile int nDosThread = 0; 
	/**
	 * Lookup table of 256 entries for EncryptBuffer and DecryptBuffer; only the low byte of each
	 * entry affects a data byte, because the sum is narrowed back to a byte.
	 */
	private static int[] crc_table = new int[] {
	    0x00000000, 0x77073096, 0xee0e612c, 0x990951ba, 0x076dc419, 0x706af48f, 0xe963a535, 0x9e6495a3,
	    0x0edb8832, 0x79dcb8a4, 0xe0d5e91e, 0x97d2d988, 0x09b64c2b, 0x7eb17cbd, 0xe7b82d07, 0x90bf1d91,
	    0x1db71064, 0x6ab020f2, 0xf3b97148, 0x84be41de, 0x1adad47d, 0x6ddde4eb, 0xf4d4b551, 0x83d385c7,
	    0x136c9856, 0x646ba8c0, 0xfd62f97a, 0x8a65c9ec, 0x14015c4f, 0x63066cd9, 0xfa0f3d63, 0x8d080df5,
	    0x3b6e20c8, 0x4c69105e, 0xd56041e4, 0xa2677172, 0x3c03e4d1, 0x4b04d447, 0xd20d85fd, 0xa50ab56b,
	    0x35b5a8fa, 0x42b2986c, 0xdbbbc9d6, 0xacbcf940, 0x32d86ce3, 0x45df5c75, 0xdcd60dcf, 0xabd13d59,
	    0x26d930ac, 0x51de003a, 0xc8d75180, 0xbfd06116, 0x21b4f4b5, 0x56b3c423, 0xcfba9599, 0xb8bda50f,
	    0x2802b89e, 0x5f058808, 0xc60cd9b2, 0xb10be924, 0x2f6f7c87, 0x58684c11, 0xc1611dab, 0xb6662d3d,
	    0x76dc4190, 0x01db7106, 0x98d220bc, 0xefd5102a, 0x71b18589, 0x06b6b51f, 0x9fbfe4a5, 0xe8b8d433,
	    0x7807c9a2, 0x0f00f934, 0x9609a88e, 0xe10e9818, 0x7f6a0dbb, 0x086d3d2d, 0x91646c97, 0xe6635c01,
	    0x6b6b51f4, 0x1c6c6162, 0x856530d8, 0xf262004e, 0x6c0695ed, 0x1b01a57b, 0x8208f4c1, 0xf50fc457,
	    0x65b0d9c6, 0x12b7e950, 0x8bbeb8ea, 0xfcb9887c, 0x62dd1ddf, 0x15da2d49, 0x8cd37cf3, 0xfbd44c65,
	    0x4db26158, 0x3ab551ce, 0xa3bc0074, 0xd4bb30e2, 0x4adfa541, 0x3dd895d7, 0xa4d1c46d, 0xd3d6f4fb,
	    0x4369e96a, 0x346ed9fc, 0xad678846, 0xda60b8d0, 0x44042d73, 0x33031de5, 0xaa0a4c5f, 0xdd0d7cc9,
	    0x5005713c, 0x270241aa, 0xbe0b1010, 0xc90c2086, 0x5768b525, 0x206f85b3, 0xb966d409, 0xce61e49f,
	    0x5edef90e, 0x29d9c998, 0xb0d09822, 0xc7d7a8b4, 0x59b33d17, 0x2eb40d81, 0xb7bd5c3b, 0xc0ba6cad,
	    0xedb88320, 0x9abfb3b6, 0x03b6e20c, 0x74b1d29a, 0xead54739, 0x9dd277af, 0x04db2615, 0x73dc1683,
	    0xe3630b12, 0x94643b84, 0x0d6d6a3e, 0x7a6a5aa8, 0xe40ecf0b, 0x9309ff9d, 0x0a00ae27, 0x7d079eb1,
	    0xf00f9344, 0x8708a3d2, 0x1e01f268, 0x6906c2fe, 0xf762575d, 0x806567cb, 0x196c3671, 0x6e6b06e7,
	    0xfed41b76, 0x89d32be0, 0x10da7a5a, 0x67dd4acc, 0xf9b9df6f, 0x8ebeeff9, 0x17b7be43, 0x60b08ed5,
	    0xd6d6a3e8, 0xa1d1937e, 0x38d8c2c4, 0x4fdff252, 0xd1bb67f1, 0xa6bc5767, 0x3fb506dd, 0x48b2364b,
	    0xd80d2bda, 0xaf0a1b4c, 0x36034af6, 0x41047a60, 0xdf60efc3, 0xa867df55, 0x316e8eef, 0x4669be79,
	    0xcb61b38c, 0xbc66831a, 0x256fd2a0, 0x5268e236, 0xcc0c7795, 0xbb0b4703, 0x220216b9, 0x5505262f,
	    0xc5ba3bbe, 0xb2bd0b28, 0x2bb45a92, 0x5cb36a04, 0xc2d7ffa7, 0xb5d0cf31, 0x2cd99e8b, 0x5bdeae1d,
	    0x9b64c2b0, 0xec63f226, 0x756aa39c, 0x026d930a, 0x9c0906a9, 0xeb0e363f, 0x72076785, 0x05005713,
	    0x95bf4a82, 0xe2b87a14, 0x7bb12bae, 0x0cb61b38, 0x92d28e9b, 0xe5d5be0d, 0x7cdcefb7, 0x0bdbdf21,
	    0x86d3d2d4, 0xf1d4e242, 0x68ddb3f8, 0x1fda836e, 0x81be16cd, 0xf6b9265b, 0x6fb077e1, 0x18b74777,
	    0x88085ae6, 0xff0f6a70, 0x66063bca, 0x11010b5c, 0x8f659eff, 0xf862ae69, 0x616bffd3, 0x166ccf45,
	    0xa00ae278, 0xd70dd2ee, 0x4e048354, 0x3903b3c2, 0xa7672661, 0xd06016f7, 0x4969474d, 0x3e6e77db,
	    0xaed16a4a, 0xd9d65adc, 0x40df0b66, 0x37d83bf0, 0xa9bcae53, 0xdebb9ec5, 0x47b2cf7f, 0x30b5ffe9,
	    0xbdbdf21c, 0xcabac28a, 0x53b39330, 0x24b4a3a6, 0xbad03605, 0xcdd70693, 0x54de5729, 0x23d967bf,
	    0xb3667a2e, 0xc4614ab8, 0x5d681b02, 0x2a6f2b94, 0xb40bbe37, 0xc30c8ea1, 0x5a05df1b, 0x2d02ef8d
	};

	/**
	 * Adds to each byte the table entry selected by a running sum of the key bytes, so the change
	 * depends on position. The sum restarts at 0 on each call, so the phone field and the payload
	 * are each scrambled from the start of the key stream, and a region must be undone with the
	 * same offset and length.
	 */
	public static void EncryptBuffer(byte[] buf, int offset, int n)
	{
		byte[] _k = "ENCRYPTION_KEY".getBytes();
		int l = _k.length;
		for( int i = 0, p = 0; i < n; i++) {
			byte c = buf[i+offset];
			p += _k[i % l];
			c += crc_table[p & 0x000000ff];
			buf[i+offset] = c;
		}
	} 
	/**
	 * Inverse of EncryptBuffer: the same running sum picks the same entries, which are subtracted,
	 * and byte overflow wraps the same way in both directions.
	 */
	public static void DecryptBuffer(byte[] buf, int offset, int n)
    {
		byte[] _k = "ENCRYPTION_KEY".getBytes();
		int l = _k.length;
		for( int i = 0, p = 0; i < n; i++) {
			byte c = buf[i+offset];
			p += _k[i % l];
			c -= crc_table[p & 0x000000ff];
			buf[i+offset] = c;
		}
    } 
	
/**
 * One-shot writer thread that sends a packet, and optionally a second data buffer, to one output
 * stream. start and the end of run keep nDosThread in step, and restart creates a copy bound to a
 * new stream, since a Thread cannot be started twice.
 */
public class WriteThread extends Thread 
{
	byte[] buffer;
	DataOutputStream out;
	byte[] buffer2 = null;
	int nLength, nLength2;
	
	public WriteThread(DataOutputStream out, byte[] buffer, int nLength) {
		super();
		this.buffer = buffer;
		this.nLength = nLength;
        buffer2 = null;
        nLength2 = 0;
		this.out = out;
	}
	
	/**
	 * Sends buffer in full, then the first buffer2Length bytes of buffer2 when it is not null.
	 */
	public WriteThread(DataOutputStream out, byte[] buffer, byte[] buffer2, int buffer2Length) {
		super();
		this.buffer = buffer;
		this.buffer2 = buffer2;
		nLength = buffer.length;
		nLength2 = buffer2Length;
		this.out = out;
	}
	
	/**
	 * Copy used by restart; the stream is left unset and supplied by the caller.
	 */
	public WriteThread(WriteThread w) {
		super();
		buffer = w.buffer;
		buffer2 = w.buffer2; 
		nLength = buffer.length;
		nLength2 = w.nLength2;
	}
	
	/**
	 * Counts the writer before the thread starts, so the read loop sees it in flight from the
	 * moment it is queued.
	 */
	@Override
	public synchronized void start() {
		synchronized (MSNetwork.class) { nDosThread += 1; }
		super.start();
	}
	public void restart(DataOutputStream out) {
		WriteThread nwt = new WriteThread(this);
		nwt.out = out;
		nwt.start();
	}
	
	/**
	 * Writes only while the instance is connected, holding the stream's lock so both parts go out
	 * together before the flush; a failure records a (-1) error and reports a reconnect request.
	 * The counter is decreased also when nothing is written.
	 */
	@Override
	public void run() {
		if( isConnected()) {
			try {
	            synchronized(out) {
	            	out.write(buffer,0,nLength);
	            	if(buffer2!=null) out.write(buffer2,0,nLength2);
	        		out.flush();
	            }
			} catch( Exception e ) {
				strError = GameView.getString(R.string.ms_msg_ConError) + "(-1)";
				OnError(ERROR_RECONNECT);
			}   
		}
		super.run();
		synchronized (MSNetwork.class) { nDosThread -= 1; }
	}
}

}
