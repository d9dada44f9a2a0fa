/*
 * Holds one player's record (database id, win/lose/draw counts, prize bytes, rank points and a
 * short history of rank-point changes) and stores it through MSDRMFile. load and save must read
 * and write the same fields in the same order and packing, including the name and four profile
 * strings, which are written only when idDB is below -48. setRP fills the change history that the
 * two rank-point helpers read back. getPlayerType classifies the player from idDB, nPosition and
 * BattleNet.idDB.
 */
package velnerel.game.wjc4e.Google;

import velnerel.lib.Graphics;
import velnerel.lib.MSDRMFile;

public class s_player
{
	public s_player()
	{
		strName    = "";
		strProfile[0] = "";
		strProfile[1] = "";
		strProfile[2] = "";
		strProfile[3] = "";
	}
	
	int	idDB,ai,nClass,nPosition;
	int nTargetClass;	/* VS User 일 때 Matching 된 상대의 Class */
	
	String strName;
	String strInfo;
	String strProfile[] = new String[4];
	int	mt,at,df,er,op;
	
	int	Win,Lose,Draw;
	int	vsWin=-1,vsLose=-1,vsDraw=-1;
	byte nPrize[] = new byte[20];
	
	int		dRP[] = new int[8];
	float 	nRankPoint;
	float 	nOldRankPoint;
	int		nCurrentTour=-1;
	
	boolean bSetupAvailable=false;   /* VS연결되었을 때 Class Setup이 가능한지 여부 */
	
	void load(MSDRMFile rms)
	{
		int r;
		idDB	= rms.readInt();
		// Each of these ints carries two counts, the first in the high 16 bits and the second in
		// the low 16. For example Win=3 and Lose=5 are stored as 0x00030005.
		r 		= rms.readInt(); Win 	= r>>16 ; Lose 	= r&0xffff;
		r 		= rms.readInt(); vsWin 	= r>>16 ; vsLose= r&0xffff;
		r 		= rms.readInt(); Draw 	= r>>16 ; vsDraw= r&0xffff;
		rms.readByteArray(nPrize);
		rms.readIntArray(dRP);
		// The low 24 bits hold the rank point as a whole number and the top 8 bits hold nClass,
		// matching the packing in save.
		r 		= rms.readInt() ; nRankPoint = r&0xffffff; nClass = r>>24;
		r 		= rms.readInt() ; nCurrentTour = r&0xffff; nPosition = r >> 16;
		// save writes 0xffff when nCurrentTour is negative, so this turns that marker back into
		// -1.
		if( nCurrentTour == 0xffff ) nCurrentTour = -1;
		if( idDB < -48  )
		{
			strName = rms.readString(20);
			for( int i = 0 ; i < 4 ; i++ ) strProfile[i]	= rms.readString(20);
		}
	}
	
	void save(MSDRMFile rms)
	{
		int r;
		rms.writeInt(idDB);
		r 	= Win; 	  r <<= 16; r |= Lose; rms.writeInt(r);
		r 	= vsWin;  r <<= 16; r |= vsLose;rms.writeInt(r);
		r 	= Draw;   r <<= 16; r |= vsDraw;rms.writeInt(r);
		rms.writeByteArray(nPrize);
		rms.writeIntArray(dRP);
		// The fraction of nRankPoint is dropped here; load reads the value back from the low 24
		// bits.
		r = (int)nRankPoint;
		r |= (nClass<<24);		
		rms.writeInt(r);
		r = nPosition;
		r <<= 16;
		if( nCurrentTour < 0 ) r |= 0xffff;
		else					r |= nCurrentTour;
		rms.writeInt(r);
		
		if( idDB < -48 )
		{
			rms.writeString(strName,20);
			for( int i = 0 ; i < 4 ; i++ ) rms.writeString(strProfile[i],20);
		}
	}
	
