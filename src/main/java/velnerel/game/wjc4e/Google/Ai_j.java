/*
 * Scores, generates and checks moves for a board game on a 9-by-10 grid whose squares are packed
 * as file<<4 | rank, with units 0x00–0x0f of one side and 0x10–0x1f of the other in st.U.
 * findMoveList dispatches on a unit's type bits to the get_*_move generators, which append
 * src<<8|dst moves to tmpmove through addmove and the cannon helpers, which also set per-square
 * bitmasks: moveLine for squares a unit's lines cross and groundZero for squares it attacks, bit n
 * standing for unit n, so the 0x00 side fills the low 16 bits. heuristic, getMobileScore, calcDF
 * and the safety checks read those masks, so they depend on them being filled for the current
 * position. verifyMove and the *Path methods recheck single moves against board, the Path variants
 * as if a unit had left outpos and one stood on inpos.
 */
package velnerel.game.wjc4e.Google;

public class Ai_j extends Ai
{
	/**
	 * Weight per unit index for calcDF in getMobileScore; the loop there reads entries 0 to 14.
	 */
	static final int nCoefficient2[] = {2,2,2,2,2,3,3,3,3,5,5,7,7,13,13,500};
	
	/////////////////////////////////////////////////////////////////////////////////////
	// Initialize Ai_j
	/////////////////////////////////////////////////////////////////////////////////////
	Ai_j()
	{
		// Nine files (x 0..8) by ten ranks (y 0..9), matching the x<<4|y square packing used
		// throughout.
		MAX_COL = 9;
		MAX_ROW = 10;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	// Make a copy		
	/////////////////////////////////////////////////////////////////////////////////////
	Ai getCopy()
	{
		// The copy is created as Ai_j so it keeps these move rules, then copyFrom loads this
		// instance's state into it.
		Ai_j copy = new Ai_j();
		copy.copyFrom(this);
		return copy;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	boolean isOpening()
	{
		// Opening while the history holds six entries or fewer.
		return history.nSize <=6;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	boolean isEndGame(boolean bSide)
	{
		// Counts only units 7 to 14 of bSide; e.g. three such units alive gives true.
		return countHeavyUnit(bSide) < 4;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	int calcDF(boolean bSide, int nIndex,int p)
	{
		// Returns -p when living unit nIndex stands on a square attacked by the other side's half
		// of groundZero and covered by none of its own side, else 0. bSide true reads attackers
		// from the low half because that side owns units 0x10–0x1f.
		int r=0;
		if(st.U[nIndex] < State.UT_DEAD)
		{
			// The low byte of a unit's state is its square; a state at or above UT_DEAD means it
			// is off the board.
			int pos = st.U[nIndex]&0xff;
			int gz = groundZero[pos];
			int y,n;
			if(bSide)
			{
				y = gz&0xffff;
				n = gz & 0xffff0000;
			}
			else
			{
				y = gz&0xffff0000;
				n = gz & 0xffff;
			}
			
			// For units 11 and 12 of either side (27 and 28 above), bits 11 and 12 of each half are
			// masked out. Those units then ignore attacks that come from units of the same kind.
			if((nIndex&15)==11 || (nIndex&15)==12)
			{
				y &= 0xe7ffe7ff;
			}
			
			// Attacked and not protected
			if(y != 0 && n == 0)
				r = -p;
		}
		return r;
	}	
	/////////////////////////////////////////////////////////////////////////////////////
	int getMobileScore(boolean bSide)
	{
		// Disadvantages / advantages:
		int result = 0;
		// nWM is built from the view of the side owning units 0x10–0x1f and negated at the end for
		// the other side.
		int nWM =0;
		
		// Opening mode adds nothing, so the score is 0.
		if(bOpeningMode)
			return result;
		
		if(nCurrentMove < 14)
		{
			// Square 71 is x=4, y=7 and 66 is x=4, y=2. Each compare matches type and side bits
			// together, so the first needs a cannon flagged UT_CHO and the second one without that
			// flag. Before move 14 each weighs 0x240 = 576, later only 16.
			if ((board[71] & 0xff00) == (State_J.UT_CHO | State_J.UT_CANNON))
				nWM += 0x240;
			if ((board[66] & 0xff00) == State_J.UT_CANNON)
				nWM -= 0x240;
		}
		else
		{
			if ((board[71] & 0xff00) == (State_J.UT_CHO | State_J.UT_CANNON))
				nWM += 0x10;
			if ((board[66] & 0xff00) == State_J.UT_CANNON)
				nWM -= 0x10;
			
			// Rewards units of the side the AI is not playing that stand attacked and uncovered:
			// calcDF returns -p, so with bAISide true unit i adds p (unit 14 adds 13); with
			// bAISide false unit 16+i subtracts p.
			for(int i=0;i<15;i++)
			{
				int p = nCoefficient2[i];
				if(bAISide)
					nWM -= calcDF(false,i,p);
				else
					nWM += calcDF(true,16+i,p);
			}	
		}
		
		for(int i=13;i<=14;i++)
		{
			// Units 13 and 14 earn 10 once advanced: the 0x10 side at rank 3 or lower, the other
			// side at rank 6 or higher.
			if(st.U[i+0x10] < State.UT_DEAD && (st.U[i+0x10]&0xf) <= 3) nWM+=10;
			if(st.U[i] < State.UT_DEAD && (st.U[i]&0xf) >= 6) nWM -=10;
		}
		
		// From move 14 on, units 11 and 12 of the AI's side earn 6 each while inside their own
		// palace.
		if(nCurrentMove >= 14)
		for(int i=11;i<=12;i++)
		{
			// Is in my palace
			if(bAISide && st.U[i+0x10] < State.UT_DEAD && isInMyPalace(true,st.U[i+0x10]&0xff))
				nWM += 6;
			if(!bAISide && st.U[i] < State.UT_DEAD && isInMyPalace(false,st.U[i]&0xff))
				nWM -= 6;
		}		
		
		// Pawns
		if(bEndGame)
			for(int i=0;i<5;i++)
			{
				// In the endgame each living unit 0 to 4 adds its calcPawnPV, signed by side.
				if(st.U[i+0x10] < State.UT_DEAD)
					nWM += calcPawnPV(true,st.U[i+0x10]&0xff);
				if(st.U[i] < State.UT_DEAD)
					nWM -= calcPawnPV(false,st.U[i]&0xff);
			}
		
		
		
		return bSide ? nWM : -nWM;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	boolean isInMyPalace(boolean bSide,int pos)
	{
		// The palace is files 3 to 5 on ranks 7 to 9 for bSide true and ranks 0 to 2 otherwise;
		// e.g. 0x48 (x=4, y=8) is inside only for true.
		boolean r=true;
		int x = pos>>4;
		int y = pos&0xf;
		
		if(bSide)
		{
			if(x<=5 && x>=3 && y>=7) r=true;
			else r=false;
		}
		else
		{
			if(x<=5 && x>=3 && y<=2) r=true;
			else r=false;			
		}
		
		return r;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	int calcPawnPV(boolean bSide,int pos)
	{
		// The base favours central files: |4-x| of 0 or 1 gives 3, 2 gives 2, 3 gives 1, 4 gives
		// 0, doubled below.
		int dx = 4 -(pos>>4);
		if(dx<0) dx=-dx;
		int y = pos&0xf;
		int pv = 4-dx;
		
		if(pv>3) pv=3;
		
		pv *=2;
		
		// Several levels of bonus
		if(bSide)
		{
			// The rank bonus is 6-y for side true from rank 2 up (rank 2 gives 4, rank 9 gives -3)
			// and y-3 for the other side up to rank 7; e.g. true at x=4, y=2 scores 6+4 = 10.
			if(y>=2)
			{
				pv+=(4-(y-2));
			}
		}
		else
		{
			if(y<=7)
			{
				pv+=(4-(7-y));
			}
		}
		
		return pv;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	int countHeavyUnit(boolean bSide)
	{	
		// Counts living units 7 to 14 of the side, offset by 0x10 for bSide true; the king at 15
		// is left out.
		int nIndex;
		if(bSide)
			nIndex=0x10;
		else
			nIndex=0x00;
		
		int nCountHeavy=0;
		for(int i=7;i<15;i++)
		{
			if(st.U[nIndex+i]<State.UT_DEAD)
			{
				nCountHeavy++;
			}
		}
		
		return nCountHeavy;
	}	
	/////////////////////////////////////////////////////////////////////////////////////
	boolean canWin(boolean bSide)
	{
		// Compares the opponent's units of type 1536 with bSide's living units minus its own of
		// that type and minus one; e.g. 7 alive, 1 of that type and 2 opposing ones gives 2 < 5,
		// true.
		int nGuard = st.countType(!bSide,1536);
		int nAttacker = st.countAlive(bSide)-st.countType(bSide,1536)-1;
		
		return nGuard < nAttacker && nAttacker>=2;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	boolean isSaferPosition(boolean bSide,int nIndex,int pos)
	{
		// Returns false when pos is attacked by the other side and either no own unit covers it or
		// one of the attackers among units 0 to 14 of that half has a greater getRTValue than unit
		// nIndex. For units 11/12 (27/28 on the 0x10 side) attacks by the enemy's units 11 and 12
		// are masked out, as in calcDF.
		boolean result = true;
		int gz = groundZero[pos];
		int y,n,i=0;
		
		if(bSide)
		{
			if(nIndex==27 || nIndex==28) y = gz&0xe7ff;
			else y = gz&0xffff;
			n = gz & 0xffff0000;
		}
		else
		{
			i=0x10;
			if(nIndex==11 || nIndex==12) y = gz&0xe7ff0000;
			else y = gz&0xffff0000;
			n = gz & 0xffff;
		}
		
		if(y != 0)
		{
			if(n != 0)
			{
				int cmp = st.getRTValue(nIndex);
				
				// i starts at the enemy half's first index and covers 15 units, leaving out the
				// king at 15 or 31.
				for(int j = 0;j<15;j++,i++)
				{
					if( ((1<<i)&y) != 0 && st.getRTValue(i)>cmp)
					{
						result = false;
						break;
					}
				}
			}
			else
			{
				result = false;
			}
		}

		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	boolean isSafePosition(boolean bSide,int pos)
	{
		// True only if groundZero shows no unit of the other side attacking pos.
		boolean result = true;
		int gz = groundZero[pos];
		
		if(bSide)
			gz &= 0xffff;
		else
			gz &= 0xffff0000;
		
		if(gz != 0)
		{
			result = false;
		}

		return result;
	}
	
	/**
	 * Scores the n moves in space for ordering and returns how many score above nCutOff. Each
	 * entry becomes nP<<20 | nOrder<<16 | src<<8 | dst before qksort reorders the array. Moves
	 * dropped for exposing the own king stay as the bare 16-bit move, so they carry no priority
	 * and are not counted.
	 */
	int heuristic(boolean bSide,int[] space,int n,int nCutOff)
	{
		int nOver=0;
		int mlPeril = 0;
		int iD,eiD,gy,hy,posKing,posEnemyKing,EnemyLine;
		
		// iLastMoveEffected names a unit, negative when none; mlPeril keeps the enemy-half bits of
		// the move lines crossing its square.
		if(iLastMoveEffected>=0)
		{
			int posPeril = st.U[iLastMoveEffected]&0xff;
			mlPeril = moveLine[posPeril];
		}
		
		// gy is the rank nOrder aims toward, hy the rank the cannon case measures from, and
		// EnemyLine the first of four ranks the castle and knight cases reward entering.
		if(bSide)
		{
			iD = 0x10;eiD = 0x0;
			gy = 0;hy = 8;EnemyLine = 0;
			mlPeril &= 0xffff;
			
			posKing = st.U[0x1f]&0xff;
			posEnemyKing = st.U[0xf]&0xff;
		}
		else
		{
			iD = 0x0;eiD = 0x10;
			gy = 9;hy=1;EnemyLine = 6;
			mlPeril &= 0xffff0000;
			
			posKing = st.U[0xf]&0xff;
			posEnemyKing = st.U[0x1f]&0xff;
		}
		
		int KNIGHT_PR = 2;
		
		if(AI_PARAM_AT>AI_PARAM_DF)
			KNIGHT_PR = 4;
		
		// repeatMoveSrc takes bits 8 to 15, so the hysteresis test compares both the whole value
		// and its source byte.
		int repeatMove = getLastMoveDst();
		int repeatMoveSrc = ((repeatMove)>>8)&0xff;
		
		int XposEnemyKing = posEnemyKing>>4;
		int YposEnemyKing = posEnemyKing & 0xf;
		
		for(int i=0;i<n;i++)
		{
			// 101 is the neutral priority; 0 bans a move and 301 marks a root killer.
			int nP = 101;
			int nOrder = 0;
			int nBonus = 0;
			int oneMove = space[i]&0xffff;
			
			int src = oneMove>>8;
			int dst = oneMove&0xff;
			int nIndex = board[src]&0xff;
			
			// At the root, units whose bit is clear in errorMask get 0 but are still packed below.
			if(nDepth == 0 && (1<<nIndex & errorMask)==0)
			{
				nP = 0; // ban this move
			}
			else if(nDepth == 0 && (oneMove == _killermove[nDepth][0] || oneMove == _killermove[nDepth][1]))
			{
				// A root killer move gets 301 and skips every other bonus.
				nP = 300 + 1;
			}
			else
			{
				// Disallow those moves bring king into an unsafe position
				int nSubIndex = nIndex&0xf;
				// King moves that isSafeMove rejects, and at depth 0 or 1 other moves that
				// isPinMove says open a line from an enemy unit through src onto the own king, are
				// stored unscored and skipped.
				if(nSubIndex == 0xf)
				{
					if(!isSafeMove(bSide,src,dst))
					{
						space[i] = oneMove;
						continue;
					}
				}
				
				// Disallow those moves creating pined two units, compromising position 
				// much
				if(nDepth<=1 && nSubIndex<0xf)
				{
					if(isPinMove(!bSide,nIndex,src,dst,posKing))
					{
						space[i] = oneMove;
						continue;						
					}
				}
				
				// none holds type and side bits (0x0f00); nType keeps only the type bits.
				int none = board[src]&0x0f00;
				int nType = none&0x700;
				
				// oneMove>>12 is the source file, so dcx = |4-dstX| - |4-srcX| is negative when
				// moving toward the centre file; e.g. x 1 to 3 gives 1-3 = -2.
				int dx = 4-(dst>>4);
				if(dx<0) dx=-dx;
				int nABS = 4-(oneMove>>(12));
				if(nABS<0) nABS = -nABS;
				int dcx = (dx - nABS);
				
				// Facts:
				// (src&0xf)>(dst&0xf) while bSide is false means move backward
				// (src&0xf)<(dst&0xf) while bSide is ture means move backward
				
				int x = src>>4,y=src&0xf;
				int x1 = dst>>4,y1=dst&0xf;
				
				int vx = x1-XposEnemyKing;
				if(vx<0) vx=-vx;
				int vy = y1-YposEnemyKing;
				if(vy<0) vy=-vy;
				
				boolean bForwardMove;
				
				nABS = gy-(dst&0xf);
				if(nABS<0) nABS = -nABS;
				// nOrder = 15 minus the file distance from the centre and the rank distance from
				// gy; e.g. bSide true landing on x=4, y=2 gives 15-(0+2) = 13. It fills the 4 bits
				// below nP in the packed key.
				nOrder = (15-(dx+nABS));

				// Check if it is a forward move
				if((bSide && (src&0xf)>=(dst&0xf)) || (!bSide && (src&0xf)<=(dst&0xf)))
					bForwardMove=true;
				else
					bForwardMove=false;
	
				// Check all kinds of bonus -- some are very rough
				// Big bonus if able to threat enemy
				// Bonus of checks to boost cutting down rate
				if(nDepth==0 || nDepth > AVG_DEPTH)
				{
					// At the root and beyond AVG_DEPTH, a move that opens a line from a unit of
					// bSide onto the enemy king scores 103; otherwise a non-king unit that
					// verifyMove says could go from dst onto the enemy king gets 1.
					if(isPinMove(bSide,nIndex,src,dst,posEnemyKing))
					{
						nBonus = 103;
					}
					else if(nSubIndex< 0xf)
					{
						if(verifyMove(none,dst,posEnemyKing))
						{
							nBonus = 1;
						}
					}
				}
				
				// Big bonus if able to take out a heavy unit.
				if(nBonus==0)
				{
					// The capture bonus is captured priority minus mover priority. If the mover is
					// unit iLastMoveEffected, gains value, or lands on an unattacked square, it
					// becomes at least 60; otherwise a loss worse than 20 leaves 1 and smaller
					// ones add 21, e.g. -5 becomes 16.
					int k = board[dst];
					if(k != 0)
					{
						int v1 = st.getPriority((k>>8)&0x7);
						int v2 = st.getPriority((nType>>8));
						
						// if the taking unit's position is not safe, will add punishment
						nBonus = v1 - v2;
						
						if(nIndex==iLastMoveEffected || v1>v2 || isSafePosition(bSide,dst))
						{
							if(nBonus>=0) nBonus += 60;
							else nBonus=60;
						}
						else
						{
							if(nBonus<-20)
								nBonus = 1;
							else
								nBonus+=21;
						}
					}
				}
				
				// Defend King attack
				if(nBonus==0 && iLastMoveEffected>=0 && nType != State_J.UT_GUARD)
				{
					// With no bonus, unit iLastMoveEffected itself, or a move to a square sharing
					// an enemy move line with that unit's square, gets 250 (260 after the next
					// step); guards are excluded.
					if(nIndex == iLastMoveEffected)
					{
						nP = 250;
					}
					// Is able to attack this unit
					else if((moveLine[dst]&mlPeril)!=0)
					{
						// trying to take out the peril attacking unit
						nP = 250;
					}
				}
				
				nP+=10;
				
				// Free moves first
				if(nBonus==0 && nCurrentMove>(20-AI_PARAM_MT) && st.nMoveCount[nIndex]==0)
				{
					// Once the move number passes 20-AI_PARAM_MT, a never-moved unit gains
					// AI_PARAM_MT.
					nP+=AI_PARAM_MT;
				}

				if(nBonus==0)
				{
					switch(nType)
					{
					case State_J.UT_KING:
						// 0x40 and 0x49 are x=4 on ranks 0 and 9; a first move there gains
						// AI_PARAM_DF/50, any other move of this type loses 10.
						if(dcx<0) nP++;
						if(!bForwardMove) nP++;
						if(st.nMoveCount[nIndex]==0 && (dst==0x40 || dst==0x49)) nP+=AI_PARAM_DF/50;
						else nP-=10;
						break;
					case State_J.UT_CASTLE:
						// Free moves first
						if(st.nMoveCount[nIndex]==0)
						{
							// An unmoved castle loses 1 but gains 11 for a vertical move of more
							// than three ranks once own unit 11 or 12 has moved; a moved castle
							// gains 5.
							nP--;
							if((y-y1>3 || y1-y>3) && st.nMoveCount[0xb+iD]+st.nMoveCount[0xc+iD] > 0)
								nP+=11;
						}
						else
						{
							nP+=5;
						}
						// The empty branch skips the bonus; +5 only when the move enters ranks
						// EnemyLine..EnemyLine+3 from outside them.
						if((y>=EnemyLine && y <= EnemyLine+3) || y1<EnemyLine || y1> EnemyLine+3)
							;
						else
							nP+=5;
						break;
					case State_J.UT_CANNON:
						// Here nOrder uses the smaller of the file distance to the enemy king and
						// the rank distance to hy.
						vy = y1-hy;
						if(vy<0) vy=-vy;
						if(vx>vy) vx=vy;
						nOrder = (15-vx);
						
						// Just don't let the cannon be blocked
						int CDK = posKing-src;
						int NDK = posKing-dst;
						
						if(CDK<0) CDK=-CDK;
						if(NDK<0) NDK=-NDK;
						
						// A square difference of 1 or 16 means orthogonally adjacent, so this is a
						// cannon moving next to its own king from elsewhere; it gains 5 if own
						// unit 11 or 12 stands on file 4, else 10.
						if(CDK != 1 && CDK != 16 && 
								(NDK == 1 || NDK == 16))
						{
							if((st.U[iD+0xb]&0xf0) ==0x40 || (st.U[iD+0xc]&0xf0) ==0x40)
							{
								nP+=5;
							}
							else
							{
								nP+=10;
							}
							break;
						}
						
						// Leaving the own palace or ending outside it costs 10; moving into it
						// gains 5 or 10 by the same file-4 test.
						if(isInMyPalace(bSide,src)||!isInMyPalace(bSide,dst))
							nP-=10;
						else
						{
							if((st.U[iD+0xb]&0xf0) ==0x40 || (st.U[iD+0xc]&0xf0) ==0x40)
								nP+=5;
							else
								nP+=10;
						}
						
						break;
					case State_J.UT_KNIGHT:
						// Forward toward the centre gains 2; an unmoved knight heading toward the
						// centre gains 10-|4-x| plus an extra KNIGHT_PR; every knight move gains
						// KNIGHT_PR (4 when AI_PARAM_AT exceeds AI_PARAM_DF, else 2).
						if(bForwardMove && dcx<0)
							nP+=2;
						
						if(st.nMoveCount[nIndex]==0 && dcx<0)
						{	
							// Knight can do a great job!
							nABS = 4-(x);
							if(nABS<0) nABS = -nABS;
							
							nP+=(10-nABS);
							nP+=KNIGHT_PR;
						}
						nP+=KNIGHT_PR;
						
						if((y>=EnemyLine && y <= EnemyLine+3) || y1<EnemyLine || y1> EnemyLine+3)
							;
						else
							nP+=5;
						break;
					case State_J.UT_ELEPHANT:
						if(bForwardMove && dcx<0)
							nP+=5;
						nP+=3;
						
						// Only for the 0x00 side: an unmoved elephant leaving file 7 or file 1
						// toward the centre gains 9 while enemy unit 4 or 0 respectively is
						// unmoved.
						if(iD==0)
						{
							if(st.nMoveCount[nIndex]==0 && dcx<0)
							{
								nABS = 4-(src>>4);
								if(nABS==-3 && st.nMoveCount[eiD+4]==0) nP+=9;
								if(nABS==+3 && st.nMoveCount[eiD  ]==0) nP+=9;
							}
						}
						break;
					case State_J.UT_GUARD:
						// With the king on 0x40 or 0x49 and dst 0x41 or 0x48, the guard gains 10
						// if unit nIndex+6 stands on file 4 and nothing otherwise; every other
						// guard move loses 9.
						if((posKing == 0x40 || posKing == 0x49) && (dst == 0x41 || dst==0x48))
						{
							if((st.U[nIndex+6]&0xf0) == 0x40)
							{
								nP+=10;
							}
						}
						else
							nP-=9;
						break;
					case State_J.UT_PAWN:
						if(st.nMoveCount[nIndex]==0)
						{
							// Unmoved pawns 0 and 4 moving toward the centre gain 5, another 5
							// while unit 4 (for 0) or unit 0 (for 4) is unmoved, and 2 if unit 9
							// stands on file 2 or unit 10 on file 6.
							if(nSubIndex == 0 && dcx<0)
							{
								nP+=5;
								if(st.nMoveCount[0x4+iD]==0)
									nP+=5;
								
								if((st.getPosition(0x9+iD)>>4)==2)
									nP+=2;
							}
							
							if(nSubIndex == 4 && dcx<0)
							{
								nP+=5;
								if(st.nMoveCount[iD]==0)
									nP+=5;
								
								if((st.getPosition(0xa+iD)>>4)==6)
									nP+=2;
							}
							
							// Move one line
							if(nSubIndex == 2 && (src&0xf)==(dst&0xf))
							{	
								// Unit 2 sliding sideways gains 4 toward lower files while unit 0
								// is unmoved, or toward higher files while unit 4 is unmoved.
								if(st.nMoveCount[iD+0]==0 && src>dst)
									nP+=4;
								if(st.nMoveCount[iD+4]==0 && src<dst)
									nP+=4;
							}
						}
						
						if(bEndGame)
						{
							// In the endgame, outside the enemy palace, a forward step and a step
							// into that palace each add 8; before the endgame each pawn move adds
							// 2.
							if(!isInMyPalace(!bSide,src))
							{
								if(bForwardMove) nP+=8;
								if(isInMyPalace(!bSide,dst)) nP+=8;
							}
						}
						else
						{
							nP+=2;
						}
						
						if(bForwardMove)
						{
							// A forward move starting within two ranks of gy resets the priority
							// to the neutral 101, dropping the bonuses above.
							nABS = gy-y;
							if(nABS<0) nABS=-nABS;
							if(nABS<=2)
							{
								nP=101;
							}
						}
						break;
					}
				}
				
				// A positive bonus lifts the move well above plain scores; e.g. a 60-point capture
				// gives 101+10+60+100 = 271.
				if(nBonus>0) nP += nBonus + 100;
				
				if(nP<0 || nBonus<0) nP=0;
				
				// Move Hysteresis suppress
				if(nBonus == 0 && nCutOff+1<nP && iLastMoveEffected != nIndex)
				{
					// Repeating the last move, or moving again from its source, is capped at
					// nCutOff+1, which still counts as above the cut-off.
					if(oneMove==repeatMove || src == repeatMoveSrc)
						nP = nCutOff+1;
				}
				
				// Killers below the root gain 50 only when already above the cut-off.
				if(nP>nCutOff && (oneMove == _killermove[nDepth][0] || oneMove == _killermove[nDepth][1]))
				{
					nP+=50;
				}
			}
			
			if(nP>nCutOff) nOver++;
			
			// Priority from high to low
			space[i] = (nP<<20) | (nOrder<<16) | oneMove;
			
		}
		
		qksort( space, 0, n-1 );
		
		return nOver;
	}
	
	int findMoveList(int nIndex, boolean bRecalc)
	{
		int i=0,ix,iy;
		// nType is the unit's full state: square in the low byte, type in 0x700, side in 0x800.
		int nType = st.U[nIndex];
	
		if(nType<State.UT_DEAD)
		{
			// bRecalc reloads state through getState and restarts the list at the start of move;
			// otherwise moves append after the current nCount.
			if(bRecalc)
			{
				getState();
				nCount=0;
				tmpmove=move;
			}
			
			// These fields tell the generators which unit moves: _bitSrc is its mask bit, _SrcLoc
			// becomes src<<8 so a destination can be ORed in, and _SideKey is its side bit.
			_iSrc = nIndex;
			_bitSrc = 1<<nIndex;
			bitLockOn[nIndex] = 0;
			ix = (nType & 0xf0) >> 4;
			iy = nType & 0xf;
			_SideKey=nType & 0x800;
			
			int nOldCount = nCount;
			int src = nType&0xff;
			_SrcLoc = (src);
			moveLine[_SrcLoc] |= _bitSrc;
			
			_SrcLoc <<= 8;
	
			switch (nType & 0x0700) {
			case State_J.UT_CASTLE:
				get_castle_move(ix, iy, src);
				break;
	
			case State_J.UT_KNIGHT:
				get_knight_move(ix, iy, src);
				break;
	
			case State_J.UT_ELEPHANT:
				get_elephant_move(ix, iy, src);
				break;
	
			case State_J.UT_PAWN:
				get_pawn_move(nIndex >= 0x10, ix, iy, src);
				break;
	
			case State_J.UT_CANNON:
				get_cannon_move(ix, iy, src);
				break;
	
			case State_J.UT_KING:
			case State_J.UT_GUARD:
				// Kings and guards share one generator.
				get_king_move(nIndex >= 0x10, ix, iy, src);
				break;
			}
	
			// Returns how many moves were appended, 0 for a dead unit.
			i = nCount - nOldCount;
		}
		
		return i;
	}
	
	/**
	 * Checks a move's geometry for type nTypeRaw against the current board without checking whose
	 * unit sits on dst; heuristic calls it with the enemy king's square to test whether a unit
	 * could reach it. A move to its own square is rejected.
	 */
	boolean verifyMove(int nTypeRaw,int src,int dst)
	{
		boolean result = true;
		
		if(src==dst)
		{
			result = false;
		}
		else
		{
			int x = src>>4,x1 = dst>>4;
			int y = src&0xf,y1=dst&0xf;
			
			int dx = x1-x;
			if(dx<0)dx=-dx;
			int dy = y1-y;
			if(dy<0)dy=-dy;
			
			switch (nTypeRaw & 0x0700) {
			case State_J.UT_CASTLE:
				// Straight moves need a clear path. Diagonals must start on a palace diagonal (x+y
				// of 5 or 12, x-y of 3 or -4) and span at most two squares; a two-square jump must
				// cross file 4 with the middle square empty, and a one-square step must touch file
				// 4.
				if(dx == 0 || dy==0)
				{
					result = verifyCastleMove(src,dst);
				}
				else if(dx != dy)
				{
					result = false;
				}
				else if(dx>2)
				{
					result = false;
				}
				else if(x+y != x1+y1 && x-y != x1-y1)
				{
					result = false;
				}
				else if(!(x+y == 5 || x+y==12 || x-y==3 || x-y==-4))
				{
					// Not in palace borders
					result = false;
				}
				else if(dx == 2 && x+x1==8 && board[(y+y1)/2|(4<<4)]==0)
				{
					// Valid taking
					result = true;
				}
				else if(dx ==1 && (x==4 || x1==4))
				{
					// In the middle line
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			case State_J.UT_CANNON:
				// Diagonal cannon moves go corner to corner across a palace (files 3 and 5, ranks
				// summing to 2 or 16) and may not land on a cannon; both kinds then need exactly
				// one screen.
				if(dx==0 || dy==0)
				{
					result = verifyCannonMove(src,dst);
				}
				else if( !(dx == dy && x+x1==8 && (y+y1==2 || y+y1==16)
						&&(board[dst]&0x700)!=State_J.UT_CANNON) )
				{
					// Cross-river moving
					result = false;
				}
				else
				{
					result = verifyCannonMove(src,dst);
				}
				break;
			case State_J.UT_KNIGHT:
				// Only (1,2) or (2,1) offsets pass; the leg square one step along the longer axis
				// must be empty.
				if(!(dx+dy==3 && Math.abs(dx-dy)==1))
				{
					result = false;
				}
				else
				{
					int i = dx>dy? src+(x1>x?16:-16) : src+(y1>y?1:-1);
					
					result = (board[i]==0);
				}
				break;
			case State_J.UT_ELEPHANT:
				// Offsets (2,3) or (3,2) only; verifyElephantMove checks the route.
				if(dx+dy==5 && Math.abs(dx-dy)==1)
				{
					result = verifyElephantMove(src,dst);
				}
				else
				{
					result = false;
				}
				break;
			case State_J.UT_KING:
			case State_J.UT_GUARD:
				result = dx<=1 && dy<=1 && (x1-4<=1 || x1-4>=-1)
						&& (y1-1<=1 || y1-1>=-1 || y1-8<=1 || y1-8>=-1);
				break;
			case State_J.UT_PAWN:
				// Only one orthogonal or one diagonal step; diagonals must start or end at 65 or
				// 72 (x=4, y=1 or 8). A unit without the 0x800 bit may not lower its rank, one
				// with it may not raise it; sideways steps pass.
				if(dx+dy>2 || dx==2 || dy==2)
				{
					result = false;
				}
				else if(dx==1 && dy==1 && src!=72 && src!=65 && dst!=72 && dst!=65)
				{
					// Diagonal steps only through the palace center
					result = false;
				}
				else if(nTypeRaw<0x800)
				{
					if(y1<y) result = false;			
				}
				else
				{
					if(y<y1) result = false;
				}
				break;
			}
		}
		return result;
	}
	
	void get_king_move(boolean bHan,int ix, int iy, int src)
	{
		// For bHan the rank is shifted by 7 so both palaces test ranks 0 to 2; src stays
		// unshifted.
		if(bHan) iy=iy-7;
		
    	if(iy>0		) addmove(src-1);
    	if(iy<2		) addmove(src+1);
    	if(ix>3		) addmove(src-16);
    	if(ix<5		) addmove(src+16);
    	
    	// From the centre (4,1) all four diagonals are added; from a corner, neither file 4 nor
    	// rank 1, only the centre square 72 or 65.
    	if(ix==4&& iy==1)
    	{
    		addmove(src-17);addmove(src-15);
    		addmove(src+15);addmove(src+17);
    	}
    	
    	if(ix!=4 && iy!=1)
    	{
    		addmove(bHan?72:65);
    	}
	}
	
	/**
	 * Checks only that the leg square next to src along the longer axis is empty; it assumes dst
	 * is already a knight offset.
	 */
	boolean verifyKnightMove(int src,int dst)
	{
		boolean result = true;
		
		int x = src>>4,x1 = dst>>4;
		int y = src&0xf,y1=dst&0xf;
		
		int dx = x1-x;
		if(dx<0)dx=-dx;
		int dy = y1-y;
		if(dy<0)dy=-dy;
		
		int i = dx>dy? src+(x1>x?16:-16) : src+(y1>y?1:-1);
		
		if(board[i]!=0)
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Each branch checks the leg square first; e.g. with src-1 empty it adds src-18 (x-1, y-2) and
	 * src+14 (x+1, y-2), with bounds tested on ix and iy.
	 */
	void get_knight_move(int ix, int iy, int src)
	{
	    if (iy > 1 && isEmpty(src - 1)) 
	    {
		if (ix > 0) addmove(src - 18);
		if (ix < 8) addmove(src + 14);
	    }
	    if (iy < 8 && isEmpty(src + 1)) 
	    {
		if (ix > 0) addmove(src - 14);
		if (ix < 8) addmove(src + 18);
	    }
	    if (ix < 7 && isEmpty(src + 16)) 
	    {
		if (iy > 0) addmove(src + 31);
		if (iy < 9) addmove(src + 33);
	    }
	    if (ix > 1 && isEmpty(src - 16)) 
	    {
		if (iy > 0) addmove(src - 33);
		if (iy < 9) addmove(src - 31);
	    }		
	} 	
	
	/**
	 * bHan units step toward lower ranks, others toward higher; in the enemy palace they may also
	 * step diagonally: from 65 to 80 or 48, from 50 or 82 into 65, and for the other side from 72
	 * to 89 or 57, from 55 or 87 into 72. Sideways steps are added while on the board.
	 */
	void get_pawn_move(boolean bHan,int ix, int iy, int src)
	{
		if (bHan) 
		{
			if (iy > 0) addmove(src - 1);
			if(src == 65) {addmove(src+15);addmove(src-17);}
			else if(src==50) {addmove(src+15);}
			else if(src==82) {addmove(src-17);}
		}
		else 
		{
			if (iy < 9) addmove(src + 1);
			if(src == 72) {addmove(src+17);addmove(src-15);}
			else if(src==55) {addmove(src+17);}
			else if(src==87) {addmove(src-15);}
		}
		if (ix > 0) addmove(src - 16);
		if (ix < 8) addmove(src + 16);
	}
	
	/**
	 * dpos combines ±1 per rank and ±16 per file, so it also steps diagonally. Any unit before dst
	 * blocks; an occupied dst is accepted whatever its side.
	 */
	boolean verifyCastleMove(int src,int dst)
	{
		int dpos=0;
		
		boolean result = true;
		
		if((src&0xf)<(dst&0xf)) dpos=1;
		if((src&0xf)>(dst&0xf)) dpos=-1;
		if((src&0xf0)<(dst&0xf0)) dpos+=16;
		if((src&0xf0)>(dst&0xf0)) dpos-=16;
		
		while(src!=dst)
		{
			src+=dpos;
			if(board[src]!=0)
			{
				if(src==dst)
				{
					break;
				}
				else
				{
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Each slide stops at the first square for which addmove returns false. oy maps ranks 7 to 9
	 * onto 0 to 2 so the palace cases serve both palaces: from a corner the far corner is tried
	 * only when addmove returned true for the centre; from the centre all four diagonal steps are
	 * added.
	 */
	void get_castle_move(int ix, int iy, int src)
	{
		int y,x;
		int osrc=src;
		
		for (y = iy; y > 0; y--, src--) if (!addmove(src - 1)) break;
		src=osrc;
		for (y = iy; y < 9; y++, src++) if (!addmove(src + 1)) break;
		src=osrc;
		for (x = ix; x<8;x++, src += 16) if (!addmove(src + 16)) break;
		src=osrc;
		for (x = ix; x>0;x--, src -= 16) if (!addmove(src - 16)) break;
		
		int oy;
		if(iy>=7) oy = iy-7;
		else oy = iy;
			
		src = osrc;
		if (ix == 3 && oy == 0) {
			if (addmove(src + 17))	addmove(src + 34);
		} else if (ix == 3 && oy == 2) {
			if (addmove(src + 15))	addmove(src + 30);
		} else if (ix == 5 && oy == 0) {
			if (addmove(src - 15))	addmove(src - 30);
		} else if (ix == 5 && oy == 2) {
			if (addmove(src - 17))	addmove(src - 34);
		}else if(ix == 4 && oy ==1) {
			addmove(src - 17);	addmove(src + 15);
			addmove(src - 15);	addmove(src + 17);
		}
	}
	
	/**
	 * Checks the leg square next to src, then each diagonal step up to dst; e.g. (0,0) to (2,3)
	 * checks (0,1) and (1,2).
	 */
	boolean verifyElephantMove(int src,int dst)
	{
		boolean result = true;
		
		int x = src>>4,x1 = dst>>4;
		int y = src&0xf,y1=dst&0xf;
		
		int dx = x1-x;
		if(dx<0)dx=-dx;
		int dy = y1-y;
		if(dy<0)dy=-dy;
		
		int i = dx>dy? src+(x1>x?16:-16) : src+(y1>y?1:-1);
		
		for(;(i != dst);i += (x1>x?16:-16) + (y1>y?1:-1))
		{
			if(board[i]!=0)
			{
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Each branch checks the orthogonal leg and then the diagonal square before adding the target;
	 * e.g. src-1 and src-18 empty add src-35, which is x-2, y-3.
	 */
	void get_elephant_move(int ix, int iy, int src)
	{
	    if (iy > 2 && isEmpty(src - 1)) 
	    {
		if (ix > 1 && isEmpty(src - 18)) addmove(src - 35);
		if (ix < 7 && isEmpty(src + 14)) addmove(src + 29);
	    }
	    if (iy < 7 && isEmpty(src + 1)) 
	    {
		if (ix > 1 && isEmpty(src - 14)) addmove(src - 29);
		if (ix < 7 && isEmpty(src + 18)) addmove(src + 35);
	    }
	    if (ix < 6 && isEmpty(src + 16)) 
	    {
		if (iy > 1 && isEmpty(src + 31)) addmove(src + 46);
		if (iy < 8 && isEmpty(src + 33)) addmove(src + 50);
	    }
	    if (ix > 2 && isEmpty(src - 16)) 
	    {
		if (iy > 1 && isEmpty(src - 33)) addmove(src - 50);
		if (iy < 8 && isEmpty(src - 31)) addmove(src - 46);
	    }
	}
	
	/**
	 * Straight walks need at least two squares of room since a screen must come first; the palace
	 * diagonals jump corner to corner when the centre holds a unit that is not a cannon.
	 */
	void get_cannon_move(int ix, int iy, int src)
	{
	    if (iy > 1) 	_cannonmove(ix, iy,  0, -1);
	    if (iy < 8) 	_cannonmove(ix, iy,  0,  1);
	    if (ix < 7) 	_cannonmove(ix, iy,  1,  0);
	    if (ix > 1) 	_cannonmove(ix, iy, -1,  0);
	    
		int oy;
		if(iy>=7) oy = iy-7;
		else oy = iy;
		
		if (ix == 3 && oy == 0) {
			if (!isEmptyCannon(src + 17))	addmoveCannon(src + 34);
		} else if (ix == 3 && oy == 2) {
			if (!isEmptyCannon(src + 15))	addmoveCannon(src + 30);
		} else if (ix == 5 && oy == 0) {
			if (!isEmptyCannon(src - 15))	addmoveCannon(src - 30);
		} else if (ix == 5 && oy == 2) {
			if (!isEmptyCannon(src - 17))	addmoveCannon(src - 34);
		}	    
	}
	
	
	/**
	 * Marks c on the unit's move line and returns true when c is empty or holds a cannon, neither
	 * of which serves as a screen.
	 */
	boolean isEmptyCannon(int c) 
	{
		boolean result = false;
		int bdKey = board[c];
		
		moveLine[c] |= _bitSrc;
		
		if(bdKey ==0 || (bdKey&0x700)==State_J.UT_CANNON)
			result = true;
		
	    return result;
	}
	
	/**
	 * Marks c as attacked and on the line, and adds the move unless c holds a unit of the mover's
	 * side or any cannon; returns true only for an empty square.
	 */
	boolean addmoveCannon(int c) 
	{   
		boolean result = false;
	    int bdKey = board[c];
	    
	    groundZero[c] |= _bitSrc;
	    moveLine[c] |= _bitSrc;
	    
	    if ( !(bdKey != 0 && ((bdKey & 0x800)==_SideKey || ((bdKey&0x700)==State_J.UT_CANNON)) ))
	    {
		tmpmove[nCount++] =  _SrcLoc | c;
		if (bdKey == 0) result = true;
	    }
		return result;
	}
	
	/**
	 * Squares before the first screen are only marked in moveLine; after one screen each square
	 * goes to addmove until the next occupied one ends the walk. A cannon ends the walk and is
	 * never a screen or a target, though beyond a screen it is still marked in groundZero.
	 */
	void _cannonmove(int ix, int iy, int dx, int dy) 
	{
	    int nBridge = 0;

	    while (((dx==0||dy==0) && ix >= -dx && ix <= 8 - dx && iy >= -dy && iy <= 9 - dy) || (ix >= 3 - dx && ix <= 5 - dx && iy >= -dy && iy <= 9 - dy)) {
		ix += dx;
		iy += dy;
		
		int c = (ix << 4) | iy;
		
		moveLine[c] |= _bitSrc;
		
		int nType = (board[c]&0x700);
		
		// nBridge is tested before this square updates it, so the screen square itself is never
		// added.
		if(nBridge==1)
		{
			if(nType==State_J.UT_CANNON)
			{
				groundZero[c] |=  _bitSrc;
				break;
			}
		
			addmove( c );
		}
		
		if(nType > 0)
		{
			if(nType==State_J.UT_CANNON)
			{
				break;
			}
			else
			{
				nBridge++;
				if(nBridge>1) break;
			}
		}
	    }
	}	
	
    
	/**
	 * True only when exactly one non-cannon unit lies strictly between src and dst and no cannon
	 * stands on the route or at dst.
	 */
	boolean verifyCannonMove(int src,int dst)
	{
		boolean result = false;
	    int dpos=0;
	    int nBridge=0;
		
		if((src&0xf)<(dst&0xf)) dpos=1;
		if((src&0xf)>(dst&0xf)) dpos=-1;
		if((src&0xf0)<(dst&0xf0)) dpos+=16;
		if((src&0xf0)>(dst&0xf0)) dpos-=16;
		
		while(src!=dst)
		{
			src+=dpos;

			int nType = board[src] & 0x700;
			
			if(nType == State_J.UT_CANNON)
			{
				return false;
			}
			else if(nType == 0)
			{
				// empty
			}
			else
			{
				if(src==dst)
				{
					break;
				}
				else
				{
					nBridge++;
					if(nBridge>1) break;
				}
			}
		}
		
		// Has to jump 1 bridge to go a move
		if(nBridge==1)
		{
			result = true;
		}
		
		return result;
	}// verifyCannonMove
	
	/////////////////////////////////////////////////////////////////////////////////////
	// Smart way to check pin move
	boolean isPinMove(boolean bSide,int iUnit,int src,int dst,int posEnemyKing)
	{
		// If the source square and the moving square are lined by both safe line of the
		// pieces of this side, then the result is true.
		
		int ml = ((moveLine[src] | moveLine[dst] & 0x18001800));
		int nIndex=0;
	
		if(bSide)
		{
			ml &= 0xffff0000;
			nIndex=0x10;
		}
		else
		{
			ml &= 0x0000ffff;
		}
		
		ml &= ~(1<<(iUnit));
		ml &= 0x7F807F80;
		
		// The last mask clears bit 31, so ml>0 holds whenever any bit survives.
		if(ml>0)
		{
			for(int i=0;i<16;i++,nIndex++)
			{
				// A unit counts when it is not the one captured at dst and verifyMovePath finds
				// its route to posEnemyKing passing src with the mover arriving at dst.
				if(((1<<(nIndex))&ml)!=0 && (st.U[nIndex]&0xff)!=dst && verifyMovePath(st.U[nIndex]&0x700,st.U[nIndex]&0xff,posEnemyKing,src,dst))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Tests whether a unit of nType at src reaches dst once the unit at outpos has left and one
	 * stands on inpos; king, guard and pawn types give false.
	 */
	boolean verifyMovePath(int nType,int src,int dst,int outpos,int inpos)
	{
		boolean result = false;
		
		int x = src>>4,x1 = dst>>4;
		int y = src&0xf,y1=dst&0xf;
		
		int dx = x1-x;
		if(dx<0)dx=-dx;
		int dy = y1-y;
		if(dy<0)dy=-dy;
		
		switch (nType) {
		case State_J.UT_CASTLE:
		{
			// The castle case first requires |dx1|*dy == dx*|dy1|, a rough collinearity test for
			// outpos; diagonals pass only for a two-square palace jump whose middle square is
			// outpos.
			int dx1 = (outpos>>4)-x;
			int dy1 = (outpos&0xf)-y;
			
			if(dx1<0) dx1 = -dx1;
			if(dy1<0) dy1 = -dy1;
			
			// Borders
			if(dx1*dy != dx*dy1)
			{
				result = false;
			}
			else if(dx == 0 || dy==0)
			{
				result = verifyCastleMovePath(src,dst,outpos,inpos);
			}
			else if(dx != dy)
			{
				result = false;
			}
			else if(dx>2)
			{
				result = false;
			}
			else if(x+y != x1+y1 && x-y != x1-y1)
			{
				result = false;
			}
			else if(!(x+y == 5 || x+y==12 || x-y==3 || x-y==-4))
			{
				// Not in palace borders
				result = false;
			}
			else if(dx != 2 || x+x1!=8 || outpos != (((y+y1)/2)|(4<<4)))
			{
				result = false;
			}
			else 
			{
				result = true;
			}
		}
		break;
		case State_J.UT_CANNON:
			if(dx==0 || dy==0)
			{
				result = verifyCannonMovePath(src,dst,outpos,inpos);
			}
			else if( !(dx == dy && x+x1==8 && (y+y1==2 || y+y1==16)
					&&(board[dst]&0x700)!=State_J.UT_CANNON) )
			{
				// Cross-river moving
				result = false;
			}
			else
			{
				result = verifyCannonMovePath(src,dst,outpos,inpos);
			}
			break;
		case State_J.UT_KNIGHT:
			if(!(dx+dy==3 && Math.abs(dx-dy)==1))
			{
				result = false;
			}
			else
			{
				// A knight's route opens only if outpos is its leg square.
				int i = dx>dy? src+(x1>x?16:-16) : src+(y1>y?1:-1);
				result = (i==outpos);
			}
			break;
		case State_J.UT_ELEPHANT:
			if(dx+dy==5 && Math.abs(dx-dy)==1)
			{
				result = verifyElephantMovePath(src,dst,outpos,inpos);
			}
			else
			{
				result = false;
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Walks src to dst treating inpos as occupied; passing outpos sets the result and continues,
	 * and any other blocker before dst gives false, so true means the line ran through outpos.
	 */
	boolean verifyCastleMovePath(int src,int dst,int outpos,int inpos)
	{
		boolean bResult = false;
		
		int src2 = src;
		
		int dpos=0;
		
		if((src&0xf)<(dst&0xf)) dpos=1;
		if((src&0xf)>(dst&0xf)) dpos=-1;
		if((src&0xf0)<(dst&0xf0)) dpos+=16;
		if((src&0xf0)>(dst&0xf0)) dpos-=16;
	
		while(src2!=dst)
		{
			src2+=dpos;
			
			if(board[src2]!=0 || src2==inpos)
			{
				if(src2==outpos)
				{
					bResult = true;
					continue;
				}
				
				if(src2==dst)
					break;
				else
					return false;
			}
		}
		
		return bResult;
	}
	
	/**
	 * Same rule as verifyCastleMovePath along the leg-then-diagonal route.
	 */
	boolean verifyElephantMovePath(int src,int dst,int outpos,int inpos)
	{
		boolean bResult = false;
		
		int x = src>>4,x1 = dst>>4;
		int y = src&0xf,y1=dst&0xf;
		
		int dx = x1-x;
		if(dx<0)dx=-dx;
		int dy = y1-y;
		if(dy<0)dy=-dy;
		
		int i = dx>dy? src+(x1>x?16:-16) : src+(y1>y?1:-1);
		
		for(;(i != dst);i += (x1>x?16:-16) + (y1>y?1:-1))
		{
			if(board[i]!=0 || i==inpos)
			{
				if(i==outpos)
				{
					bResult = true;
					continue;
				}
				
				return false;
			}
		}
		
		return bResult;		
	}
	
	/**
	 * Counts screens with outpos treated as empty and inpos as holding the type on outpos; a
	 * cannon on the route or at dst gives false, and true needs exactly one screen.
	 */
	boolean verifyCannonMovePath(int src,int dst,int outpos,int inpos)
	{
		boolean result = false;
		
		int src2 = src;
	    int dpos=0;
	    int nBridge=0;
		
		if((src&0xf)<(dst&0xf)) dpos=1;
		if((src&0xf)>(dst&0xf)) dpos=-1;
		if((src&0xf0)<(dst&0xf0)) dpos+=16;
		if((src&0xf0)>(dst&0xf0)) dpos-=16;
		
		while(src2!=dst)
		{
			src2+=dpos;

			int nType;
			
			if(src2==outpos)
				nType=0;
			else if(src2==inpos)
				nType=board[outpos]&0x700;
			else
				nType=board[src2]&0x700;
			
			
			if(nType == State_J.UT_CANNON)
			{
				return false;
			}
			else if(nType == 0)
			{
				// empty
			}
			else
			{
				if(src2==dst)
				{
					break;
				}
				else
				{
					nBridge++;
					if(nBridge>1) return false;
				}
			}
		}
		
		// Has to jump 1 bridge to go a move
		if(nBridge==1)
		{
			result = true;
		}
		
		return result;
	}
}
