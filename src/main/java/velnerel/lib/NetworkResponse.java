/*
 * Sends one request path to a TCP server and reports the single reply through overridable
 * callbacks. Every constructor builds the path and then starts a worker thread, so the request is
 * already under way when construction returns. The worker connects, writes a header of signature,
 * command and length followed by a scrambled UTF-8 path, then polls the input until a reply, the
 * deadline or an error ends it. Reply text and error codes reach onReady, onVerified and onResult
 * through onEnd, on the worker thread. bConnect, fError and the streams are the state shared
 * between run, the reader and disconnect.
 */
package velnerel.lib;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class NetworkResponse implements Runnable {
	public enum GameType
	{
		/**
		 * index() yields the id sent as the GAME query value.
		 */
		Taxi2(1), ToyDefender(2), ToyDefenderR(3), DragTheCrazy(4), NewCPZ(5), BibleCPZ(6), HeroTatics(7), ChessPremier(8), SpotTheDifference(9);

		private final int  id;
		GameType( int id ) {
			this.id = id;
		}
		public int index(){	return id;}
	}
	/**
	 * The no-argument constructor sends this path as is; the purchase constructor appends query
	 * parameters to it.
	 */
	static final String strVerify = "InApp/google_verify.asp";
	
	/**
	 * Error codes are passed as the kind argument of every callback; fError holds the current one.
	 */
	public static final int NOERROR = 0;
	public static final int TIMEOUT = 1;
	public static final int SERVER_MAINTENANCE = 2;
	public static final int GENERAL_FAILURE = 3;
	public static final int VERIFY_FAILURE = 4;
	
	int fError = NOERROR;
	
	static final String defaultIP  = "daemon.example";
	static final int defaultPort = 17470;
	
	String GameServerIP = defaultIP;
	int GameServerPort = defaultPort;
	
	String strLink = "";
	
	/**
	 * The timeout is in milliseconds; tTimeout is an absolute deadline in the
	 * System.currentTimeMillis clock.
	 */
	static final long defaultTimeout = 30 * 1000;
	long tTimeout = 0;

	Thread _commThread= null;
	Socket connServer = null;
	
	/**
	 * Request and reply command ids share the value 1; _Read dispatches on the reply id.
	 */
	static final int CMD_REQ_URL   = 1 ;		
	static final int ACK_REQ_URL   = 1 ;
	
	 DataInputStream dis;
	 DataOutputStream dos;
	
	// result callbacks, overridden by callers
	public void onResult(String x, int kind) {} 
	public void onVerified(int kind) {}
	/**
	 * onReady and onVerified receive only a code, while onResult also gets the reply text or
	 * exception text.
	 */
	public void onReady(int kind) {}

	/**
	 * Loop flag for run. A handled reply, the deadline or a read error clears it.
	 */
	boolean bConnect = false;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public NetworkResponse(String IP, int Port, String URL, int timeout) {
		// The worker starts before this constructor returns, and timeout counts in milliseconds
		// from this call.
		GameServerIP = IP;
		GameServerPort = Port;
		
		strLink = URL;
		
		doNetwork(timeout);		
	}	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public NetworkResponse() {
		// Uses the default server address and port with the bare verify path.
		strLink = strVerify ;
		doNetwork(defaultTimeout);
	}	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public NetworkResponse(GameType game, int price, String... param) {
		// The first extra string is sent as JSON and the second as SIG. Any further strings are
		// ignored.
		if( param.length < 2 ) throw new RuntimeException("JSON,SIG Data required");
		
		// Both values are hex-encoded, so the query needs no escaping. Example: game index 2 and
		// price 990 give the path, then "?GAME=2&PRICE=990&JSON=<hex>&SIG=<hex>".
		strLink = strVerify + "?GAME=" + game.index() + "&PRICE=" + price + "&JSON="+HexEncode(param[0]) + "&SIG=" + HexEncode(param[1]);
		doNetwork(defaultTimeout);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public NetworkResponse(String URL) {
		strLink = URL;
		doNetwork(defaultTimeout);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// do notify result 
	private void onEnd(String ret, int ret_code) {
		// On success, text starting with "ready" calls onReady, text starting with "true" or
		// "false" calls onVerified with NOERROR or VERIFY_FAILURE, and other text calls only
		// onResult. Any error code goes to both onReady and onVerified. onResult always runs last.
		if (ret_code == NetworkResponse.NOERROR) {
			if (ret.startsWith("ready")) {
				onReady(NetworkResponse.NOERROR);
			} else if (ret.startsWith("true")) {
				onVerified(NetworkResponse.NOERROR);
			} else if (ret.startsWith("false")) {
				onVerified(NetworkResponse.VERIFY_FAILURE);
			}
		} else {
			onReady(ret_code);
			onVerified(ret_code);
		}
		onResult(ret, ret_code);
	}
	private void doNetwork(long timeout){
		// The deadline is checked only inside run's polling loop, after connect and the request
		// write have returned.
		tTimeout = System.currentTimeMillis()+timeout;
		_commThread = new Thread(this);		
		_commThread.start();
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void connect() throws Exception {
		// The socket constructor blocks until connected or throws, and run turns a throw into
		// GENERAL_FAILURE.
		connServer = new Socket(GameServerIP, GameServerPort);		
	 	dis = new DataInputStream(connServer.getInputStream());
	 	dos = new DataOutputStream(connServer.getOutputStream());
	 	
	 	bConnect = true;		
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void disconnect() {
		// Clearing the flag first keeps run's loop from polling again.
		bConnect = false;
		
		// Close exceptions are swallowed, so the fields below are still nulled.
		try {
			if(dos != null)dos.close();
			if(dis != null) dis.close();
			if(connServer != null)connServer.close();
		} catch( Exception e ) {}

		dis = null;
		dos = null;
		connServer = null;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void run() {
		// A failure to connect or write reports GENERAL_FAILURE with the exception text and
		// returns before the loop.
		try {
			connect();
			getURL(strLink);			
		
		} catch(Exception e) {
			fError = NetworkResponse.GENERAL_FAILURE;
			disconnect();
			onEnd(e.toString(),fError);	
			
			return;	
		}
		
 		while( bConnect ) {
 			
 			if( System.currentTimeMillis() > tTimeout ) {
 				fError = NetworkResponse.TIMEOUT;
 				bConnect = false;
 				onEnd("Timeout", fError);
 				break;
 			}
 			
 			try {
 				synchronized (dis) {
 					// Checking available() keeps readInt from blocking, so the deadline is tested
 					// between polls; yield just gives up the time slice before the next check.
 					if( dis.available()>0 ) {
 						_Read();
 					} else Thread.yield();
 				}
 				
 			}catch( Exception e) {
 				// A read error reports once and ends the loop.
 				fError = NetworkResponse.GENERAL_FAILURE;
 				bConnect = false;
 				
 				onEnd(e.toString(),fError);
 			}			
 		}
 		
 		// Reached after a reply, the deadline or a read error; the early failure path has already
 		// disconnected.
 		disconnect();
 		_commThread = null;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private int _Read() throws Exception {
		// The header is two ints whose byte order is swapped after DataInputStream's big-endian
		// read: bytes 01 00 00 00 read as 0x01000000, and reverse gives 1.
		int dwCmd = reverse(dis.readInt());
		int dwLength = reverse(dis.readInt());
		
		switch( dwCmd ) {
		case ACK_REQ_URL :
			onAckReqURL(dwLength);
			break;
		// Unknown commands are only logged, and polling continues until a reply, the deadline or
		// an error.
		default :
			Log.e("InApp", "UnKnown Cmd");
		}
		
		return dwCmd;		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	void getURL(String strURL) throws Exception {		
		// The length header counts UTF-8 bytes, not characters, so a two-byte character adds 2.
		byte[] korBuffer = strURL.getBytes("utf-8");
		
		// The signature, command and length go out unscrambled; only the payload is scrambled, in
		// place, with its length unchanged.
		dos.write(szDefaultSig);				
		dos.writeInt(reverse(CMD_REQ_URL));
		dos.writeInt(reverse(korBuffer.length));
		
		EncryptBuffer(korBuffer, 0, korBuffer.length );
		
		dos.write(korBuffer);
		dos.flush();		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void onAckReqURL(int dwLength) throws Exception {
		// An empty reply calls no callback and leaves bConnect set, so polling continues until
		// another reply or the deadline.
		if( dwLength == 0 ) {
			return;
		}
		
		byte[] szData = new byte[dwLength];
		// readFully blocks until every byte arrives; an early end of stream throws, which run
		// reports as GENERAL_FAILURE.
		dis.readFully(szData);
		
		DecryptBuffer(szData, 0, dwLength);		

		// Example: "true;ok\r\n" loses the trailing pair in trim and becomes "true\nok".
		String res = new String(szData,0, dwLength, "utf-8").trim().replace("\r\n","").replace(';', '\n');
		
		// A reply containing this marker is reported as SERVER_MAINTENANCE, so onEnd sends that
		// code to both onReady and onVerified.
		if( res.contains("<1>+117") ) fError = SERVER_MAINTENANCE;  
		onEnd(res,fError);

		// Cleared after onEnd, so the callbacks run while the loop still counts as connected; one
		// handled reply ends the exchange.
		bConnect = false;		
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	int reverse(int value) {
		// Swaps the four bytes, with >>> on the top byte to avoid sign extension: 0x01020304
		// becomes 0x04030201.
		return ((value & 0x000000FF) << 24 |
				(value & 0x0000FF00) << 8  |
				(value & 0x00FF0000) >> 8  |
				(value & 0xFF000000) >>> 24);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String HEX = "0123456789ABCDEF";		
	
	/**
	 * Two uppercase hex digits per UTF-8 byte: "A{" becomes "417B".
	 */
	public static String HexEncode(String strParam) {
		String strEncoded = "";
		byte[] szChar = null;
		
		try {
			szChar = strParam.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("Billing", "HexEncode - UnsupportedEncodingException");
		}
		
		for( int i=0; i<szChar.length; i++ ) {
			// Masking turns negative bytes into 0..255: byte -61 becomes 195, written "C3".
			int c = szChar[i] & 0x000000FF;
			strEncoded += HEX.charAt( c >> 4 );
			strEncoded += HEX.charAt( c & 0x0F );
		}
		return strEncoded;
	}	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// packet header signature
	static final byte szDefaultSig[]= { -72,-74,-77,-86,-67,-70,-59,-26,};		
		// CRC-32 table, used as the keystream for the buffer cipher
		private static final int[] crc_table = {
			0x00000000, 0x77073096, 0xEE0E612C, 0x990951BA, 0x076DC419, 
			0x706AF48F, 0xE963A535, 0x9E6495A3, 0x0EDB8832, 0x79DCB8A4,
			0xE0D5E91E, 0x97D2D988, 0x09B64C2B, 0x7EB17CBD, 0xE7B82D07,
			0x90BF1D91, 0x1DB71064, 0x6AB020F2, 0xF3B97148, 0x84BE41DE,
			0x1ADAD47D, 0x6DDDE4EB, 0xF4D4B551, 0x83D385C7, 0x136C9856,
			0x646BA8C0, 0xFD62F97A, 0x8A65C9EC, 0x14015C4F, 0x63066CD9, 
			0xFA0F3D63, 0x8D080DF5, 0x3B6E20C8, 0x4C69105E, 0xD56041E4,
			0xA2677172, 0x3C03E4D1, 0x4B04D447, 0xD20D85FD, 0xA50AB56B,
			0x35B5A8FA, 0x42B2986C, 0xDBBBC9D6, 0xACBCF940, 0x32D86CE3,
			0x45DF5C75, 0xDCD60DCF, 0xABD13D59, 0x26D930AC, 0x51DE003A,
			0xC8D75180, 0xBFD06116, 0x21B4F4B5, 0x56B3C423, 0xCFBA9599,
			0xB8BDA50F, 0x2802B89E, 0x5F058808, 0xC60CD9B2, 0xB10BE924, 
			0x2F6F7C87, 0x58684C11, 0xC1611DAB, 0xB6662D3D, 0x76DC4190,
			0x01DB7106, 0x98D220BC, 0xEFD5102A, 0x71B18589, 0x06B6B51F,
			0x9FBFE4A5, 0xE8B8D433, 0x7807C9A2, 0x0F00F934, 0x9609A88E,
			0xE10E9818, 0x7F6A0DBB, 0x086D3D2D, 0x91646C97, 0xE6635C01, 
			0x6B6B51F4, 0x1C6C6162, 0x856530D8, 0xF262004E, 0x6C0695ED, 
			0x1B01A57B, 0x8208F4C1, 0xF50FC457, 0x65B0D9C6, 0x12B7E950,
			0x8BBEB8EA, 0xFCB9887C, 0x62DD1DDF, 0x15DA2D49, 0x8CD37CF3,
			0xFBD44C65, 0x4DB26158, 0x3AB551CE, 0xA3BC0074, 0xD4BB30E2,
			0x4ADFA541, 0x3DD895D7, 0xA4D1C46D, 0xD3D6F4FB, 0x4369E96A,
			0x346ED9FC, 0xAD678846, 0xDA60B8D0, 0x44042D73, 0x33031DE5, 
			0xAA0A4C5F, 0xDD0D7CC9, 0x5005713C, 0x270241AA, 0xBE0B1010,
			0xC90C2086, 0x5768B525, 0x206F85B3, 0xB966D409, 0xCE61E49F,
			0x5EDEF90E, 0x29D9C998, 0xB0D09822, 0xC7D7A8B4, 0x59B33D17,
			0x2EB40D81, 0xB7BD5C3B, 0xC0BA6CAD, 0xEDB88320, 0x9ABFB3B6, 
			0x03B6E20C, 0x74B1D29A, 0xEAD54739, 0x9DD277AF, 0x04DB2615,
			0x73DC1683, 0xE3630B12, 0x94643B84, 0x0D6D6A3E, 0x7A6A5AA8, 
			0xE40ECF0B, 0x9309FF9D, 0x0A00AE27, 0x7D079EB1, 0xF00F9344,
			0x8708A3D2, 0x1E01F268, 0x6906C2FE, 0xF762575D, 0x806567CB,
			0x196C3671, 0x6E6B06E7, 0xFED41B76, 0x89D32BE0, 0x10DA7A5A, 
			0x67DD4ACC, 0xF9B9DF6F, 0x8EBEEFF9, 0x17B7BE43, 0x60B08ED5,
			0xD6D6A3E8, 0xA1D1937E, 0x38D8C2C4, 0x4FDFF252, 0xD1BB67F1, 
			0xA6BC5767, 0x3FB506DD, 0x48B2364B, 0xD80D2BDA, 0xAF0A1B4C, 
			0x36034AF6, 0x41047A60, 0xDF60EFC3, 0xA867DF55, 0x316E8EEF, 
			0x4669BE79, 0xCB61B38C, 0xBC66831A, 0x256FD2A0, 0x5268E236, 
			0xCC0C7795, 0xBB0B4703, 0x220216B9, 0x5505262F, 0xC5BA3BBE,
			0xB2BD0B28, 0x2BB45A92, 0x5CB36A04, 0xC2D7FFA7, 0xB5D0CF31, 
			0x2CD99E8B, 0x5BDEAE1D, 0x9B64C2B0, 0xEC63F226, 0x756AA39C,
			0x026D930A, 0x9C0906A9, 0xEB0E363F, 0x72076785, 0x05005713, 
			0x95BF4A82, 0xE2B87A14, 0x7BB12BAE, 0x0CB61B38, 0x92D28E9B, 
			0xE5D5BE0D, 0x7CDCEFB7, 0x0BDBDF21, 0x86D3D2D4, 0xF1D4E242, 
			0x68DDB3F8, 0x1FDA836E, 0x81BE16CD, 0xF6B9265B, 0x6FB077E1, 
			0x18B74777, 0x88085AE6, 0xFF0F6A70, 0x66063BCA, 0x11010B5C, 
			0x8F659EFF, 0xF862AE69, 0x616BFFD3, 0x166CCF45, 0xA00AE278, 
			0xD70DD2EE, 0x4E048354, 0x3903B3C2, 0xA7672661, 0xD06016F7,
			0x4969474D, 0x3E6E77DB, 0xAED16A4A, 0xD9D65ADC, 0x40DF0B66,
			0x37D83BF0, 0xA9BCAE53, 0xDEBB9EC5, 0x47B2CF7F, 0x30B5FFE9,
			0xBDBDF21C, 0xCABAC28A, 0x53B39330, 0x24B4A3A6, 0xBAD03605, 
			0xCDD70693, 0x54DE5729, 0x23D967BF, 0xB3667A2E, 0xC4614AB8,
			0x5D681B02, 0x2A6F2B94, 0xB40BBE37, 0xC30C8EA1, 0x5A05DF1B, 
			0x2D02EF8D
		};		
		
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	void EncryptBuffer(byte[] buf, int offset, int n) {
		// A running sum of key bytes, cycled with i % l, picks a table entry by its low 8 bits,
		// and that entry is added to each byte. The keystream depends on i from 0, not on offset,
		// so both sides must start at the start of a message.
		int l = key.length;
		int i, p = 0;
		byte c;
	
		for (i = 0; i < n; i++) {
			c = buf[i + offset];
			p += key[i % l];
			// Compound assignment narrows to byte, so only the entry's low 8 bits count and the
			// sum wraps mod 256.
			c += crc_table[p & 0xFF];
			buf[i + offset] = c;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	void DecryptBuffer(byte[] buf, int offset, int n) {
		int l = key.length;
		int i, p = 0;
		byte c;

		// Follows the same index sequence as EncryptBuffer but subtracts, so decrypting an
		// encrypted buffer of the same length restores it.
		for (i = 0; i < n; i++) {
			c = buf[i + offset];
			p += key[i % l];
			c -= crc_table[p & 0xFF];
			buf[i + offset] = c;
		}
	}
	
	/**
	 * getBytes() here uses the platform default charset; both cipher methods sum these bytes into
	 * the table index.
	 */
	static final byte[] key = "KEY_PLACEHOLDER".getBytes();
}
