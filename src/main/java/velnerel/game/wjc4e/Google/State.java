/*
 * Holds board state for a two-side game as 32 packed unit words, with indices 0-15 for black (king
 * at 15) and 16-31 for white (king at 31), plus per-unit values, move counts and running side
 * scores. A unit counts as alive only while its word is below UT_DEAD. Capturing through _getUnit
 * and reviving through revive keep nBlackScore, nWhiteScore and the left-unit counts in step by
 * way of updateScore. reset and recalcScore rebuild RTValue first and then sum it into the side
 * scores, while subclasses supply geometry, notation and the priority and position hooks that the
 * base leaves at zero or empty.
 */
package velnerel.game.wjc4e.Google;

import java.util.Arrays;

import velnerel.lib.Image;
import velnerel.lib.MSR;

public abstract class State{
	// per unit: bits 0-7 position, bits 8-15 type, upper bits UT_ state flags
	int U[] = new int [32];
	/**
	 * Per-unit scoring value: the unit's priority, 0 once dead, plus 1 for heavy units; filled by
	 * recalcRTValue.
	 */
	int RTValue[]=new int[32];
	int nMoveCount[]= new int[32];
	int nMobilityScore[]= new int[32];
	/**
	 * Per side (0 black, 1 white), counts of live units of types 2 to 7 in slots 0 to 5, filled by
	 * updateInfo.
	 */
	int[][] infoUnit = new int[2][6];
	int[][] kingmovePos = new int[2][8];

	static final int MOTION_TIME = 150;

	static final int UT_MOVED = 0x00010000;			// UT_NORMAL -> UT_MOVED
	static final int UT_NORMAL = 0x01000000;
	static final int UT_CANGO = 0x10000000;
	static final int UT_CANTGO = 0x20000000;
//temp value
	static final int UT_SELECT = 0x04000000;		// Selected
	static final int UT_STAKE = 0x02000000;
	static final int UT_HIDE = 0x40000000;
	static final int UT_DEAD = 0x08000000;

	static final int MV_ENPASSANT = 0x00200000;
	static final int MV_CAPTURE = 0x00100000;
	/**
	 * Shares both bits of MV_CAPTURE and MV_ENPASSANT, so a single-bit test for either of those
	 * also matches this value.
	 */
	static final int MV_KINGCASTLE = 0x00300000;
	static final int MV_QUEENCASTLE = 0x00400000;
	static final int MV_PROMOTE = 0x00800000;
	/**
	 * Same value as MV_PROMOTE; the MS/SM variants add low bits in 20-22 that reset(int) reads
	 * back as an open type.
	 */
	static final int MV_MSMS=0x00800000;
	static final int MV_MSSM=0x00A00000;
	static final int MV_SMMS=0x00900000;
	static final int MV_SMSM=0x00B00000;

	
	static final int MV_CHECK = 0x10000000;
	static final int MV_CHECKMATE = 0x30000000;	// includes the CHECK flag
	static final int MV_AMBIGUOUS_FILE=0x04000000;
	static final int MV_AMBIGUOUS_RANK=0x08000000;
	static final int MV_UNCHECK =0x20000000;

	int nSelected;
	int nWhiteOpenType;
	int nBlackOpenType;
	
