/*
 * Generates, makes, unmakes, orders and scores chess moves on an 8x8 board. A square is a byte
 * with the column in the high nibble and the row in the low nibble. board holds a key for each
 * square, with the unit index in the low byte, the type in 0x700 and the side in 0x800; st.U holds
 * each unit's square and state, with units 0–15 on one side and 16–31 on the other. findMoveList
 * fills tmpmove through shared source fields and marks the moveLine, groundZero and bitLockOn bit
 * sets, which isPinMove, heuristic, getMaxHit and the scoring helpers read later. pushMove and
 * popMove work as a pair: popMove undoes en passant, castling and promotion from the history entry
 * that pushMove records.
 */
package velnerel.game.wjc4e.Google;

import android.util.Log;

import java.util.Arrays;

public class Ai_c extends Ai {

	Ai_c() {
		MAX_ROW = 8;
		MAX_COL = 8;
	}
	/**
	 * Builds a fresh Ai_c and lets copyFrom carry the state over, so the copy keeps this class's
	 * rules.
	 */
	@Override
	Ai getCopy() {
		Ai d = new Ai_c();
		d.copyFrom(this);
		return d;
	}
	/**
	 * Scores the best capture threat for a side from the bitLockOn targets found during move
	 * generation. A new positive gain is added to the running best only when its bitMajor set, as
	 * isAttackProfitable leaves it, does not overlap the earlier sets; otherwise the larger gain
	 * wins. Outside opening mode, each pawn that canPromotePawn accepts adds 512 for its own side
	 * and subtracts 512 for the other.
	 */
	@Override
	int getMaxHit(boolean bSide) {
		int temp = 0;
		int MAX=0;
		int nIndex=(bSide?16:0);
		bitTotalMajor = 0;
		for(int i=0;i<=15;i++,nIndex++){
			// Dead units and units with no locked-on target are skipped; findMoveList resets and
			// rebuilds each unit's bitLockOn entry.
			if(st.U[nIndex]>=State.UT_DEAD || bitLockOn[nIndex]==0 ) continue;
			temp=isAttackProfitable(bSide,nIndex,st.U);

			if(temp>0 && MAX>0 && (bitMajor & bitTotalMajor)==0) MAX+=temp;
			if(temp>MAX) MAX=temp;
			bitTotalMajor |= bitMajor;
		}
		if(!bOpeningMode) {
			//win if reach the far end
			int nW=0,nB=0;
			// Only slots 0–7 and 16–23 are scanned; canPromotePawn itself rejects units that are
			// not pawns.
			for(int i=0,n=0;i<8;i++,n++) if(canPromotePawn(false,n)) nB+=512;
			for(int i=0,n=16;i<8;i++,n++) if(canPromotePawn(true,n)) nW+=512;
			return (bSide? MAX+nW-nB : MAX+nB-nW);
		}

		return MAX;
	}
	/**
	 * True for a living pawn one row short of its last row (row 0 for the true side, row 7 for the
	 * other) whose next square is empty and safe, or else backed up according to
	 * isBackupedPosition. Example: a true-side pawn on 0x31 has nTimeLeft 1 and steps to 0x30.
	 */
	boolean canPromotePawn(boolean bSide,int nIndex) {
		//pawn one step before the last line
		int pos = st.U[nIndex] & 0xff;
		if(st.U[nIndex] >= State.UT_DEAD) return false;
		if((st.U[nIndex] & 0x700)!=State_C.UT_PAWN) return false;
		
		int nEndLine = (bSide? 0 : 7 );
		int nTimeLeft= Math.abs((pos & 0xf) - nEndLine);
		if(nTimeLeft!=1) return false;
		
		pos = (bSide? --pos : ++pos);
		//next position empty and safe
		if(board[pos]==0 && isSafePosition(bSide, pos)) return true;
		
		//otherwise the next position must be backed up
		return isBackupedPosition(bSide, nIndex, pos);
		
	}
	
