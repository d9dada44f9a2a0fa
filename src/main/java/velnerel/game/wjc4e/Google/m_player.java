/*
 * Player record filled from server messages. store reads eight big-endian ints converted by
 * MSNetwork.htonl and two 30-byte profile strings, then passes extra bytes to storeUserInfo for
 * name, mana, session flags, location and an optional face image. updateAddress resolves the
 * location on a background thread, and setInvitable sends fSession changes to the server without
 * waiting.
 */
package velnerel.game.wjc4e.Google;

import java.io.DataInputStream;
import java.io.IOException;

import velnerel.lib.GameView;
import velnerel.lib.Image;
import velnerel.lib.MSNetwork;

public class m_player extends s_player {
// 서버로부터 얻는 것
	int nGameType = 0;
	int idGuild = 0;
	int nLC = 0;				// 지역코드.. 배틀 로얄 시 
	int fSession = 0;
	int nGeo_Long = 0;
	int nGeo_Lat = 0;
	String strAddress = null;
// 이 변수는 내부에서 사용함	
	private double xMana = 0;
    
    public int nTP = -1;
	public int nVictory = 0;

    public static final int FS_INVITABLE = 0x01;

    Thread threadAddress = null;

    public void setInvitable( boolean bInvitable )
    {
    	if( bInvitable ) fSession |= FS_INVITABLE;
    	else fSession &= ~FS_INVITABLE;
        BattleNet.NL.ReqUpdateDataNoWait(MSNetwork.TYPE_SESSIONINFO, idDB, fSession, null);
    }

    /**
     * Needs the invitable bit, and in battle royal also the same nLC as BattleNet.my.
     */
    public boolean isInvitable()
    {
    	return (fSession & FS_INVITABLE) == FS_INVITABLE && ( !BattleNet.isBattleRoyal() || nLC == BattleNet.my.nLC );
    }
    
    /**
     * Mana is kept as a double scaled by a fixed factor; reading divides back and throws unless
     * the result is whole, so nMana(3) then nMana() gives 3.
     */
    public int nMana() { double x = xMana / 8.71096342E08; if( (int) x != x ) throw new RuntimeException("NAN"); return (int) x; }
    public void nMana( int n ) { xMana = n * 8.71096342E08; }
    
    synchronized
    boolean store( DataInputStream dis, int nLen, boolean bSkipIDDB ) throws  IOException
    {
    	boolean bR = false;
    	// Zero length returns false without reading; lengths under 92 are skipped whole and also
    	// return false.
    	if( nLen == 0 ) return bR;
    	
    	// 92 bytes is eight 4-byte ints plus two 30-byte strings; with bSkipIDDB the idDB int is
    	// not read.
    	if( nLen >= 92 )
    	{
    		if( !bSkipIDDB ) idDB = MSNetwork.htonl( dis.readInt() );
    		nGameType = MSNetwork.htonl( dis.readInt() );
    		idGuild = MSNetwork.htonl( dis.readInt() );
    		nRankPoint = MSNetwork.htonl( dis.readInt() );
    		Win = MSNetwork.htonl( dis.readInt() );
   			Lose = MSNetwork.htonl( dis.readInt() );
   			Draw = MSNetwork.htonl( dis.readInt() );
   			nLC = MSNetwork.htonl( dis.readInt() );
    		
    		for( int i = 0; i < 2; i++ )
    			strProfile[i] = MSNetwork.getString(dis, 30 );
    		
    		if( strProfile[0] == null ) strProfile[0] = GameView.getString( R.string.m_player_noGuild );
    		if( strProfile[1] == null ) strProfile[1] = GameView.getString( R.string.m_player_unknown );
    		if( nLen > 92 )
    			storeUserInfo( dis, nLen - 92 );
    		
    		bR = true;
    	}
    	else dis.skip( nLen );
    	return bR;
    }
    
    /**
     * Reads a 32-byte name and four ints, 48 bytes in all; anything beyond is the face image.
     */
    void storeUserInfo( DataInputStream dis, int nLen ) throws IOException
    {
    	strName = MSNetwork.getString(dis, 32 );
    	nMana( MSNetwork.htonl(dis.readInt()) ); 

    	fSession = MSNetwork.htonl( dis.readInt() );
    	nGeo_Long = MSNetwork.htonl( dis.readInt() );
    	nGeo_Lat = MSNetwork.htonl( dis.readInt() );
    	
    	// 남은 데이터가 있으면 얼굴 이미지를 받는다..
		if( nLen > 48 )
			BattleNet.imgFaces.storeImage( idDB, Image.createImage( dis, nLen - 48) );

    	updateAddress();
    }
    
    void updateAddress()
    {
    	// A new thread starts only when none is running; the thread clears threadAddress when done
    	// so a later call can start another.
    	if( threadAddress == null )
    	{
    		threadAddress = new Thread() {
    			@Override
    			public void run()
        		{
        			// The location fields hold float bits, decoded with Float.intBitsToFloat.
        			strAddress = GameView.getAddress( Float.intBitsToFloat(nGeo_Long)
        											, Float.intBitsToFloat(nGeo_Lat) );
    	        	threadAddress = null;
        		}
    		};
    		threadAddress.start();
    	}
    }

    /**
     * Reads five ints, 20 bytes, then skips the rest of nLen.
     */
    synchronized    
    void storeTAP( DataInputStream dis, int nLen ) throws IOException
    {
    	vsWin = MSNetwork.htonl( dis.readInt() );
    	vsDraw = MSNetwork.htonl( dis.readInt() );
    	vsLose = MSNetwork.htonl( dis.readInt() );
    	nTP = MSNetwork.htonl( dis.readInt() );
    	nVictory = MSNetwork.htonl( dis.readInt() );
    	dis.skip( nLen - 4-4-4-4-4 );
     }
}
