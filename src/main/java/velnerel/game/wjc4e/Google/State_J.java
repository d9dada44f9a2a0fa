/*
 * Piece set for a janggi-style board built on State. Units 0–15 and 16–31 are the two sides in
 * array U. Each int holds the type in bits 8–10, a side bit 0x800 for units 16–31, and the square
 * in the low byte, with the column in the high nibble and the row in the low nibble. reset builds
 * U from d_pos, mirrors rows for the second side, swaps knight and elephant squares by opening
 * type, then calls super.reset. Placement limits, move text, per-type values and the cell-to-pixel
 * mapping all read this encoding.
 */
package velnerel.game.wjc4e.Google;

import velnerel.lib.GameView;
import velnerel.lib.Image;
import velnerel.lib.MSR;

public class State_J extends State {
	/**
	 * Type codes live in bits 8–10 and are compared after masking U with 0x700; UT_CHO is the side
	 * bit that reset ORs into units 16–31.
	 */
	static final int UT_KING = 0x100;		// 궁 (장군)
	static final int UT_CASTLE = 0x200;		// 차 
	static final int UT_CANNON = 0x300;		// 포
	static final int UT_KNIGHT = 0x400;		// 마 
	static final int UT_ELEPHANT = 0x500;	// 상
	static final int UT_GUARD = 0x600;		// 사 (가드)
	static final int UT_PAWN = 0x700;		// 졸
	static final int UT_CHO = 0x800;
	
	/**
	 * Indexed by type 0–7 after the side bit is dropped, so the king (1) gets 500 and the pawn (7)
	 * gets 2.
	 */
	final static int [] nCoefficient2 = new int[] {0,500,13,7,5,3,3,2};
	
	/**
	 * Starting units 0–15, e.g. 0x141 is the king at column 4, row 1 and 0x703 a pawn at column 0,
	 * row 3; the king sits at index 15, which _getPositionValue relies on.
	 */
	final static int [] d_pos = new int [] { 
		0x703, 0x723, 0x743, 0x763, 0x783, 0x0630, 0x0650, 
		0x0520, 0x0570, 0x0410, 0x0460, 0x0312, 
		0x0372, 0x0200, 0x0280, 0x0141};

	/**
	 * Slots are indexed by type with side bit, so 1–7 serve units 0–15 and 9–15 serve units 16–31;
	 * prepareImage leaves 0 and 8 empty.
	 */
	static final Image[] imgUnit = new Image[16];

	State_J()
	{
		WIDTH = 8;
		HEIGHT = 9;
		BASESCORE = 72;
		RT_HEAVY = 7;
	}
	
	
	public State_J( State clone)
	{
		super( clone );
	}
	
	@Override
	State_J getCopy()
	{
		return new State_J( this );
	}

    @Override
    String getSideName(boolean bSide) {
    	return GameView.getString( bSide ? R.string.SJ_Cho : R.string.SJ_Han );
    }
    
	static String[] recordName =new String[] {"", "漢", "車", "包", "馬", "象", "士", "兵", "", "楚", "車", "包", "馬", "象", "士", "卒"};

	/**
	 * Source square is bits 8–15, destination bits 0–7, type with side bit 16–19; each square
	 * prints as row then column with row (y + 1) % 10, so a unit at 0x41 gives "25" and row 9
	 * prints as 0.
	 */
	@Override
	String MoveToString(int oneMove) {
		int spos = (oneMove>>8)&0xFF;
		int dpos = (oneMove)&0xFF;
		int nType = (oneMove>>16)&0xF;
		// Types above 8 carry the side bit, so units 16–31 get 10 and units 0–15 get 11 inside the
		// &F markers.
		int color = nType > 8 ? 10 : 11;
		
		String strMove = "";
		
		// A low 16 bits of 0xFFFF marks a setup move; bits 20–23 pick one of four knight and
		// elephant orders, and any other value prints an ellipsis.
		if( (oneMove&0xFFFF) == 0xFFFF )
		{
			String horse = recordName[4];
			String elephant = recordName[5];
			
			switch( oneMove & 0xF00000 )
			{
			case 0x800000: strMove = "&F" + color + "&" + horse + elephant + horse + elephant + "&F16&"; break;
			case 0x900000: strMove = "&F" + color + "&" + elephant + horse + horse + elephant + "&F16&"; break;
			case 0xA00000: strMove = "&F" + color + "&" + horse + elephant + elephant + horse + "&F16&"; break;
			case 0xB00000: strMove = "&F" + color + "&" + elephant + horse + elephant + horse + "&F16&"; break;
			default:
				strMove = "&F8&...&F16&";
				break;
			}
		}
		else {

			strMove = Integer.toString( ((spos&0xF) + 1) % 10 );
			strMove += Integer.toString( (spos>>4) + 1 );
			
			strMove += "&F" + color + "&" + recordName[ nType ] + "&F16&";
			strMove += Integer.toString( ((dpos&0xF) + 1) % 10 );
			strMove += Integer.toString( (dpos>>4) + 1 );
	
			if( (oneMove & 0x700000) == MV_CAPTURE )
				strMove += " x";
	    	switch( oneMove & 0xF0000000 )
	    	{
	    	case MV_CHECK: strMove += " !"; break;
	    	case MV_UNCHECK: strMove += " ?"; break;
	    	case MV_CHECKMATE: strMove += " #"; break;
	    	}
		}
		return strMove;
	}
	