	/**
	 * Returns the smaller of |dx+dy| and |dx-dy|; for dx=3, dy=1 that is min(4, 2) = 2.
	 */
	int getDiagonalLength(int dx,int dy) {
		int gx=(dx + dy <0? -(dx+dy) : dx+dy), gy=dx - dy; 
		gy=(gy<0?-gy:gy);
		return (gx>gy?gy:gx);
		}
	@Override
	boolean isOpening() {
		return (countHeavyScore(true)>9 && countHeavyScore(false)>9);
		}
	@Override
	boolean isEndGame(boolean bSide) {
		return (countHeavyScore(bSide)<10);
		}
	/**
	 * groundZero has one bit for each unit index that reaches a square. The side's own half is
	 * kept first, then 0xff00ff leaves only bits 0–7 and 16–23, the slots findAdvancedPawn scans
	 * for pawns. The result says whether one of those own-side units reaches pos.
	 */
	boolean isPawnBackuped(boolean bSide,int pos) {
		int tmp = groundZero[pos];
		if(bSide) tmp = tmp & 0xffff0000;
		else tmp = tmp & 0xffff;
		return ((tmp & 0xff00ff )!=0) ;
	
		}
	/**
	 * Returns minus the given priority when enemy bits in groundZero reach the unit's square and
	 * no own-side bit does; it returns 0 otherwise, and also for a dead unit.
	 */
	int calcDF(boolean bSide,int nIndex,int priority) {
		if(st.U[nIndex]>=State.UT_DEAD) return 0;
		int pos = st.U[nIndex] & 0xff;
		int gz = groundZero[pos] ;
		int en = (bSide?gz & 0xffff :gz&0xffff0000) ;
		int bc = (bSide?gz & 0xffff0000 : gz & 0xffff);
		return (en==0 || bc!=0 ? 0: -priority);
		}
	/**
	 * Gives a positional score only in opening mode and 0 otherwise. The sum is built from the
	 * view of units 16–31 and is negated at the end for the other side.
	 */
	@Override
	int getMobileScore(boolean bSide) {
		int nSC=0;
		
		if(bOpeningMode) {
		int p ;
		//calculate the defenseless pieces...
		for(int i =0;i<15;i++) {
			p = st.getPriorityByIndex(i);
			
			if(bAISide) nSC -= calcDF(false,i,p);
			else nSC += calcDF(true,i+16,p); 
			}
		
		//units on the center squares
			for(int r=2;r<=5;r++) {
				// pos starts at column r, row 2, and walks rows 2–5 of that column, so the two
				// loops cover the 4x4 centre.
				for(int pos=(r<<4)+2,c=2;c<=5;c++,pos++) {
					int u = board[pos];
					if(u==0) continue;
					nSC+=((u&0xff)>=16 ? 1 : -1);
					}
				}
			
			//Castling Score
			if(!st.bWhiteCastling && (st.nMoveCount[31]>0 || (st.nMoveCount[28]>0 && st.nMoveCount[29]>0)))  nSC -= 80;
			if(!st.bBlackCastling && (st.nMoveCount[15]>0 || (st.nMoveCount[12]>0 && st.nMoveCount[13]>0)))  nSC += 80;
			nSC += (st.bWhiteCastling ? 80 : 0);
			if(st.bBlackCastling)  nSC -= 80;
	
				nSC += calcLinearPawn(true) - calcLinearPawn(false);
			
			return (bSide ? nSC : -nSC);
		}
		return nSC;
		}
	/**
	 * Holds scratch counts per column that calcLinearPawn clears on each call, so two calls must
	 * not overlap.
	 */
	int [] np = new int[8];
	/**
	 * Starts at 16 and subtracts 2 for each extra living unit in slots 0–7 that shares a column
	 * already used; three on one column give 16-2-2 = 12.
	 */
	int calcLinearPawn(boolean bSide) {
		int nSC=16;
		int n = (bSide?16:0);
		for(int i=0;i<8;i++) np[i]=0;
		for(int i=0;i<8;i++,n++) {
			if(st.U[n]>=State.UT_DEAD) continue;
			int xpos = (st.U[n] & 0xff)>>4;
			if(++np[xpos]>1) nSC-=2;
			}

		return nSC;
		}
	/**
	 * Expects dst in the same column as src and steps one row at a time toward it. It fails if any
	 * square after src, dst included, holds an enemy; equal squares give true.
	 */
	boolean isFreeLine(boolean bSide,int src,int dst) {
		int dy = (src<dst?1:-1);
		while(src!=dst) {
			src+=dy;
			if(isEnemy(bSide, src)) return false;
			}
		return true;
		}
	/**
	 * Ranks living pawns in the side's first eight slots by twice their row distance to the goal
	 * row, one less when the column ahead has no enemy, and returns the slot with the smallest
	 * value, or -1 if there is none. Example: a true-side pawn on row 2 scores 4, or 3 with a free
	 * line; a pawn 7 rows away scores 14 and is picked only with a free line, since a value must
	 * beat the starting 14.
	 */
	int findAdvancedPawn(boolean bSide) {
		int n = (bSide?16:0);
		int nNearest=14,iNearest=-1,y,gy=(bSide?0:7);
		for(int i=0;i<8;i++,n++) {
			if( st.U[n]>=State.UT_DEAD ) continue;
			if((st.U[n]& 0x700)!=State_C.UT_PAWN) continue;
			if(( y=(gy- (st.U[n] & 0xf)) *2 )<0 ) y=-y;
			//if there is no unit in between
			if(isFreeLine(bSide, st.U[n]&0xff, (st.U[n]&0xf0) + gy) ) y--;
			 if(y<nNearest) {nNearest=y;iNearest=n;}
			}
		return iNearest;
	}