	void init()
	{
		idDB	= -1;
		nClass = 0;
		
		initScore();
	}
	void initScore()
	{
		Draw   = 0;
		Lose   = 0;
		Win    = 0;
		vsDraw = 0;
		vsLose = 0;
		vsWin  = 0;
		for( int i = 0 ; i < nPrize.length ; i++ ) nPrize[i] = 0;
		for( int i = 0 ; i < dRP.length ; i++ ) dRP[i]    = 0;
		nRankPoint    = 0.0f;
		nCurrentTour = -1;
		nPosition    = 0;
		bSetupAvailable = false;
	}
	
	void setRP(float newRP)
	{
		if( newRP < 0 ) newRP = 0;
		nOldRankPoint = nRankPoint;
		// Shifts the history one slot up and drops the oldest entry, so dRP[0] always holds the
		// newest change. For example, with nRankPoint 100 and newRP 112.7, dRP[0] becomes 12 and
		// nRankPoint becomes 112.
		System.arraycopy(dRP, 0, dRP, 1, dRP.length-1);
		dRP[0] = (int)(newRP - nRankPoint);
		nRankPoint = (int)newRP;
	}
	
	/**
	 * Adds the last n changes, subtracts them from the current points to get the total before
	 * those games, and returns the gain as a percent of that total. For example, with 120 points
	 * and dRP[0..1]=10,10, the base is 100 and the result is 20. A base of zero or less returns
	 * 1000. n must not exceed dRP's 8 entries.
	 */
	public float getAcquiredRPRateInLastGame(int n)
	{
		float fSum = 0.0f;
		float fLast = nRankPoint;
		
		for( int i = 0 ; i < n ; i++ )
			fSum += (float)dRP[i];
		
		fLast -= fSum;
		
		return fLast>0 ? 100.0f*fSum/fLast : 1000.0f;
	}
	
	/**
	 * A game with a zero change also counts here, because the test is non-negative.
	 */
	public int countWinInLastGame(int n)
	{
		int nNoLose = 0;
		for( int i = 0 ; i < n ; i++ )
			if( dRP[i] >= 0 )
				++nNoLose;
		return nNoLose;
	}
	
	int getColor()
	{
		int i = 0x0080ff;
		// vsWin and friends start at -1 before load or initScore, so their sum is not positive and
		// the grey branch is taken. Equal nonzero counts keep the default 0x0080ff.
		if( (vsWin+vsLose) > 0 )
		{
			if     ( vsWin > vsLose ) i = Graphics.getRGB((vsWin *100)/(vsWin+vsLose),0x0080ff,0x00c000);
			else if( vsWin < vsLose ) i = Graphics.getRGB((vsLose*100)/(vsWin+vsLose),0x0080ff,0xc00000);
		}
		else i = 0x404040;
		return i;
	}

	static public final int 	PLAYER_LOCAL	=0, 
								PLAYER_AI		=1, 
								PLAYER_NETWORK_LOCAL	=2, 
								PLAYER_NETWORK_REMOTE	=3,
								PLAYER_NETWORK_LOST		=4;
	
	public int getPlayerType()
	{
		// The order of the tests matters. Ids up to -100 are local and other ids up to 0 are AI,
		// so the -1 set by init counts as AI. Only positive ids are checked against nPosition and
		// BattleNet.idDB.
		return idDB<=-100 ? PLAYER_LOCAL :
			    (idDB<=0?PLAYER_AI    :
				(nPosition>7?PLAYER_NETWORK_LOST	:
				(idDB==BattleNet.idDB?PLAYER_NETWORK_LOCAL:PLAYER_NETWORK_REMOTE)));
	}
	public boolean isAI()
	{
		return getPlayerType() == PLAYER_AI;
	}
	public boolean isLocal()
	{
		return getPlayerType() == PLAYER_LOCAL;
	}
	public boolean isNetLocal()
	{
		return getPlayerType() == PLAYER_NETWORK_LOCAL;
	}
	public boolean isNetRemote()
	{
		return getPlayerType() == PLAYER_NETWORK_REMOTE;
	}
	public boolean isNetLost()
	{
		return getPlayerType() == PLAYER_NETWORK_LOST;
	}
	
	public boolean canPlayable()
	{
		return true;
	}
	
}