	/**
	 * On top of super.canPlace, pawns of units 0–15 need row 3 or more and those of 16–31 row 6 or
	 * less; kings and guards need columns 3–5 and rows 0–2 for units 0–15 or row 7 and up for
	 * 16–31, so guard unit 5 at column 4, row 3 is refused.
	 */
	@Override
	boolean canPlace( int nIndex, int ix, int iy )
	{
		boolean bCanit = true;
		
		if( super.canPlace( nIndex, ix, iy ) )
		{
			switch( U[nIndex] & 0x700 )
			{
			case UT_PAWN:
				if( nIndex < 16 )
				{
					if( iy < 3 ) bCanit = false;
				}
				else if( nIndex >= 16 )
				{
					if( iy > 6 ) bCanit = false;
				}
				break;
			case UT_KING:
			case UT_GUARD:
				// A column outside 3–5 already fails, so the row check is skipped.
				if( ix < 3 || ix > 5 )
				{
					bCanit = false;
					break;
				}
				if( nIndex < 16 )
				{
					if( iy > 2 ) bCanit = false;
				}
				else if( nIndex >= 16 )
				{
					if( iy < 7 ) bCanit = false;
				}
				break;
			}
		}
		else bCanit = false;
		return bCanit;
	}
	
	/**
	 * c counts on across both loops, so chunks 1–7 fill slots 9–15 and chunks 8–14 fill slots 1–7;
	 * swapping the loops would swap the sides' images.
	 */
	@Override
	void prepareImage(MSR msr)
	{
		int c = 1;
		float r = 0.75f;
		
		for( int i = 9; i < 16; i ++, c++ ) imgUnit[i] = msr.loadChunkImage(c).zoom(r, r);
		for( int i = 1; i < 8; i ++, c++ ) imgUnit[i] = msr.loadChunkImage(c).zoom(r,r);
	}

	/**
	 * The slots are static and shared, so prepareImage must run again before getImage.
	 */
	@Override
	void releaseMemory() {
		for( int i = 0; i < imgUnit.length; i++ ) imgUnit[i] = null;
	}
    
    @Override
    int getKingImage( boolean bSide )
    {
    	return bSide ? 8 : 1;
    }
        
	/**
	 * nType is a full unit value; bits 8–15 pick the slot.
	 */
	@Override
    Image getImage( int nType )
    {
        return imgUnit[ (nType>>8) & 0xFF ]; 
    }
    
	/**
	 * >> binds tighter than &, so this is (U >> 8) & 7, dropping the side bit so both sides share
	 * one priority per type.
	 */
	@Override
	int getPriorityByIndex(int nIndex)
	{
		return nCoefficient2[ U[nIndex] >> 8 & 0x07 ];
	}
	
	/**
	 * Takes a bare type 0–7, not a unit value.
	 */
	@Override
	int getPriority( int nType )
	{
		return nCoefficient2[nType];
	}

	/**
	 * Reads the destination on ai.board, whose low byte names the unit there, and marks that unit
	 * with UT_STAKE; an empty square or a cannon moving onto a cannon leaves U unchanged.
	 */
	void preGetUnit(Ai ai, int oneMove)
	{
		int dst = oneMove & 0xFF;
		if( ai.board[ dst ] != 0 )
		{
			int nType = ai.board[(oneMove>>8)&0xFF] & 0x700;
			if( nType == UT_CANNON && nType == (ai.board[ dst ]&0x700) ) return;
			int i = ai.board[ dst ]&0xFF;
			// Only pieces below 0x8000000 are changed; bits 24-26 are replaced by UT_STAKE and
			// the low 24 bits kept.
			if( U[i] < UT_DEAD ) U[i] = U[i] & 0xFFFFFF | UT_STAKE;
		}
		return;
	}
	