	/**
	 * Adds the priorities of living units in slots 8–14 of the side; king slot 15 and slots 0–7
	 * are left out.
	 */
	int countHeavyScore(boolean bSide) {
		int nIndex = (bSide?16:0);
		int nScoreHeavy=0;
		for(int i=8;i<15;i++) {
			if(st.U[nIndex+i]<State.UT_DEAD) nScoreHeavy+=st.getPriorityByIndex(nIndex+i);
			}
		return nScoreHeavy;
		}
	@Override
	boolean canWin(boolean bSide) {
		int nAttacker = st.countAlive(bSide)-1;
		//a single bishop or knight, or two knights, cannot win
		return (nAttacker>2 ||
				(nAttacker==1 && (st.countType(bSide, 0x400)!=1 &&
								  st.countType(bSide, 0x500)!=1)) ||
				(nAttacker==2 && st.countType(bSide, 0x500)!=2));  
	}
	/**
	 * Orders the n moves in space for search. Each move's low 16 bits (source<<8 | destination)
	 * get a priority nP from bit 20 up and a 4-bit tie order in bits 16–19, then qksort sorts the
	 * array. The return value counts the entries whose priority beats nCutOff. Moves rejected as
	 * unsafe king moves or pins keep only their move bits, so their priority is 0 and they are not
	 * counted.
	 */
	@Override 
	int heuristic ( boolean bSide ,int [] space,int n,int nCutOff)
	{   
		int kingpos,bPush,bt,nTypeRaw,bOwnKing,kingdy,kingyst;
		int x,y,x1,y1,xdiff,vx,vy,nP,nOrder,nBonus,bSC,oneMove,dp,sp,dst,i;
		boolean bFirstmove,bInCenter;
		int nOver=0;
		
		// Holds the bits of units that reach the square of the last affected unit; each branch
		// below keeps only the opposing side's half.
		int mlPeril = (iLastMoveEffected>=0? moveLine[st.U[iLastMoveEffected]&0xff]:0);

		if(bSide) {
		bOwnKing = 16;
		kingdy=-1;
		kingyst = 0;
		bPush = st.nWhiteOpenType;
		mlPeril = mlPeril & 0xffff;
		kingpos = st.U[31]&0xff;
		dp = st.U[15]&0xff;
		}
	
		else {
			bOwnKing = 0;
			kingdy=1;
			kingyst = 7;
			bPush = st.nBlackOpenType;
			mlPeril = mlPeril & 0xffff0000;
			kingpos = st.U[15]&0xff;
			dp = st.U[31]&0xff;
			}
		
		// With exactly one history entry, iLastMoveEffected is set from the opening type. Any
		// history then sets bPush to -1, so the knight and pawn bonuses keyed on bPush apply only
		// while the history is empty.
		if(history.nSize==1)
			if(AI_PARAM_AT>AI_PARAM_DF) iLastMoveEffected = bPush%2+10;
			else iLastMoveEffected = bPush+2;
		if(history.nSize>0) bPush=-1;
		int KNIGHT_PR = 4; if(AI_PARAM_AT>AI_PARAM_DF)KNIGHT_PR=10;
		int lm = getLastMoveDst();
		int lmpsrc = (lm >>8)	&  0xff;
		
		// The target square defaults to the enemy king and, in the end game, becomes the most
		// advanced enemy pawn when there is one.
		int gxdp = (dp >>4) & 0xf;
		int gydp = dp & 0xf;
		
		//in the end game aim at the most advanced enemy pawn
		if(bEndGame) {
			int pawn = findAdvancedPawn(!bSide);
			if(pawn>=0) {
				gxdp = (st.U[pawn]>>4) & 0xf;
				gydp = st.U[pawn] & 0xf;
				}
			}
		for(i=0;i<n;i++){ 
			oneMove = space[i]&0xffff;
			// A zero entry is logged and left as it is, so it keeps its bits and is not counted.
			if(oneMove==0) {Log.d("WJC3","Invalid move... AI_c:" + i +":" + n + ":Depth=" + nDepth); continue;}
			nP=101;
			nOrder=0;
			nBonus=0;
			sp = oneMove>>8 ;
			dst = oneMove & 0xff;
			bt = board[sp] & 0xff;//selected units
			bSC = bt & 0xf;
			
			// At depth 0, a unit whose bit is clear in errorMask gets priority 0, and the two
			// killer moves get 301 without any of the checks below.
			if(this.nDepth == 0 && ((1<<bt) & errorMask)==0) nP=0;
			else if(this.nDepth==0 && (oneMove==_killermove[nDepth][0] || oneMove==_killermove[nDepth][1])) nP=301;
			else {
			// Unsafe king moves and, at depth 0 or 1, moves that would open a line to the own king
			// are stored with priority 0 and skipped.
			if(bSC==15 && !isSafeMove(bSide, sp, dst))  {space[i]=oneMove; continue;}			
			
			if(nDepth<=1 && bSC<15 && isPinMove(!bSide, bt, sp, dst, kingpos)) {space[i]=oneMove; continue;}
		//first move priority
			bFirstmove = (st.nMoveCount[bt]==0);

			nTypeRaw = this.board[sp]  & 0xf00;
			x = sp>>4;
			y = sp & 0xf;
			x1 = dst>>4;
			y1 = dst & 0xf;
			bInCenter = (x1>=2 && x1<=5 && y1>=2 && y1<=5);
			xdiff = x - x1;
			if(xdiff<0) xdiff=-xdiff;
			//distance to the target
			vx = x1 - gxdp;
			if(vx<0) vx=-vx;
			vy = y1 - gydp;
			if(vy<0) vy=-vy;
//-----------attack on the enemy king
			if((nDepth==0 && !bEndGame)  || nDepth>AVG_DEPTH  ) {
			if(isPinMove(bSide, bt, sp, dst, dp)) nBonus = 103;
			else if(bSC < 15 && verifyMove(nTypeRaw,dst, dp)) nBonus = 102;
			}
//------------- capture merit
			if(nBonus==0) {
				int k = board[dst];
				if((nTypeRaw & 0x700)==State_C.UT_PAWN) {
					//en passant: the captured pawn stands beside
					if(k==0 && xdiff!=0) k = board[x1<<4 | y];
					// Capturing on a pawn's first move costs 20. This can leave nBonus negative,
					// which forces nP to 0 further down.
					if(bFirstmove && k!=0) nBonus -= 20;
				}
				if(k!=0) {
					int v1 = st.getPriority((k>>8) & 7);
					int v2 = st.getPriority((nTypeRaw>>8) & 7);
					// When a unit other than the last affected one captures a unit worth no more
					// than itself onto an unsafe square, it scores max(-20, 2*v1-v2)+21; for v1=1,
					// v2=9 that is max(-20,-7)+21 = 14. Any other capture scores max(0, v1-v2)+60.
					if(bt!=iLastMoveEffected && v1<=v2 && !isSafePosition(bSide, dst)) nBonus += Math.max(-20, v1*2-v2)+21;
					else nBonus += Math.max(0, v1-v2)+60;
				}
				if(bEndGame && nBonus>0) nBonus += 50;
			}
			// vx+vy is at most 14, so nOrder stays within 1–15 and fits the 4 bits it is packed
			// into.
			nOrder = 15-(vx+vy);
			//units endangered by the last move
			if(nBonus==0 && iLastMoveEffected>=0) {
				// With no bonus, moving the last affected unit, or landing on a square that the
				// same opposing units reach, gets 250.
				if(bt==iLastMoveEffected) nP=250;
				else if((moveLine[dst] & mlPeril)!=0) nP=250;
			}
			nP+=10;
			if(nBonus==0 && nCurrentMove>20-AI_PARAM_MT && st.nMoveCount[bt]==0) nP+=AI_PARAM_MT;
			if(nBonus==0) {
				switch(nTypeRaw & 0x700) {
				case State_C.UT_KING: //king
					// A king step of two columns is castling: it gets 20 plus one point for each
					// living, unmoved unit among three own-side slots, which start at slot 5 or
					// slot 0 depending on the direction.
					if(xdiff==2) {
						//castling
						for(int p=(x1>x?5:0),j=0;j<3;j++,p++)
							if(st.U[bOwnKing+p]<State.UT_DEAD && st.nMoveCount[bOwnKing+p]==0) nP++;
						nP+=20;
					}
					if(st.nMoveCount[bt]==1 && x==1 && x1==2) nP+=2;
					if(bEndGame) nP+=4;
					break;
				case State_C.UT_QUEEN: //queen
					if(!isSafePosition(bSide, sp)) {
						nP+=50;
						if(isSafePosition(bSide, dst)) nP++;
					}
					// Taking the minimum of the column, row and diagonal distances gives 15
					// whenever the queen lands on any line through the target.
					nOrder = 15-Math.min(Math.min(vx, vy), getDiagonalLength(vx, vy));
					break;
				case State_C.UT_ROOK: //rook
					// Rook moves lose 10 while the side's king slot has not moved.
					if(st.nMoveCount[bOwnKing+15]==0) nP-=10;
					if(bEndGame) nP+=4;
					nOrder = 15-Math.min(vx, vy);
					break;
				case State_C.UT_BISHOP: //bishop
					if(bFirstmove) nP+=4;
					nP+=3;
					break;
				case State_C.UT_KNIGHT: //knight
					if(bFirstmove) {
						nP+=KNIGHT_PR;
						if(bPush==0 && bSC==10) nP+=15;
						if(bPush==1 && bSC==11) nP+=15;
					}
					nP += (bInCenter?3:1);
					// A knight that lands a knight's jump from the enemy king gets 251 regardless
					// of the points above.
					if(isKingPinPosition(nTypeRaw, dst, dp)) nP=251;
					break;
				case State_C.UT_PAWN: //pawn
					if(bFirstmove && (x==3 || x==4)) {
						nP+=7;
						if(bSC==3 && bPush==3) nP+=5;
						if(bPush==2 && bSC==4) nP+=5;
						if(board[dst+kingdy]!=0) nP+=2;
					}
					nP += (x!=3 && x!=4 ? 2 : 5);
					// Outside the end game, once the own king has moved, pawn moves within two
					// columns of it are reset to 101.
					if(!bEndGame && st.nMoveCount[bOwnKing+15]>0 && Math.abs(x-(kingpos>>4))<=2) nP=101;
					if(!isSafePosition(bSide, dst) && isPawnBackuped(bSide, dst)) nP++;
					// kingyst is the row this side's pawns head for. In the end game a pawn move
					// that reaches it scores 400, and any other pawn move adds 100 minus its
					// remaining distance.
					if(bEndGame && y!=y1) {
						if(y1==kingyst) nP=400;
						else nP = nP+100-Math.abs(y1-kingyst);
					}
					nOrder = 10-Math.abs(y1-kingyst);
					break;
				default:
					break;
				}
			}
			// nP is at least 111 here, so any positive bonus lifts the move above 211.
			if(nBonus >0) nP+= nBonus+100;
			if(nP <0 || nBonus<0){  nP = 0;  }
			
			//do not repeat the last move
			if(nBonus==0 && bt!= iLastMoveEffected && (oneMove == lm || sp == lmpsrc))
				nP = Math.min(nCutOff+1,nP);
			if(nP>nCutOff && (oneMove==_killermove[nDepth][0] || oneMove==_killermove[nDepth][1])) nP+=50;
		}
		if(nP>nCutOff) nOver++;
		// Example: nP=111, nOrder=12 and move 0x1424 pack to (111<<20)|(12<<16)|0x1424.
		space[i] = (nP<<20)  | (nOrder<<16)  |  oneMove ;
		}
		qksort(space,0,n-1);

		return nOver;
	}
	