	int	nScore;
	int nWhiteLeftUnit;
	int nBlackLeftUnit;
	int nBlackScore;
	int nWhiteScore;
	int nNormalBlackScore;
	int nNormalWhiteScore;
	int WIDTH;
	int HEIGHT;
	int RT_HEAVY;			// Heavy unit criteria (unit)
	boolean bWhiteCastling;
	boolean bBlackCastling;
	protected boolean bReverseMode=false;
	int BASESCORE=0;

	
	State() {
		nWhiteScore=0; nBlackScore=0;
	}
	/**
	 * Copies every array element-wise into this object's own arrays, so the copy and the source
	 * can be changed independently.
	 */
	public State(State ss) {
		nSelected=ss.nSelected;
		System.arraycopy(ss.U,0,U,0,U.length);
		System.arraycopy(ss.RTValue,0,RTValue,0,RTValue.length);
		System.arraycopy(ss.nMoveCount,0,nMoveCount,0,nMoveCount.length);
		System.arraycopy(ss.nMobilityScore,0,nMobilityScore,0,nMobilityScore.length);
		for (int i = 0; i < 2; i++) {
			System.arraycopy(ss.infoUnit[i],0,infoUnit[i],0,infoUnit[i].length);
			System.arraycopy(ss.kingmovePos[i],0,kingmovePos[i],0,kingmovePos[i].length);
		}
	
		bReverseMode=ss.bReverseMode;
		nWhiteOpenType = ss.nWhiteOpenType;
		nBlackOpenType = ss.nBlackOpenType;
		nScore=ss.nScore;
		nWhiteLeftUnit = ss.nWhiteLeftUnit;
		nBlackLeftUnit = ss.nBlackLeftUnit;
		nBlackScore=ss.nBlackScore;
		nWhiteScore=ss.nWhiteScore;
		nNormalBlackScore=ss.nNormalBlackScore;
		nNormalWhiteScore=ss.nNormalWhiteScore;
		WIDTH=ss.WIDTH; HEIGHT=ss.HEIGHT;
		RT_HEAVY=ss.RT_HEAVY;
		bWhiteCastling=ss.bWhiteCastling;
		bBlackCastling=ss.bBlackCastling;
		BASESCORE=ss.BASESCORE;
	}
	
	State getCopy() {
		// The base version throws, so getCopy works only on a type that overrides it.
		throw new RuntimeException("Can not initiate:State");
		}

	int getHash() {
		// Hashes the unit words only; scores, counts and flags held outside U do not affect it.
		return Arrays.hashCode(U);
	}

	void setReverseMode(boolean b_)	{ bReverseMode=b_; }
	boolean getReverseMode() { return bReverseMode; }

	void updateInfo() {
		nNormalBlackScore=0; nNormalWhiteScore=0;
		updateInfo(false, infoUnit[0]);
		updateInfo(true, infoUnit[1]);
	}
	void updateInfo(boolean color,int[] infoUnit) {
			int unit, type;
			int he = color ? 16 : 0;
			for (int i = 0; i < 6; i++) infoUnit[i]=0;	
			for (int i = 0; i < 16; i++) {
				unit = U[i + he];
				// Only bits 8-10 are read and types 0 and 1 are skipped, so type 2 lands in
				// infoUnit[0] and type 7 in infoUnit[5].
				type=(unit&0x700)>>8;
				if (unit<UT_DEAD && type>1) {
					infoUnit[(type) - 2]++;
					if(color) nNormalWhiteScore+=getPriorityByIndex(i+he);
					else nNormalBlackScore+=getPriorityByIndex(i+he);
				}
			}
	} 
	void prepareImage(MSR msr){}
	void releaseMemory(){}
	abstract String MoveToString(int move);
	abstract float getCellWidth();
	abstract float getCellHeight();
	abstract float getRealX(int i);
	abstract float getRealY(int i);
	abstract int getIX(float x_);
	abstract int getIY(float y_);
	int getKingImage(boolean turn){ return 0;	}
	abstract boolean updateMove(int src, int dst, boolean b);
	int getPriority(int type){return 0;};
	int getPriorityByIndex(int index){return 0;};
	abstract int initialValue(int idx);
	abstract String getSideName(boolean turn);

	Image getImage(int index){return null;};
	void resetType(int index){};

	int getSelectedType() {	return (U[nSelected] & 0xff00) >>8;	}
	int getPosition(int unit) { return U[unit]&255;	}
	int getDP(int i){return 0;};
	int getKingPos(boolean turn) { return turn?U[31]&255:U[15]&255; }
	int getBitCombo(int i){return 0;};

	/**
	 * In reverse mode x is mirrored as WIDTH-ix, so applying it twice gives back the original.
	 */
	int getFixedX(int ix){ return (bReverseMode?(WIDTH-ix):ix); };
	int getFixedY(int iy){ return (bReverseMode?(HEIGHT-iy):iy); };


	int getTotalActualMoves() {	int nMoveSum=0;	for(int i=0;i<32;i++) nMoveSum+=nMoveCount[i]; return nMoveSum;	}
	