	/**
	 * Sums over one side's 16 units, 16–31 when bSide is true, skipping units at or above UT_DEAD:
	 * a castle adds 4 only when mobility exceeds 4, a cannon 2 when it has any, a guard its raw
	 * mobility; mobilities 5, 0, 2 give 6.
	 */
	int _getMobileScore(boolean bSide)
	{
		int index,nUnit,mobility,sc = 0;
		if( bSide ) index = 16;
		else index = 0;
		for( int i = 0; i < 16; i++, index++ )
		{
			if( U[index] < UT_DEAD )
			{
				nUnit = U[index] & 0x700;
				mobility = nMobilityScore[index];
				switch( nUnit )
				{
				case UT_CASTLE:
					if( mobility > 4 ) sc += 4;
					break;
				case UT_CANNON:
					if( mobility > 0 ) sc += 2;
					break;
				case UT_GUARD:
					sc += mobility;
					break;
				}
			}
		}
		return sc;
	}

	/**
	 * A castle gets 3664 while it is its side's only castle, else 3328; other unlisted types have
	 * RTValue shifted left 8 bits, 3 becoming 768. The mid-switch default does not catch knight or
	 * guard, since Java matches case labels first.
	 */
	@Override
	void recalcPositionValue(int iUnit)
	{
		int nType = ( U[iUnit] & 0x700 );
		switch( nType )
		{
		case UT_CASTLE:
			RTValue[iUnit] = countType( iUnit >= 16, UT_CASTLE ) == 1 ? 3664 : 3328;
			break;
		default:
			RTValue[iUnit] <<= 8;
			break;
		case UT_KNIGHT:
			RTValue[iUnit] = 1360;
			break;
		case UT_GUARD:
			RTValue[iUnit] = 1024;
			break;
		}
	}

	/**
	 * x is the column, y the row. A cannon scores 1 beside the king at iUnit | 0xF (index 15 or
	 * 31), a difference of 1 meaning adjacent rows and 0x10 adjacent columns, else 2 on 0x42 or
	 * 0x47; a pawn scores 1 in columns 3–5, row 7 and up for units 0–15 or rows 0–2 for 16–31.
	 */
	int _getPositionValue( int iUnit, int pos )
	{
		int nType = U[iUnit] & 0x700;
		int x = pos >> 4;
		int y = pos & 0x0F;
		switch( nType )
		{
		case UT_CANNON:
			{
				int diffKing = Math.abs( (U[iUnit|0xF]&0xFF) - pos );
				if( diffKing == 1 || diffKing == 0x10 ) return 1;
				else if( pos == 0x42 || pos == 0x47 ) return 2;
			}
			break;
		case UT_PAWN:
			if(		( iUnit < 16 && x >= 3 && x <=5 && y >= 7 )
				||	( iUnit >= 16 && x >= 3 && x <= 5 && y <= 2 ) )
				return 1;
			break;
			
		}
		return 0;
	}
	
	/**
	 * Returns true when a pawn changes row, e.g. 0x23 to 0x24 but not 0x23 to 0x33; the test must
	 * precede the overwrite of the low byte.
	 */
	@Override
	boolean updateMove( int iUnit, int pos, boolean bForward )
	{
		boolean bR;
		if( (U[iUnit] & 0x700) == UT_PAWN && ( U[iUnit] & 0x0F ) != ( pos & 0x0F ) )
			bR = true;
		else bR = false;
		U[iUnit] = U[iUnit] & ~0xFF | pos;
		if( bForward ) nMoveCount[iUnit]++;
		else nMoveCount[iUnit]--;
		
		return bR;
	}
	
	/**
	 * The pawn score change, new square value minus old, is taken before U is overwritten; units
	 * 0–15 add it to nBlackScore, 16–31 to nWhiteScore.
	 */
	void _updateMove( int iUnit, int pos, boolean bForward )
    {
    	int nType = ( U[iUnit] & 0x700 );
    	int scoreDiff = 0;
    	
    	if( nType == UT_PAWN ) scoreDiff = getPositionValue( iUnit, pos ) - getPositionValue( iUnit, U[iUnit]&0xFF );
    	if( bForward ) nMoveCount[iUnit]++;
    	else nMoveCount[iUnit]--;
    	if( scoreDiff != 0 )
    	{
    		if( iUnit < 16 ) nBlackScore += scoreDiff;
    		else nWhiteScore += scoreDiff;
    	}
    	U[iUnit] = U[iUnit] & ~0xFF | pos;
    }

	// iUnit이 pos에서 궁성인가?
	int isInPalace( int iUnit, int pos )
	{
		// Same region that scores pawns in _getPositionValue, across the board from the rows
		// canPlace allows that side's own king.
		int x = pos >> 4;
		int y = pos & 0x0F;
		return (	( iUnit < 16 && x >= 3 && x <= 5 && y >= 7 )
				||	( iUnit >= 16 && x >= 3 && x <= 5 && y <= 2 ) ) ? 1 : 0;
	}