	/**
	 * Sets the type bits of the unit on the last move's square to entry nLevelkey of the list and
	 * rewrites its board key. Valid values are 0–4; any other value throws
	 * ArrayIndexOutOfBoundsException. Returns the type applied.
	 */
	int upgradeLastPawn (int nLevelkey) {
	//	Queen Rook Bishop Knight Pawn
	int newType [] = {0x200,0x300,0x400,0x500,0x600};
	int pos = getLastMove();
	int i = (board[pos]) & 0xff;
	st.U[i] = (st.U[i]&0xfffff8ff)|newType[nLevelkey] ;
	board[pos] = (st.U[i]&0xff00)|i;
	return newType[nLevelkey];
	}
	/**
	 * Makes the move sp→dp. It returns what st._getUnit gives for an ordinary capture and 0
	 * otherwise. En passant and castling change extra squares and report them through
	 * _AdditionalBitKey and _AdditionalRemovePosition.
	 */
	@Override
	 int pushMove ( int sp, int dp )
		{
			int nFV=0;
			int bt=board[sp];
			int bdKey = board[dp];
			
				board[sp]=0;

				board[dp]=bt;
				int nType = bt & 0x700;
				
				int i = bt & 0xff;
				if(bdKey>0) nFV = st._getUnit(bdKey&0xff);
				else if(sp!=dp) {
					//en passant
					if( nType == State_C.UT_PAWN  && ((sp&0xf0)!=(dp&0xf0))) {
						// The pawn taken en passant stands in the destination column on the source
						// row. Its key is stored negated so popMove knows to put it back beside
						// dp.
						int vexpos = ((sp&0xf) | (dp&0xf0));
						bdKey=board[vexpos];
						board[vexpos]=0;
						st._getUnit(bdKey&0xff);
						bdKey=-bdKey;
						_AdditionalBitKey= moveLine[vexpos];
					}
					//castling
				if(nType==State_C.UT_KING) {
					int x = (sp>>4) & 0xff, xdst= dp>>4& 0xff;
					if(xdst - x ==2 || x-xdst==2) {
						if((bt & 0xff)>=0x10) st.bWhiteCastling = true;
						else st.bBlackCastling = true;
						int y = dp & 0xf;
						// If the king lands beyond column 5, the rook moves from column 7 to
						// column 5; otherwise it moves from column 0 to column 3, on the king's
						// row.
						int rooksrc= (xdst>5? y | 0x70 : y);
						int rookdst= (xdst>5? y | 0x50 : y | 0x30);
						int iRook = board[rooksrc] & 0xff;
						
						board[rookdst] = board[rooksrc];
						board[rooksrc]=0;
						st.U[iRook] = (st.U[iRook] &0xffffff00 )| rookdst;
						_AdditionalBitKey = moveLine[rookdst];
						_AdditionalRemovePosition=rooksrc;
						}
					}
		}
		
		if(sp!=dp) st.updatePositionBonus(i,sp,dp);
		
		// A pawn reaching row 0 or 7 is promoted at once when typePromote is set; otherwise
		// bLastMovedPawnUpgrade asks for a later upgradeLastPawn call.
		if((nType==State_C.UT_PAWN) && ((dp&0xf)==0 || (dp&0xf)==7 )) {
			if(typePromote!=0) {
				st.U[i] = (st.U[i] &0xfffff8ff )| typePromote ;
				board[dp] = (st.U[i]&0xff00)|i;
				}
			else bLastMovedPawnUpgrade = true;
		
		}
							
				// UT_MOVED marks that the unit has moved; popMove clears it once the move count
				// drops back to 0.
				st.U[i] = (st.U[i]&0xffffff00) | dp | State.UT_MOVED;
				st.nMoveCount[i]++;	
				// bt is the key from before any promotion, which lets popMove restore the old
				// type; the hash of every unit word after the move is stored with the entry.
				history.push(sp,bt,dp,bdKey, Arrays.hashCode(st.U));
				if(nType==State_C.UT_PAWN) history.setMarked();
				return nFV;
		}
	 /**
	  * Undoes the newest history entry and returns false only when the history is empty. An entry
	  * with equal source and destination is popped without touching the board.
	  */
	 @Override
	 boolean popMove () {
			if(history.isEmpty()) return false;
			int i ;
			_action ac = history.pop();
			if(ac.sp!=ac.dp) {
			board[ac.sp]=ac.sv;
			if(ac.dv<0) {
				ac.dv =-ac.dv;
				//en passant: restore the captured pawn beside
				board[(ac.dp & 0xf0) | (ac.sp & 0xf)] = ac.dv;
				board[ac.dp]=0;
				}
			else  board[ac.dp]=ac.dv;
			// dv was made positive above, so a pawn taken en passant is revived as well.
			if(ac.dv>0) st.revive( ac.dv&0xff);
			i = ac.sv & 0xff;
			// Restores type and position from the saved key and keeps the state bits.
			st.U[i] = (st.U[i] & 0xffff0000) | (ac.sv & 0xff00)| ac.sp;
			st.updatePositionBonus(i,ac.dp,ac.sp);
			if(--st.nMoveCount[i]==0) st.U[i] = st.U[i] & 0xff00ffff;
			//undo castling...
			if((ac.sv & 0x700)==State_C.UT_KING) {
				int x = (ac.sp>>4) & 0xff, xdst= (ac.dp>>4)& 0xff;
				if(xdst - x ==2 || x-xdst==2) {
					// Index 0x10 and above uses bWhiteCastling, the same split pushMove uses.
					if(i >=0x10) st.bWhiteCastling = false;
					else st.bBlackCastling = false;
					int y = ac.dp & 0xf;
					int rooksrc=(xdst>5? y | 0x70 : y);
					int rookdst=(xdst>5? y | 0x50 : y | 0x30);
					int iRook = board[rookdst] & 0xff;
					
					board[rooksrc] = board[rookdst];
					board[rookdst]=0;
					st.U[iRook] = (st.U[iRook] &0xffffff00 )| rooksrc;
					}
				}
			}
			return true;
	 }