	boolean canGet(int i) {
		for (int u = 0; u < 32; u++) 
			if (U[u] < UT_DEAD && (U[u] & 255) == i) return true;
		return false;
	}

	boolean canPlace(int chosen, int x, int y) {
		// Packs x into the high nibble and y into the low nibble, the same layout as bits 0-7 of a
		// unit word; for example, x=3, y=5 gives 0x35.
		int pos = (x << 4) | y;
		for (int u = 0; u < 32; u++)
			if (u != chosen && U[u] < UT_DEAD && (U[u] & 255) == pos)
				return false;
		return true;
	}
	/**
	 * Despite its name, pos is a unit index. The call keeps the low 24 bits, replaces the flags
	 * with UT_DEAD and returns the score removed, or 0 if the unit was already dead, so a repeat
	 * call subtracts nothing twice.
	 */
	int _getUnit(int pos) { 
		int update=0;
		if(U[pos]<UT_DEAD) {
			U[pos] = (U[pos] & 0x00FFffFF) | UT_DEAD;
			update=updateScore(true,pos);
		}
		return update;
	}

	int _getIndex(int pos) { int idx=-1; for (int u = 0; u < 32; u++) if (U[u] < UT_DEAD && (U[u] & 255) == pos) { idx=u; break; } return idx; }
	int _getType(int pos) { 
		int iResult=0;
		for (int iUnit = 0; iUnit < 32; iUnit++)  if (U[iUnit] < UT_DEAD && (U[iUnit] & 255) == pos) { iResult=(U[iUnit]>>8)&255; break; } return iResult;
	}
	
	int countType(boolean color, int type) {
		int result = 0;
		int base= (color ? 16 : 0);
		// type is masked with 0x700 without shifting, so the caller passes the type already in
		// bits 8-10, for example 0x300 for type 3.
		for (int i = base,mask=type&0x700; i < (base + 16); i++) if (U[i] < UT_DEAD && (U[i] & 0x700) == mask) result++;
		return result;
	}

	int countAlive(boolean turn) {
		int result = 0;
		int easy = (turn ? 16 : 0);
		for (int i = easy; i < (easy + 16); i++) if (U[i] < UT_DEAD) result++;
		return result;
	}

	int getRTValue(int index) { return RTValue[index]; }
	int getMobileScore(boolean turn){ return 0;	}
	int getPositionValue(int i, int pos){return 0;};
	/**
	 * Positive when the given side leads: true measures white minus black.
	 */
	int getScore(boolean turn) {return (turn ? nWhiteScore - nBlackScore : nBlackScore - nWhiteScore);	}
	int getWeightScore(boolean bNegaAlphaThinkingSide) {
		int w=nNormalWhiteScore+nNormalBlackScore;
		// With no weighted units on either side the split is even at 500. Otherwise it is the
		// chosen side's share in thousandths; for example, white 30 and black 10 give 750 for
		// white.
		if(w==0)	return 500;
		else return 
			bNegaAlphaThinkingSide?
				nNormalWhiteScore*1000/w:
				nNormalBlackScore*1000/w;
	}	
	int getNormalScore(boolean bNegaAlphaThinkingSide) {	
			return (bNegaAlphaThinkingSide ?nNormalWhiteScore :nNormalBlackScore);				
	}	

	boolean isKingDown(boolean white){
		return ((white && U[31] >= UT_DEAD )||(!white && U[15] >= UT_DEAD ));
	}
	
	void recalcRTValue() {
		int i;
		// First pass: base priority, zeroed for dead units, with the position hook run for live
		// ones.
		for (i = 0; i < 32; i++) {
			RTValue[i]=getPriorityByIndex(i); 
			if(U[i]>=UT_DEAD)
				RTValue[i]=0;
			else
				recalcPositionValue(i);
		}
		// This pass runs over every index, dead ones included, raising heavy units by one.
		for (i=0;i<32;i++) {
			if(getPriorityByIndex(i)>=RT_HEAVY) RTValue[i]++;	// adjust
		}
	}