	@Override
	int initialValue(int nIndex)
	{
		return 0;
	}


	/**
	 * Units 16–31 copy d_pos with the side bit and row mirrored to 9 - y, so 0x141 becomes 0x948.
	 * nType2 drives units 0–15, swapping 8 and 10 or 7 and 9 when bit 0 or 1 is clear; nType1
	 * drives 16–31, swapping 23 and 25 or 24 and 26 when set.
	 */
	@Override
	void reset( int nType1, int nType2 )
	{
		int i;
		for( i = 0; i < 16; i++ )				// 한 진영 초기 위치
		{
			U[i] = d_pos[i];
		}

		for( i = 0; i < 16; i++ )				// 초 진영: 세로를 뒤집어 배치
		{
			U[i+16] = d_pos[i] & 0xFFFFFFF0 | UT_CHO;
			U[i+16] += 9 - (d_pos[i]&0xF );
		}

		for( i=0; i < 32; i++ )
		{
			U[i] |= UT_NORMAL;
		}
		
		nWhiteOpenType = nType1;
		nBlackOpenType = nType2;

		if( (nBlackOpenType & 1) == 0 ) _exchangePosition( 8, 10 );
		if( (nBlackOpenType & 2) == 0 ) _exchangePosition( 7, 9 );

		if( (nWhiteOpenType & 1) != 0 ) _exchangePosition( 23, 25 );
		if( (nWhiteOpenType & 2) != 0 ) _exchangePosition( 24, 26 );

		bBlackCastling = true;
		bWhiteCastling = true;
		
		super.reset(nType1, nType2);
	}
	
	/**
	 * Only square bytes move; each index keeps its type and flags.
	 */
	void _exchangePosition( int a, int b )
	{
		int pos = U[a]&0xFF;
		U[a] = U[a] & ~0xFF | U[b] & 0xFF;
		U[b] = U[b] & ~0xFF | pos;
	}

	// static members
	static int BIT_PAWN = 0x001F;
	/**
	 * Masks sized to the piece counts in d_pos, five bits for pawns and two for each other
	 * non-king type, packed into bits 0–14 without overlap.
	 */
	static int BIT_GUARD = 0x0060;
	static int BIT_ELEPHANT = 0x0180;
	static int BIT_KNIGHT = 0x0600;
	static int BIT_CANNON = 0x1800;
	static int BIT_CASTLE = 0x06000;

	static final int [] bitCombo = new int[] 
	{	0, 
		0,								// 궁 (장군)
		BIT_CASTLE,						// 차 
		BIT_CANNON,						// 포
		0,								// 마
		0,								// 상
		BIT_CASTLE | BIT_KNIGHT | BIT_ELEPHANT,	// 사 (가드)
		BIT_CASTLE | BIT_KNIGHT | BIT_ELEPHANT	// 졸
	};
	
	/**
	 * Units 16–31 shift their mask up 16 bits so both sides fit in one int.
	 */
	@Override
	int getBitCombo( int nIndex )
	{
		int nType = (U[nIndex] & 0x700) >> 8;
		return nIndex >= 16 ? ( bitCombo[nType] << 16 ) : bitCombo[nType]; 
	}

	// draw routine
	@Override
	float getRealX(int ix) { return (bReverseMode ? 8 - ix : ix ) * def.JANGGI_SCALE_X + def.JANGGI_MARGIN_X; }
	@Override
	float getRealY(int iy) { return (bReverseMode ? 9 - iy : iy ) * def.JANGGI_SCALE_Y + def.JANGGI_MARGIN_Y; }
	/**
	 * Inverts getRealX: 82.5 px gives (82.5 - 16) / 33.25 = 2, or 6 in reverse mode; there is no
	 * clamping, so points off the board give columns outside 0–8.
	 */
	@Override
    int getIX( float px )
    {
    	int ix = Math.round( (px - def.JANGGI_MARGIN_X) / def.JANGGI_SCALE_X );
    	if( bReverseMode ) ix = 8 - ix;
    	return ix;
    }
    @Override
    int getIY( float py )
    {
    	int iy = Math.round( (py - def.JANGGI_MARGIN_Y) / def.JANGGI_SCALE_Y );
    	if( bReverseMode ) iy = 9 - iy;
    	return iy;
    }
    @Override
    float getCellWidth() { return def.JANGGI_SCALE_X; }
    @Override
    float getCellHeight() { return def.JANGGI_SCALE_Y; }

}