	 /** adds the moves of one unit, returns how many were added */
	@Override
	   int  findMoveList (int k,boolean bRecalc)
	   {
		   int kxpos,kypos,bt,b;
		  
		   
		   // Dead units add nothing. The source fields set below are read by addmove, addmoveonly
		   // and the enemy checks, so they must be set before the generator for the unit's type
		   // runs.
		   bt = st.U[k];
		  if(bt>=State.UT_DEAD) return 0;
		   
		  // getState runs and the count restarts only when bRecalc is set; otherwise moves are
		  // appended after those of earlier units.
		  if(bRecalc) {getState();nCount=0; tmpmove =move;}// when switch turns...
		   
			boolean bSide = (k>=16) ;
		    _iSrc=k; 
		    _bitSrc = (1<<k);
			bitLockOn[k] = 0;//reset bit KEY
		   
		   kxpos = (bt&0xf0) >> 4 ;
		   kypos = (bt&0xf);
		   
		   _SideKey = bt & 0x800;
		   _SrcLoc = (bt&0xff)<<8;
			b = nCount;
			
			boolean bFirstMove = (st.nMoveCount[k]==0);
		    // The unit's own square also gets its bit in moveLine, along with the squares it
		    // reaches.
		    moveLine[bt&0xff] |= _bitSrc;

		   
		  switch (bt & 0x700){
		  case State_C.UT_QUEEN:
			  get_queen_move(kxpos,kypos,bt&0xff); 
			  break;
		  case State_C.UT_ROOK:
			  get_rook_move(kxpos,kypos,bt&0xff);
			  break;
		  case State_C.UT_BISHOP:
			  get_bishop_move(kxpos,kypos,bt&0xff); 
			  break;
		  case State_C.UT_KNIGHT:
			  get_knight_move(kxpos,kypos);
			 break;
		  case State_C.UT_PAWN: 
			  get_pawn_move(bSide,kxpos,kypos,bFirstMove);
			  break;
		  case State_C.UT_KING:
			  get_king_move(bSide,kxpos,kypos ,bFirstMove);
			  break;
		  default : 
			  break;
		  }
		
		  return nCount - b;
	   }
	void get_king_move(boolean bSide,int kxpos,int kypos, boolean bFirstMove) {
	int a;
	if (kypos>0) { addmove(kxpos,kypos-1) ;}
	if (kypos>0 && kxpos<7){ addmove(kxpos+1,kypos-1);  }
		if(kxpos>0 && kypos > 0){ addmove(kxpos-1,kypos-1)  ; }
		if(kxpos<7){ addmove(kxpos+1,kypos); }
		if(kxpos<7 && kypos<7){ addmove(kxpos+1,kypos+1) ; }
		if(kypos<7){ addmove(kxpos,kypos+1); }
	if(kxpos>0  && kypos<7) {addmove(kxpos-1,kypos+1); }
		if(kxpos>0){ addmove(kxpos-1,kypos);  }
	
	// Castling is offered only for an unmoved king on a safe square. The slot 13 rook lies toward
	// higher columns and the slot 12 rook toward lower ones, and the lower side also needs the
	// third square empty.
	if(bFirstMove && isSafePosition(bSide, kxpos<<4 | kypos)) {
			a = (bSide?0x10:0);
			//castling
			if(st.nMoveCount[a+13]==0 && st.U[a+13]<State.UT_DEAD) 
				if(isEmptyAndSafe(bSide,kxpos+1,kypos)) 
					if(isEmptyAndSafe(bSide,kxpos+2,kypos)) {
							addmove(kxpos+2,kypos); isEmpty(kxpos+3,kypos);
						}
			if(st.nMoveCount[a+12]==0 && st.U[a+12]<State.UT_DEAD) 
				if(isEmptyAndSafe(bSide,kxpos-1,kypos)) 
					if(isEmptyAndSafe(bSide,kxpos-2,kypos)) 
						if(isEmpty(kxpos-3,kypos)){
									addmove(kxpos-2,kypos); isEmpty(kxpos-4,kypos);
								}
	}
	}
	/**
	 * Both checks always run, because & does not short-circuit.
	 */
	boolean isEmptyAndSafe(boolean bSide,int x,int y) { return (isEmpty(x,y) & isSafePosition(bSide, x<<4|y)); }
	