	boolean reset(int order) {
		boolean bresult=true;
		boolean turn=false;
		// Only bit 23 is tested. Example: order 0x00A30000 gives open type
		// (0x00A00000-0x00800000)>>20 = 2, and bits 16-19 equal 3, which is below 8, so it is
		// stored for black.
		if((order & MV_PROMOTE) == MV_PROMOTE) {
			int type_=((((MV_MSMS|order)-MV_PROMOTE)&0x0f00000)>>20);
			if(((order&0xf0000)>>16)>=8)	turn=true; else turn=false;
			if(turn) nWhiteOpenType = type_; else nBlackOpenType = type_;
			reset();
		}
		else
			bresult=false;
		return bresult;
	}

	void reset()	{	reset(nWhiteOpenType,nBlackOpenType); }
	void reset(int whiteOpenType, int blackOpenType) {
		nWhiteOpenType=whiteOpenType; nBlackOpenType=blackOpenType;
		// RTValue must be rebuilt before the side scores, which sum it; the left-unit counts set
		// by recalcScore are then overwritten with 16 each.
		recalcRTValue();
		nBlackScore = recalcScore(false); nWhiteScore = recalcScore(true);
		for (int i = 0; i < 32; i++) nMoveCount[i] = 0;
		updateInfo();
		nBlackLeftUnit=16;nWhiteLeftUnit=16;
	}
	void resetInfo() {
		recalcRTValue();
		nBlackScore = recalcScore(false); nWhiteScore = recalcScore(true);
		for (int i = 0; i < 32; i++) nMoveCount[i] = 0;
		bBlackCastling=false; bWhiteCastling=false;
	}

	void recalcPositionValue(int index){}
	/**
	 * Indices below 16 belong to black and the rest to white. A death subtracts the unit's RTValue
	 * and one left unit, and a revival adds them back.
	 */
	int	updateScore(boolean isDeath, int index) {
		int addScore = RTValue[index];
		if(index < 16) {
			if(isDeath)	{nBlackScore -= addScore;	nBlackLeftUnit--; }
			else { nBlackScore += addScore; nBlackLeftUnit++; }
		} else {
			if(isDeath)	 { nWhiteScore -= addScore; nWhiteLeftUnit--; }
			else { nWhiteScore += addScore; nWhiteLeftUnit++; }
		}
		return addScore;
	}
	void revive(int index) {
		// Keeps position, type and the moved bit in the low 24 bits and replaces the flags with
		// UT_NORMAL.
		U[index] = (U[index] & 0x00FFffFF) | UT_NORMAL;
		updateScore(false, index);
	}

	int recalcScore(boolean turn) {
		int result, liveTotal, i, easy;
		result = 0; liveTotal = 0;
		easy = (turn ? 16 : 0);
		// Sets the side's left-unit count as a side effect of the sum.
		for (i = 0; i < 16; i++,easy++) {
			if (U[easy] < UT_DEAD) {
				result += RTValue[easy];
				liveTotal++;
			}
		}
		if(turn) 	 nWhiteLeftUnit = liveTotal;
		else		nBlackLeftUnit = liveTotal;
		return result;
		}

	void recalcScore() {
		recalcRTValue();
		nBlackScore = recalcScore(false); nWhiteScore = recalcScore(true);
	}

	/**
	 * Here the side is chosen by unit index; in the overload below it is chosen by a boolean,
	 * where true is white.
	 */
	void updateBonus(int index, int bonus)	{
		if (index < 16)	nBlackScore += bonus;
		else nWhiteScore += bonus;
	}

		void updateBonus(boolean bThinkingSide, int bonus)	{
		if (bThinkingSide)	nWhiteScore += bonus;
		else nBlackScore += bonus;
	}


	void updatePositionBonus(int idx,int from,int to){}

	void recalcScore(int iUnit, boolean bMove)	{}

	/**
	 * Clears temporary flags such as UT_SELECT and UT_STAKE on live units while their low 24 bits
	 * stay.
	 */
	void laydownAll()	{ for(int i=0;i<32;i++) if(U[i]<UT_DEAD) U[i]=(U[i]&0xffffff)|UT_NORMAL; }

}