	/**
	 * Each of the eight jumps has its own bounds check for the 0–7 board.
	 */
	void get_knight_move (int kxpos,int kypos) {	
	if(kypos>1){ 
		if(kxpos>0)addmove(kxpos-1,kypos-2); if(kxpos<7)addmove(kxpos+1,kypos-2);
		}
	if(kypos<6){ 
		if(kxpos>0) addmove(kxpos-1,kypos+2); if(kxpos<7)addmove(kxpos+1,kypos+2);
		}
	if(kxpos <6){
		if(kypos>0) addmove(kxpos+2,kypos-1); if(kypos<7)addmove(kxpos+2,kypos+1);
		}
	if(kxpos>1) {
		if(kypos>0)addmove(kxpos-2,kypos-1); if(kypos<7)addmove(kxpos-2,kypos+1);

		}
	}

		 /**
		  * Marks the adjacent square in moveLine, then accepts only a pawn that has moved exactly
		  * once and whose square is the last move's destination.
		  */
		 boolean isThereEnpassant(int kxpos,int kypos) {		
		int c=kxpos<<4 | kypos;
		moveLine[c] |= _bitSrc ;//target unit
		int bKey = board[c];
			if(bKey!=0 && (bKey & 0x700)==State_C.UT_PAWN && st.nMoveCount[bKey&0xff]==1)
				return (c == getLastMove());
			else return false;		
		}

		/**
		 * Marks the square in moveLine and groundZero for the current source unit. On an opposing
		 * unit it also records that unit's index in the source's bitLockOn entry, which getMaxHit
		 * reads.
		 */
		boolean isThereEnemy(boolean bSide,int kxpos,int kypos) {
		int c=kxpos<<4 | kypos;
		moveLine[c] |= _bitSrc ;//target unit
		groundZero[c] |= _bitSrc ;
		int bKey = board[c];
			if(bKey==0 || (bKey & 0x800)==_SideKey) return false;//not enemy
			bitLockOn[_iSrc] |=  ( 1<< (bKey&0xff) );

			return true;
	}
	/**
	 * Returns the priority of the unit's type when the square holds a unit of the other side, and
	 * 0 otherwise; indexes 16 and up belong to the true side.
	 */
	int checkEnemy(boolean bSide,int kxkypos) {
		int temp= board[kxkypos];
		return (temp==0 || bSide==((temp&0xff)>=16) ?0 : st.getPriority((temp &0x700)>>8));
		}
		/**
		 * Adds a move to an empty or opposing square without the groundZero and bitLockOn
		 * bookkeeping of isThereEnemy, and returns whether the square was empty.
		 */
		boolean addmoveonly(int kxpos,int kypos) {
	
		int c=kxpos<<4 | kypos;
		
		int bKey = board[c];
		boolean bEmpty = (bKey==0);
		moveLine[c] |= _bitSrc ;//target unit

		if(!bEmpty && (bKey & 0x800)==_SideKey) return bEmpty;
		tmpmove[nCount++]= _SrcLoc  | c ;
			
		return bEmpty;
	}
	/**
	 * Checks only that dst lies on a line or a knight's jump from src, with no test for blocking
	 * units; pawn and king types give false.
	 */
	boolean isKingPinPosition(int nType, int src,int dst) {
		if(src==dst) return false;
		int gxpos = (src >> 4), gypos = src &0xf;
		int a = (dst>>4), b = dst &0xf;
		int dx = a-gxpos,dy=b-gypos ;
		if(dx<0) dx=-dx;
		if(dy<0) dy= -dy;
		boolean result = false;
		switch (nType & 0x700) {
		case State_C.UT_QUEEN:
			result = (dx==dy || dx==0 ||( dy==0)) ;
			break;
		case State_C.UT_ROOK: 
			result = (dx==0 || (dy==0));
			break;
		case State_C.UT_BISHOP: 
			result = (dx==dy ) ;
			break;
		case State_C.UT_KNIGHT:  
			result = (dx+dy==3 && ((Math.abs(dx-dy)==1)) ); 
		break;
		}
		return result;
		}
	/**
	 * Tests whether a unit of type nType on src could reach dst. Sliding units also need a clear
	 * path through verifyLineMove, a pawn counts only its diagonal capture steps, and an unknown
	 * type gives true.
	 */
	@Override
	boolean verifyMove(int nType, int src,int dst) {
		if(src==dst) return false;
		int gxpos = (src >> 4), gypos = src &0xf;  
		int a = (dst>>4), b = dst &0xf;
		int dx = a-gxpos,dy=b-gypos ;
		if(dx<0) dx=-dx;
		if(dy<0) dy= -dy;
		boolean result = false;
		
		switch (nType & 0x700) {
		case State_C.UT_QUEEN:
			if(dx==dy || dx==0 ||( dy==0)) 
				result = verifyLineMove(src, dst);
			break;
		case State_C.UT_ROOK: 
			if(dx==0 || (dy==0) )
				result = verifyLineMove(src, dst);
			break;
		case State_C.UT_BISHOP: 
			if(dx==dy )
				result = verifyLineMove(src, dst);
			break;
		case State_C.UT_KNIGHT:  
			if(dx+dy==3 && ((Math.abs(dx-dy)==1))) result= true;
			break;
		case State_C.UT_PAWN: 
			if(dx== 1 && dy==1) {
				// Without the 0x800 side bit the pawn moves toward higher rows, and with it toward
				// lower rows, matching get_pawn_move.
				if(nType<0x800) result = (b >= gypos);
				else result = (b<=gypos);
				}
			break;
		case State_C.UT_KING: 
			if(dx<=1 && dy<=1 ) result= true;
			break;
		default : return true;
		}
		return result;
		}
	 /**
	  * Steps from src toward dst by a combined row (±1) and column (±0x10) offset and fails on any
	  * occupied square before dst; dst itself may be occupied. Example: 0x00 to 0x33 steps by 0x11
	  * through 0x11 and 0x22.
	  */
	 boolean verifyLineMove (int src, int dst) 
		 {
		 int dpos =0;
		 boolean result = true;
		 
		 if((src & 0xf ) < (dst & 0xf)) dpos = 1;
			if( (src & 0xf ) >(dst & 0xf)) dpos = -1;
		if( (src & 0xf0) < (dst & 0xf0)) dpos += 0x10;
		if( (src & 0xf0)> (dst & 0xf0)) dpos -= 0x10;
		
		 while(src!=dst) {
			 src+=dpos;
			 if(board[src]!=0) {
				 if(src!=dst) result =false;
				 break;
			 }
		 }
		 return result;
		 }
	/**
	 * The true side moves toward row 0 and the other side toward row 7. En passant is tried only
	 * from row 3 or row 4 respectively.
	 */
	void get_pawn_move(boolean bSide,int kxpos,int kypos, boolean bFirstMove) {	
	 if(bSide){
		//moving forwardly
	     if(kypos>0) {
	    	 
	    	 if(isEmpty(kxpos,kypos-1))addmoveonly(kxpos,kypos-1);
	    	 
	    	
	    	 //capturing
				if(kxpos>0) if( isThereEnemy( bSide,kxpos-1,kypos-1)) addmove(kxpos-1,kypos-1);
					if(kxpos<7) if(  isThereEnemy( bSide,kxpos+1,kypos-1))addmove(kxpos+1,kypos-1);
	     	}
	     //opening pawn
		 if(bFirstMove && isEmpty(kxpos,kypos-1) && isEmpty(kxpos,kypos-2) )  addmoveonly(kxpos,kypos-2);
        
	     //capturing en-passant
		 if(kypos ==3) {
			if(kxpos>0 && isThereEnpassant(kxpos-1,kypos))				addmove(kxpos-1,kypos-1) ;
			if(kxpos<7 && isThereEnpassant(kxpos+1,kypos))					addmove(kxpos+1,kypos-1) ;
		 	}
	 }
	  else {
			    //moving forwardly
	  		if(kypos<7) {
	  			if(isEmpty(kxpos,kypos+1)) addmoveonly(kxpos,kypos+1);
	  			
		    	    //capturing
		    	if(kxpos>0 ) if(isThereEnemy( bSide,kxpos-1,kypos+1) ) addmove(kxpos-1,kypos+1);
			    if(kxpos<7 )  if (isThereEnemy( bSide,kxpos+1,kypos+1) )	addmove(kxpos+1,kypos+1 )   ;
			   } 
	  		
	  	      //opening pawn 
			if( bFirstMove && isEmpty(kxpos,kypos+1) && isEmpty(kxpos,kypos+2) ) addmoveonly(kxpos,kypos+2);
			
			//capturing en-passant
			if(kypos ==4) {
				if(kxpos>0 && isThereEnpassant(kxpos-1,kypos))		addmove(kxpos-1,kypos+1) ;
				if(kxpos<7 && isThereEnpassant(kxpos+1,kypos))			addmove(kxpos+1,kypos+1) ;
			   }	
		   }
	
	}
	/**
	 * Slides in the four straight directions, by ±1 for rows and ±16 for columns, with the counter
	 * stopping at the board edge; addmove's result decides whether the slide continues.
	 */
	void get_rook_move( int kxpos,int kypos , int src){
		int temp = src;
			int temp1 = kypos;
				while ( temp1>0 && addmove(temp - 1) )
					{ --temp1; --temp;}
				temp =src;temp1 =kypos;
				while ( temp1<7 &&  addmove ( temp + 1) )
					{ ++temp1;++temp;}	
				temp =src;temp1 =kxpos;
				while ( temp1 <7 && addmove(temp +16 )){
					 ++temp1; temp +=16 ;   
						}
				temp =src;temp1 =kxpos;
				while ( temp1 >0 && addmove(temp -16 ) )
					{ --temp1; temp -=16;}
	}
	/**
	 * Offsets ±17 move column and row in the same direction and ±15 in opposite directions. Each
	 * count is the distance to the nearer edge in that direction, so from 0x25 the -17 slide takes
	 * at most min(2,5) = 2 steps.
	 */
	void get_bishop_move(int kxpos,int kypos,int src){
	int temp = src;
	int temp1=Math.min(kxpos,kypos) ;
	if(kxpos>0) {
		while ( temp1>0 && addmove(temp -17 ) ){
			 --temp1; temp -=17 ; 
				}
		temp1=Math.min(kxpos,7-kypos);
		temp =src;
		while ( temp1>0 && addmove(temp -15) )
			{  --temp1; temp -=15;};
		}
		if(kxpos<7){
			temp1 = Math.min(7-kxpos,kypos);
			temp =src;
			while ( temp1>0 && addmove(temp +15) )
			{  --temp1; temp +=15;};
			temp1 = Math.min(7-kxpos,7-kypos);
			temp =src;
			while ( temp1>0 && addmove(temp +17) )
				{ --temp1;temp +=17; };
			}
	
	}

	void get_queen_move( int kxpos,int kypos,int src ){
	 get_rook_move(kxpos,kypos ,src );
	 get_bishop_move(kxpos,kypos,src );
	 
	}
	void _linemove( int kxpos,int kypos,int dx,int dy)
	{
		_linemove(kxpos, kypos, dx, dy, true);
	}
	/**
	 * Steps by (dx,dy) while the next square stays within 0–7. It stops when addmove returns
	 * false, or after one step when bUnlimited is false.
	 */
	void _linemove( int kxpos,int kypos,int dx,int dy,boolean bUnlimited )
		{
		while (kxpos>=-dx && kxpos<=7-dx && kypos>=-dy && kypos<=7-dy ) {
					kxpos+=dx;
					kypos+=dy;
					if(!(addmove(kxpos,kypos) && bUnlimited)) break;
						}
			}

	/**
	 * True when a line-moving unit of bSide that reaches src, other than iUnit and not standing on
	 * dst, would see posEnemyKing once src is vacated and dst is filled. The 0x73ff73ff mask keeps
	 * slots 0–9 and 12–14 of each side. heuristic uses this to reject moves that expose the own
	 * king and to reward discovered attacks.
	 */
	@Override
	boolean isPinMove(boolean bSide, int iUnit, int src,int dst,int posEnemyKing) {
		 // clear the moving unit and keep the line-moving units only
		int ml = (moveLine[src] & (~(1<<iUnit)) & 0x73ff73ff );
	
		
		int nIndex=0;
		if(bSide) {
			ml = ml & 0xffff0000;
			nIndex=16;
			}
		 else ml = ml & 0xffff;
		
		if(ml>0) {
				for(int n=0;n<16;n++,nIndex++) {
					if(((1<<nIndex) & ml)==0) continue;
					else if((st.U[nIndex] & 0xff)==dst) continue;
					else if( (verifyMovePath(st.U[nIndex]&0x700,st.U[nIndex]&0xff,posEnemyKing , src, dst))) {
										return true;
					}
			}
		}
		return false;
	}
	/**
	 * Works like verifyMove but only for sliding types; any other type gives false.
	 */
	@Override
	boolean verifyMovePath (int nType, int src,int dst,int outpos, int inpos) {
		int gxpos = (src >> 4), gypos = src &0xf;  
		int a = (dst>>4), b = dst &0xf;
		int dx = a-gxpos,dy=b-gypos ;
		if(dx<0) dx=-dx;
		if(dy<0) dy= -dy;
		boolean result = false;
		switch (nType & 0x700) {
		case State_C.UT_QUEEN:
			if(dx==dy || dx==0 ||( dy==0)) 
				result = verifyLineMovePath(src, dst,outpos, inpos);
			break;
		case State_C.UT_ROOK: 
			if(dx==0 || (dy==0) ) 
				result = verifyLineMovePath(src, dst,outpos, inpos);
			break;
		case State_C.UT_BISHOP: 
			if(dx==dy )
			result = verifyLineMovePath(src, dst, outpos, inpos);
			break;
		}
		return result;
	}
		 /**
		  * Returns true only when the walk from src reaches dst after passing outpos and meeting
		  * no other occupied square on the way; inpos counts as occupied. Example: rook 0x00, king
		  * 0x05, outpos 0x02, with 0x01, 0x03 and 0x04 empty: 0x02 sets the result to true and the
		  * walk ends at 0x05 with true.
		  */
		 boolean verifyLineMovePath (int src, int dst,int outpos,int inpos) 
		 {
		 int dpos =0;
		 boolean result = false;
		 
		 if((src & 0xf ) < (dst & 0xf)) dpos = 1;
			if( (src & 0xf ) >(dst & 0xf)) dpos = -1;
		if( (src & 0xf0) < (dst & 0xf0)) dpos += 0x10;
		if( (src & 0xf0)> (dst & 0xf0)) dpos -= 0x10;
		
		 // the line is open only through outpos, inpos blocks it
		 while(src!=dst) {
			 src+=dpos;
			 if(board[src]==0 && src!=inpos) continue;
			 if(src==outpos) {
				 result = true;
				 continue;
			 }
			 if(src!=dst) result =false;
			 break;
		 }
		 return result;
		 }

	/**
	 * Adds notation flags after the base class has run: castling for a two-column king step, en
	 * passant and promotion for pawns, and, for other units, file or rank ambiguity when another
	 * living unit with the same type and side byte could also reach dst.
	 */
	@Override
	int attachInfo(int oneMove) {
		oneMove =  super.attachInfo(oneMove);
		
		int src = (oneMove>>8) & 0xff;
		int dst = oneMove & 0xff;
		int t = board[src] & 0xff00;
		int dy = (dst & 0xf);
		int nType = board[src] & 0x700;
		int i;
		switch(nType) {
		case State_C.UT_KING: 
			// castling: 0x30xxxx one way, 0x40xxxx the other
			int d = (dst & 0xf0)-(src&0xf0);
			// A difference of 32 in the square value is two columns, and a positive difference
			// marks kingside.
			if(Math.abs(d)==32) 
				if(d>0) oneMove |= State.MV_KINGCASTLE;
				else oneMove |= State.MV_QUEENCASTLE;
			break;
		case State_C.UT_PAWN:
			//oneMove |= 0x200000: en passant capture
			
			if(( (src&0xf0) != (dst & 0xf0)) ) {
				if( board[dst]==0 ) oneMove |= State.MV_ENPASSANT;
			}
			
			//0x800000: promotion
			if(dy==0 || dy==7 ) {
				oneMove |= State.MV_PROMOTE;
				if(typePromote!=0)
					oneMove = (oneMove & 0xfff8ffff)|0x20000;
				}
			// Pawns return here, so the ambiguity scan below applies only to other types.
			return oneMove;
		}

		
		 // dx and dy now hold the source column and row for the comparisons below.
		 int	 dx = (src>>4) & 0xf;
		 dy = src & 0xf;
		  
		  //mark other units of the same type that reach the same destination
		  for(i=0;i<32;i++) {
			  if(st.U[i]>=State.UT_DEAD) continue;
			  // t includes the side bit, so only same-type units of the same side are compared,
			  // and verifyMove also checks their paths.
			  if((st.U[i]&0xff00) == t)
			  {
				int srcf = st.U[i]&0xff;
				if(srcf==src) continue;
				if(verifyMove(t, srcf, dst))
				 { int sx = (srcf >>4) & 0xf,sy = srcf & 0xf; 
				if(sx!=dx) oneMove |= State.MV_AMBIGUOUS_FILE; //another unit on a different column
				if(sx==dx && sy!=dy) oneMove |= State.MV_AMBIGUOUS_RANK; //another unit on the same column
				}
			  }}

		return oneMove;
		}
}
