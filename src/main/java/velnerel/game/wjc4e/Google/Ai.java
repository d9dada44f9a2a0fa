/*
 * Chooses moves for a two-sided board game with 16 units per side on an 8- or 9-column board,
 * using a negamax alpha-beta search with null-window re-search, incremental move regeneration and
 * a recursive exchange evaluator. findBestMove resets state through initAI and recalcMove.
 * seekMinMax then recurses: each ply pushes a move onto board and history, rebuilds only the move
 * lists and attack bitmasks touched by that move, recurses, then restores per-depth snapshots and
 * pops the move. Root results go into mvTable, from which selectOneMove picks the move to play;
 * transposition entries persist through saveTP and loadTP. Units 16–31 belong to the side passed
 * as true, 15 and 31 are the kings, and every unit bitmask uses bit i for unit i.
 */
package velnerel.game.wjc4e.Google;

import java.util.Arrays;
import java.util.Random;

import velnerel.lib.MSDRMFile;

public class Ai {
	/**
	 * Mate score bound: seekMinMax returns values near +AI_MAX for a won line and near -AI_MAX for
	 * a mated side, offset by depth.
	 */
	static final int AI_MAX = 1024 * 1024;

	static final int MAX_SCAN_LIMIT = 10;
	/**
	 * Capacity given to mvTable, which collects the root moves that improved the best score.
	 */
	static final int MAX_GOODMOVE = 30;
	/**
	 * Maximum number of alternating captures doFight follows on one square before it stops
	 * counting.
	 */
	static final int MAX_DOGFIGHT = 8;
	/**
	 * Pass move: pushMove records it as a history entry with source and destination 255, and
	 * popMove skips board restoration for such entries because they are equal.
	 */
	static final int NULL_MOVE = 0xffff;
	
	/**
	 * Candidate moves that doMove(ix, iy) scans by destination, counted by nCount.
	 */
	int[] move = new int[32];
	/**
	 * List that addmove currently appends to; _diffCalcMove points it at _move[nDepth] before
	 * calling findMoveList.
	 */
	int[] tmpmove = null;
	/**
	 * Square-indexed board, with squares numbered (column << 4) | row; each occupied entry holds
	 * the unit's type bits (0xFF00, where 0x800 marks the true side) OR'd with its unit index.
	 */
	int[] board = new int[256];
	/**
	 * Per square, the bits of units whose scan lines reached the square, including blocked and
	 * empty squares; used to find units affected when a square changes.
	 */
	int[] moveLine = new int[256];
	/**
	 * Per square, the bits of units that attack or defend it; the low 16 bits are units 0–15 and
	 * the high 16 bits are units 16–31.
	 */
	int[] groundZero = new int[256];
	/**
	 * Per unit, the bits of the enemy units it can capture from its current square.
	 */
	int[] bitLockOn = new int[32];

	HashTable tpTable = new HashTable(4096);
 	HashTable mvTable = new HashTable(MAX_GOODMOVE);

 	boolean bOpeningMode = false;

	int typePromote = 0x200;
	boolean bLastMovedPawnUpgrade = false;

	volatile boolean bThreadStop = false;
	qkStack history = new qkStack();

	public int nProgressTotal = 0;
	
	int _AdditionalBitKey = 0;	
	int _AdditionalRemovePosition = -1;	

	/**
	 * Unit type whose transposition file is loaded; -1 until loadTP first runs.
	 */
	int loadedTP = -1;

	int nExpectedScore;
	int nCurrentMove;

	int AI_PARAM_LEVEL = 1;
	int AI_PARAM_AT = 1;
	int AI_PARAM_DF = 1;
	int AI_PARAM_MT = 100;
	/**
	 * Chance, in percent, that selectOneMove plays a weaker root move, and one factor in switching
	 * on errorMask.
	 */
	int AI_PARAM_ER = 0;	// error ratio(100%중에서) 

	int MAX_DEPTH = 0;

	/**
	 * Per-depth move lists and their saved copies; seekMinMax writes index nDepth + 1, so the
	 * search depth has to stay below 9.
	 */
	int[][] _move = new int[10][256];
	int[][] _orgmove = new int[10][256];

	int[] _count = new int[10];
	int[] _orgcount = new int[10];
	/**
	 * Per-depth snapshots of moveLine, groundZero and bitLockOn, taken by _storeMLnZP and restored
	 * after each child search.
	 */
	int[][] _ML = new int[10][256];
	int[][] _ZP = new int[10][256];
	int[][] _LO = new int[10][32];

	/**
	 * Two killer slots per depth; the newest distinct best move goes into slot 0 and pushes the
	 * old one into slot 1.
	 */
	int[][] _killermove = new int[10][2];
	Random rnd = new Random();

	int nCount;

	int MAX_COL;
	int MAX_ROW;

	Board ui;

	boolean bEndGame;
	boolean bAISide;

	State st;
	public int nProgress;

	boolean bTouchDown;
	int nCheckMateNode;
	int nCheckRate;
	int iLastMoveEffected;
	/**
	 * Generation context read by addmove and isEmpty: the moving unit's side bit, its unit bit,
	 * its source square shifted left by 8, and its unit index. These must be set before those
	 * methods are called.
	 */
	int _SideKey;
	int _bitSrc;
	int _SrcLoc;
	int _mp;			// mobile point;
	int _iSrc;

	/**
	 * AND-ed with attacker bits in the exchange evaluators. -1 keeps every unit; the error-mode
	 * masks in findBestMove drop some units so that a lower level misjudges captures.
	 */
	int errorMask;

	Ai() {
		randomize();
	}

	/**
	 * Assigns references, so the new instance shares every array, table, history stack and random
	 * generator with copy; changes made through either instance are visible to both.
	 */
	public Ai(Ai copy) {
		history = copy.history;

		board = copy.board;
		nCount = copy.nCount;
		move = copy.move;
		tmpmove = copy.tmpmove;

		MAX_COL = copy.MAX_COL;
		MAX_ROW = copy.MAX_ROW;

		moveLine = copy.moveLine;
		groundZero = copy.groundZero;
		bitLockOn = copy.bitLockOn;

		nExpectedScore = copy.nExpectedScore;
		nCurrentMove = copy.nCurrentMove;
		ui = copy.ui;

		tpTable = copy.tpTable;
		mvTable = copy.mvTable;
		bOpeningMode = copy.bOpeningMode;

		bEndGame = copy.bEndGame;
		bAISide = copy.bAISide;

		typePromote = copy.typePromote;
		bLastMovedPawnUpgrade = copy.bLastMovedPawnUpgrade;

		bThreadStop = copy.bThreadStop;
		st = copy.st;
		nProgress = copy.nProgress;
		nProgressTotal = copy.nProgressTotal;

		bTouchDown = copy.bTouchDown;
		nCheckMateNode = copy.nCheckMateNode;
		nCheckRate = copy.nCheckRate;
		_AdditionalBitKey = copy._AdditionalBitKey;
		_AdditionalRemovePosition = copy._AdditionalRemovePosition;
		iLastMoveEffected = copy.iLastMoveEffected;

		_SideKey = copy._SideKey;
		_bitSrc = copy._bitSrc;
		_SrcLoc = copy._SrcLoc;
		_mp = copy._mp;
		_iSrc = copy._iSrc;

		loadedTP = copy.loadedTP;
	
		AI_PARAM_LEVEL = copy.AI_PARAM_LEVEL;
		AI_PARAM_AT = copy.AI_PARAM_AT;
		AI_PARAM_DF = copy.AI_PARAM_DF;
		AI_PARAM_MT = copy.AI_PARAM_MT;
		AI_PARAM_ER = copy.AI_PARAM_ER;

		errorMask = copy.errorMask;

		nDepth = copy.nDepth;
		AVG_DEPTH = copy.AVG_DEPTH;
		MAX_DEPTH = copy.MAX_DEPTH;

		_move = copy._move;
		_orgmove = copy._orgmove;

		_count = copy._count;
		_orgcount = copy._orgcount;
		_ML = copy._ML;
		_ZP = copy._ZP;
		_LO = copy._LO;

		_killermove = copy._killermove;
		rnd = copy.rnd;

		bitMajor = copy.bitMajor;
		bitTotalMajor = copy.bitTotalMajor;
	}

	Ai getCopy() {
		throw new RuntimeException("Can not initiate:Ai");
	}

	/**
	 * Copies only board contents and history; the attack bitmasks and move lists stay as they were
	 * and need recalcMove to match.
	 */
	public void copyFrom(Ai branch) {
		System.arraycopy(branch.board, 0, board, 0, board.length);
		history.copyFrom(branch.history);
	}

	public void randomize() {
		rnd.setSeed(System.currentTimeMillis());
	}

	/**
	 * Returns a value in 0..nWidth-1: for example nextInt() = -7 and nWidth 5 give -7 % 5 = -2 and
	 * then 2. An nWidth of 0 throws ArithmeticException.
	 */
	public int getRnd(int nWidth) {
		return Math.abs(rnd.nextInt() % nWidth);
	}

	void stop() {
		bThreadStop = true;
	}

	void reset() {
		history.removeAllElements();
	}

	/**
	 * Writes only when the table changed and the game is at most 32 plies long, and keeps only
	 * entries with nPly at most 32. It returns true when there was nothing to write and false only
	 * when the file cannot be opened.
	 */
	boolean saveTP() {
		boolean saved = true;
		if (tpTable.bModified == true && history.nSize <= 32) {
			MSDRMFile rms = new MSDRMFile(60000);

			// File name depends on board width and the loaded type, for example "tp_c3.ams" when
			// MAX_COL is 8 and loadedTP is 3.
			String strKey = (MAX_COL == 8) ? "tp_c" : "tp_j";
			strKey = strKey + loadedTP + ".ams";

			if (rms.open(strKey, true)) {
				for (int i = 0; i < tpTable.nSize; i++) {
					if(tpTable.tps[i].nPly <= 32) {
						tpTable.tps[i].save(rms);
					}
				}
				rms.close();
				tpTable.bModified = false;
			} else {
				saved = false;
			}
		}

		return saved;
	}

	/**
	 * Switching type first saves the previous table when loadedTP is positive. It then empties
	 * tpTable and reads fixed 12-byte records, so a 120-byte file yields 10 entries. When the file
	 * is missing, loadedTP still changes and the table stays empty.
	 */
	boolean loadTP(int ai_type) {
		boolean loaded = true;
		if (ai_type != loadedTP) {
			if (loadedTP > 0) {
				saveTP();
			}

			loadedTP = ai_type;

			MSDRMFile rms = new MSDRMFile();

			String strKey = (MAX_COL == 8) ? "tp_c" : "tp_j";
			strKey = strKey + loadedTP + ".ams";
			int nCount;

			tpTable.removeAllElements();

			if (rms.open(strKey, false)) {
				nCount = rms.nFileSize / 12;
				while (nCount-- > 0) {
					tpTable.push(new Ai_hash(rms));
				}
				rms.close();
			} else {
				loaded = false;
			}
		}
		return loaded;
	}

	int getTotalMoves() {
		return history.nSize;
	}

	/**
	 * Ranks moves while bSide's king is attacked. Each move is packed as priority << 20 | order <<
	 * 16 | move, and the list is sorted descending, so the returned count of moves with priority
	 * above 100 (the escapes) leads the list. With bSeekComplete false it returns 1 at the first
	 * escape and leaves the list partly rewritten.
	 */
	int saveKing(boolean bSide, int[] space, int n, boolean bSeekComplete)	// 첫수가 나올시 강제종료 
	{
		int nOver100 = 0;
		int posKing = st.getKingPos(bSide);
		
		// Enemy units currently attacking the king's square.
		int enemy = groundZero[posKing];
		if (bSide)
			enemy &= 0xFFFF;
		else
			enemy &= 0xFFFF0000;

		// Reverse of the move that history.peek(1) returns; a candidate equal to it would undo
		// that move.
		int repeatMove = getLastMoveDst();
		for (int i = 0; i < n; i++) {
			int nOrder = 0;

			int nP = nOrder;
			int oneMove = space[i] & 0xFFFF;
			int src = oneMove >> 8;
			int dst = oneMove & 0xFF;
			int nIndex = board[oneMove >> 8] & 0xFF;

			// King moves that isSafeMove accepts get 202 on 8 columns or 201 otherwise, or 101 if
			// the king has not moved yet. nOrder here is a distance measure; on 9 columns, a king
			// going to x = 3, y = 2 gives |6 - 7| + |4 - 7| = 4.
			if (src == posKing) {
				if (isSafeMove(bSide, src, dst)) {
					nP = (MAX_COL == 8) ? 202 : 201;
					if (st.nMoveCount[nIndex] == 0)
						nP = 101;

					if (MAX_COL == 9) {
						int y1 = dst >> 4;
						int x1 = dst & 15;

						nOrder = x1 * 2 - 7;
						if (nOrder < 0)
							nOrder = -nOrder;

						int nABS = y1 * 2 - 7;
						if (nABS < 0)
							nABS = -nABS;

						nOrder += nABS;
					} else {
						int y1 = dst >> 4;
						int x1 = dst & 15;

						nOrder = x1 * 2 - 10;
						if (nOrder < 0)
							nOrder = -nOrder;

						int nABS = y1 - 4;
						if (nABS < 0)
							nABS = -nABS;

						nOrder += nABS;
					}
				}
			} else {
				// Units whose lines pass through the source or destination; a move can only stop
				// the check if every attacker is among them.
				int bitLocal = moveLine[dst] | moveLine[src];
				int enPassantPos = 0;

				// en passant capture
				if ((MAX_COL == 8) && (board[src] & 0x700) == State_C.UT_PAWN && (board[dst] == 0)
						&& (src & 0xf0) != (dst & 0xf0)) {
					// Square of the pawn taken en passant: the destination's column nibble with
					// the source's row nibble.
					enPassantPos = (src & 0xf) | (dst & 0xf0);
					bitLocal = bitLocal | moveLine[(src & 0xf) | (dst & 0xf0)];
				}

				if ((enemy & bitLocal) == enemy) {
					// canMakeSafePoint plays the move out and tests that no listed attacker still
					// reaches the king; a working blocker or capture scores 202 minus the moving
					// piece's priority.
					if (canMakeSafePoint(bSide, src, dst, bitLocal, posKing, st.U, enPassantPos)) {
						nP = 202 - st.getPriority((board[src] >> 8) & 7);
					}

					if (MAX_COL == 8) {
						int y1 = dst >> 4;
						int x1 = dst & 15;

						nOrder = x1 * 2 - 7;
						if (nOrder < 0)
							nOrder = -nOrder;

						int nABS = y1 * 2 - 7;
						if (nABS < 0)
							nABS = -nABS;

						// On 8 columns the order favours central squares: with x and y from 0 to
						// 7, the sum |2x - 7| + |2y - 7| runs from 2 to 14, so 15 minus it gives
						// 13 at the centre and 1 in a corner.
						nOrder = 15 - (nOrder + nABS);
					}

				}
			}

			if (nP > 100) {
				int k = board[dst];
				if (k != 0) {
					// Capture bonus: the captured priority minus the mover's priority, floored at
					// -20, plus 21, so every capture of an escape adds at least 1.
					nP = nP + Math.max(-20, st.getPriority((k >> 8) & 7) - st.getPriority((board[src] >> 8) & 7)) + 21;
				}

				// 기왕에 둔장중 반복을 시킬 필요는 없다.
				if (repeatMove == oneMove) {
					nP = 101;
				}

				nOver100++;
				if (!bSeekComplete) {
					return 1;
				}
			}

			// priority | order | move, sorted descending below
			space[i] = (nP << 20) | (nOrder << 16) | (oneMove);
		}

		qksort(space, 0, n - 1);
		return nOver100;
	}

	boolean canWin(boolean bSide) {
		return true;
	}

	/**
	 * seekMinMax reads the low 16 bits of the result as the number of leading moves in space to
	 * search and passes nCutOff; this body reports none.
	 */
	int heuristic(boolean bSide, int[] space, int nOrg, int nCutOff)
	{
		return 0;
	}

	/**
	 * _diffCalcMove adds the result to its node count, so an implementation is expected to return
	 * how many moves it appended to tmpmove through nCount.
	 */
	int findMoveList(int nIndex, boolean bRecalc) {
		return 0;
	}

	boolean isPinMove(boolean bSide, int iUnit, int src, int dst, int posEnemyKing) {
		return false;
	}

	boolean verifyMovePath(int nType, int src, int dst, int outpos, int inpos) {
		return false;
	}

	int getMobileScore(boolean bSide) {
		return 0;
	}

	boolean isOpening() {
		return false;
	}

	boolean isEndGame(boolean bSide) {
		return false;
	}

	/**
	 * Scans bSide's units other than the king, highest index first, and reports the first live
	 * unit worth at least nCutOff that isSaferPosition rejects, storing its index in
	 * iLastMoveEffected.
	 */
	boolean findPeril(boolean bSide, int nCutOff) {
		int unitIndex = (bSide) ? 30 : 14;
		for (int i = 0; i < 15; i++) {
			if (st.U[unitIndex] < State.UT_DEAD // valid
			// dead unit is not included
					&& st.getRTValue(unitIndex) >= nCutOff)
			{
				int pos = st.U[unitIndex] & 0xFF;
				if (!isSaferPosition(bSide, unitIndex, pos)) {
					iLastMoveEffected = unitIndex;
					return true;
				}
			}
			unitIndex--;
		}
		return false;
	}

	boolean isEmpty(int ix, int iy) {
		int c = (ix << 4) | iy;

		// Recording the line even on an occupied square lets later changes to that square find
		// this unit.
		moveLine[c] |= _bitSrc;
		return (board[c] == 0);
	}

	/**
	 * Marks c as reached by the current unit and adds the move when the square is empty or holds
	 * an enemy (side bit 0x800 differs from _SideKey). An enemy target also sets its bit in
	 * bitLockOn. Only an empty square returns true, so a sliding scan goes on only past empty
	 * squares.
	 */
	boolean addmove(int c) {
		boolean added = false;

		int bdKey = board[c];

		groundZero[c] |= _bitSrc;
		moveLine[c] |= _bitSrc;

		if ((bdKey == 0) || (bdKey & 0x800) != _SideKey) {
			tmpmove[nCount++] = (_SrcLoc | c);
			if (bdKey != 0) {
				bitLockOn[_iSrc] |= (1 << (bdKey & 0xFF));
			}

			if (bdKey == 0) {
				added = true;
			}
		}

		return added;
	}

	boolean addmove(int ix, int iy) {
		boolean added = false;

		int c = (ix << 4) | iy;
		int bdKey = board[c];

		groundZero[c] |= _bitSrc;
		moveLine[c] |= _bitSrc;

		if ((bdKey == 0) || (bdKey & 0x800) != _SideKey) {
			tmpmove[nCount++] = (_SrcLoc | c);
			if (bdKey != 0) {
				bitLockOn[_iSrc] |= (1 << (bdKey & 0xFF));
			}

			if (bdKey == 0) {
				added = true;
			}
		}

		return added;
	}

	boolean isEmpty(int c)
	{
		moveLine[c] |= _bitSrc;
		return (board[c] == 0);
	}

	boolean verifyMove(int nType, int src, int dst) {
		return false;
	}

	boolean isEnemy(boolean bSide, int pos) {
		int c = board[pos];
		return (c != 0) && ((bSide && (c < 0x800)) || (!bSide && (c >= 0x800)));
	}

	/**
	 * True when no enemy reaches pos. It is false when enemies reach pos and no friendly unit
	 * covers it, or when any reaching enemy has a higher getRTValue than the unit at nIndex.
	 */
	boolean isSaferPosition(boolean bSide, int nIndex, int pos) {
		boolean result = true;

		int gz = groundZero[pos];
		int enemy, backup;
		int i = 0;
		if (bSide) {
			enemy = gz & 0xFFFF;
			backup = gz & 0xFFFF0000;
		} else {
			i = 16;
			enemy = gz & 0xFFFF0000;
			backup = gz & 0x0000FFFF;
		}

		if (enemy == 0) {
			return result;
		}

		if (backup == 0) {
			return false;
		}

		int cmp = st.getRTValue(nIndex);
		for (int n = 0; n < 15; n++, i++) {
			if ((enemy & (1 << i)) != 0 && st.getRTValue(i) > cmp) // Enemy
																	// piece is
																	// greater
			{
				return false;
			}
		}

		return result;
	}

	boolean isSafePosition(boolean bSide, int pos) {
		int enemy = groundZero[pos];
		if (bSide)
			enemy &= 0xFFFF;
		else
			enemy &= 0xFFFF0000;

		return (enemy == 0);
	}

	boolean isBackupedPosition(boolean bSide, int iUnit, int pos) {
		boolean backed = true;
		int ally = groundZero[pos];
		if (bSide)
			ally &= 0xFFFF0000;
		else
			ally &= 0xFFFF;

		// Only units other than iUnit count as backup, so a unit does not defend itself.
		return (ally & (~(1 << iUnit))) == 0 ? false : backed;
	}

	boolean isKingSafe(boolean bSide) {
		int pos = st.getKingPos(bSide);
		return isSafePosition(bSide, pos);
	}

	/**
	 * Checks a king move against attackers of the destination plus units whose lines pass the
	 * vacated source square, which the move could open. The move is made on the board only, and
	 * verifyMove is asked for each of those units; the unit standing on dst is skipped because it
	 * would be captured.
	 */
	boolean isSafeMove(boolean bSide, int src, int dst) {
		boolean bResult = true;
		int i = 0;
		int enemy = groundZero[dst] | moveLine[src];

		if (bSide) {
			enemy &= 0xFFFF;
		} else {
			// Unsigned shift moves units 16–31 down to bits 0–15 so n + 16 indexes them.
			enemy = enemy >>> 16;
		}

		if (enemy == 0) {
			return true;
		}

		int oldboard = board[dst];

		board[dst] = board[src];
		board[src] = 0;

		if (!bSide) {
			i = 16;
		}

		for (int n = 0; n < 16 && enemy != 0; n++, enemy = enemy >> 1) {
			if ((enemy & 0x1) != 0) {
				int eSrc = st.U[i + n] & 0xFF;
				int nType = st.U[i + n] & 0xFF00;

				if (eSrc != dst) {
					if (verifyMove(nType, eSrc, dst)) {
						bResult = false;
						break;
					}
				}
			}
		}

		board[src] = board[dst];
		board[dst] = oldboard;

		return bResult;
	}

	/**
	 * A unit that a king's line already passes is never treated as pinnable. Otherwise each enemy
	 * unit kept by the width-specific mask whose line crosses the unit's square is asked, through
	 * verifyMovePath with that square as outpos, whether it could reach the unit's own king.
	 */
	boolean canbePin(boolean bSide, int iUnit) {
		if (iUnit < 0) {
			return false;
		}

		int src = st.U[iUnit] & 0xFF;

		int eml = moveLine[src];

		int nIndex = 16;

		if (((eml & 0x80008000) != 0))
		{
			return false;
		}

		if (MAX_COL == 8) {
			eml &= 0x73007300;
		} else {
			eml &= 0x7f807f80;
		}

		if (bSide) {
			eml &= 0xFFFF;
			nIndex = 0;
		} else
			eml &= 0xFFFF0000;

		int posKing = st.U[bSide ? 31 : 15] & 0xFF;

		if (eml > 0) {
			for (int n = 0; n < 16; n++, nIndex++) {
				if ((eml & (1 << nIndex)) != 0) {
					if (verifyMovePath(st.U[nIndex] & 0x700, st.U[nIndex] & 0xFF, posKing, src, 0xFF)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * True if any of bSide's units, other than the king, that is under attack can be pinned
	 * according to canbePin.
	 */
	boolean findPerilPin(boolean bSide, int nCutOff) {
		int unitIndex = 0;
		int ekey;

		if (bSide) {
			unitIndex = 30;
			ekey = 0xffff;
		} else {
			unitIndex = 14;
			ekey = 0xffff0000;
		}

		for (int i = 0; i < 15; i++) {
			if (st.U[unitIndex] < State.UT_DEAD) // valid
			// dead unit is not included
			{
				int pos = st.U[unitIndex] & 0xFF;
				int enemy = groundZero[pos] & ekey;
				if (enemy != 0) {
					if (canbePin(bSide, unitIndex)) {
						return true;
					}
				}
			}
			unitIndex--;
		}

		return false;
	}

	/**
	 * Rebuilds board from st.U, so board has to be refreshed this way whenever units are placed
	 * other than through pushMove and popMove.
	 */
	void getState() {
		int i;
		for (i = 0; i < board.length; i++) {
			board[i] = 0;
		}

		for (i = 0; i < 32; i++) {
			if (st.U[i] < State.UT_DEAD) // valid
										// dead unit is not included
			{
				int pos = st.U[i] & 0xFF;
				int nType = st.U[i] & 0xFF00;

				board[pos] = nType | i;
			}
		}
	}

	// correct position or refute
	int doMove(int ix, int iy) {
		// Plays the first entry of move whose destination is (ix, iy), so at most one candidate
		// per destination is ever chosen. It returns -1 when none matches or when, on 9 columns
		// with the king not attacked, the move would repeat a position.
		int pos = (ix << 4) | iy;
		int oneMove;
		int i = 0;

		for (i = 0; i < nCount; i++) {
			if ((move[i] & 0xff) == pos) {
				oneMove = move[i];
				int srcpos = (oneMove >> 8) & 0xff;
				int dstpos = oneMove & 0xff;

				boolean bSide;
				if ((board[srcpos] & 0xff) >= 16)
					bSide = true;
				else
					bSide = false;

				if (board[dstpos] != 0) {
					history.setMarked();
				}

				oneMove = attachInfo(oneMove);

				if ((MAX_COL == 9) && isKingSafe(bSide) && isStalematingMove(oneMove)) {
					return -1;
				} else {
					pushMove(srcpos, pos);
				}

				return oneMove;
			}
		}

		return -1;
	}

	/**
	 * Info bits are attached after the NULL_MOVE test so a pass stays 0xFFFF; pushMove looks only
	 * at the low 16 bits anyway.
	 */
	int doMove(int oneMove) {
		if (oneMove != NULL_MOVE) {
			oneMove = attachInfo(oneMove);
		}

		if (board[oneMove & 0xff] != 0) {
			history.setMarked();
		}

		pushMove(oneMove);
		return oneMove;
	}

	void doMoveExt(int oneMove) {
		if ((oneMove & State.MV_PROMOTE) == State.MV_PROMOTE) {
			// Moves the four type bits that attachInfo put at bits 16–19 back into type position:
			// board value 0x0210 yields 0x20000 in the move and 0x200 here.
			typePromote = (oneMove >> 8) & 0xf00;

			history.setMarked();
			pushMove(oneMove);
		} else {
			typePromote = 0x200;

			if (board[oneMove & 0xff] != 0) {
				history.setMarked();
			}

			pushMove(oneMove);
		}
	}

	int attachInfo(int oneMove) {
		int src = (oneMove >> 8) & 0xff;
		int dst = oneMove & 0xff;

		// Keeps the 16-bit move and adds four bits of the moving unit's type at bit 16.
		// MV_CAPTURE flags a capture.
		int i = (0xFFFF & oneMove) | ((board[src] << 8) & 0xf0000);

		if (board[dst] != 0) {
			i = i | State.MV_CAPTURE;
		}

		return i;
	}

	int getLastMove() {
		int dp;
		if (!history.isEmpty()) {
			_action ac = history.peek();
			dp = ac.dp;
		} else {
			dp = -1;
		}

		return dp;
	}

	/**
	 * Returns the entry from history.peek(1) with source and destination swapped, or 0xFFFF when
	 * there is none.
	 */
	int getLastMoveDst() {
		_action ac = history.peek(1);
		return (ac != null) ? ((ac.dp << 8) | ac.sp) : 0xFFFF;
	}

	int pushMove(int oneMove)
	{
		if ((oneMove & 0xFFFF) == NULL_MOVE) // Won't work this move
		{
			history.push(255, 0, 255, 0, Arrays.hashCode(st.U));
			return 0;
		}
		else
		{
			return pushMove((0xFF00 & oneMove) >> 8, oneMove & 0xFF);
		}
	}
	
	/**
	 * Updates board, then st.updateMove, then pushes the history entry with a hash of st.U taken
	 * after the move, which history.isRepeated relies on. It returns st._getUnit for the captured
	 * unit, or 0, which seekMinMax adds up as the material won along a line.
	 */
	int pushMove(int srcpos, int destpos)
	{
		int nFV = 0; // removed value

		int srcvalue = board[srcpos]; // Source value
		int destvalue = board[destpos]; // Enemy value
		board[srcpos] = 0; // Erase source value
		board[destpos] = srcvalue; // Move source value to destination

 		if (destvalue > 0)
		{
			nFV = st._getUnit(destvalue & 0xFF);
		}

		boolean bM = st.updateMove(srcvalue & 0xFF, destpos, true); // Updating
		history.push(srcpos, srcvalue, destpos, destvalue, Arrays.hashCode(st.U));

		if (bM)  {
			history.setMarked(); // force setMarked
		}

		return nFV;
	}

	/**
	 * Undoes the top entry in reverse order: restores both squares, revives any captured unit and
	 * moves the unit back in st. Pass entries only come off the stack.
	 */
	boolean popMove() {
		boolean popped = false;

		if (!history.isEmpty()) {
			_action ac = history.pop();

			if (ac.sp != ac.dp) {
				board[ac.sp] = ac.sv;
				board[ac.dp] = ac.dv;

				if (ac.dv > 0) {
					st.revive(ac.dv & 0xFF); //Enemy Change to original value
				}

				st.updateMove(ac.sv & 0xFF, ac.sp, false);
			}
			
			popped = true;
		}
		return popped;
	}

	/**
	 * Lays out all units in st, rebuilds board, rescores, and clears the root move table and every
	 * killer slot before a search.
	 */
	void initAI() {
		st.laydownAll();
		getState();
		st.recalcScore();
		mvTable.removeAllElements();
		mvTable.instantiate();

		// clear killer table
		for (int i = 0; i < 10; i++) {
			_killermove[i][0] = _killermove[i][1] = -1;
		}
	}

	void insert(int nodeValue, int oneMove) {
		Ai_hash hs = mvTable.push();
		hs.hash = oneMove;
		hs.value = nodeValue;
	}

	/**
	 * The first popped entry is the main choice. While entries remain and a roll falls under the
	 * error ratio, it takes the next entry instead, halving the ratio each time: with ratio 40 the
	 * chances are 40 %, then 20 %. It stops once an entry is more than 256 below the first value,
	 * then empties the table. It returns 0 when nothing was recorded.
	 */
	int selectOneMove() {
		int err = AI_PARAM_ER; // error ratio

		Ai_hash hs = mvTable.pop();
		if (hs != null) {
			int nBestValue = hs.value;
			nExpectedScore = nBestValue;
			int hash = hs.hash;

			while (mvTable.nSize > 0 && (getRnd(100)) < err) {
				err /= 2;

				hs = mvTable.pop();

				// make risk for blundering
				if (nBestValue - hs.value > 256) {
					break;
				}

				hash = hs.hash;
				nExpectedScore = hs.value;
			}

			mvTable.nSize = 0;
			return hash;
		} else {
			return 0;
		}
	}

	/**
	 * With MaxDepth -1 the root is never expanded, so the result reaches -AI_MAX only when the
	 * king is attacked and saveKing finds no escape; otherwise it is a static score.
	 */
	boolean isCheckMated(boolean bSide) {
		set_ai_param(null); 			// Neutral parameter

		return (findBestMove(bSide, 0, -1) <= -AI_MAX);
	}

	void set_ai_param(s_player player) {
		AI_PARAM_AT = 100;
		AI_PARAM_DF = 100;
		AI_PARAM_MT = 100;
		AI_PARAM_ER = 0; // default error ratio 0%
		AI_PARAM_LEVEL = 1;

		if (player != null) {
			AI_PARAM_LEVEL = player.ai;

			AI_PARAM_AT = player.at;
			AI_PARAM_DF = player.df;

			// Example: mt 5000 gives AI_PARAM_MT 100.
			AI_PARAM_MT = player.mt / 50;
			AI_PARAM_ER = player.er;
		}
	}

	boolean isStalemated() {
		return history.isRepeated();
	}

	/**
	 * Pushes the move, reads history.isRepeated() for the repetition/stalemate test, and pops again; board
	 * and state end unchanged.
	 */
	boolean isStalematingMove(int oneMove) {
		pushMove(oneMove);
		boolean bStaleMated = history.isRepeated();
		popMove();
		return bStaleMated;
	}

	/**
	 * Only the first 160 squares are saved, which covers column nibbles 0 to 9.
	 */
	void _storeMLnZP()
	{
		System.arraycopy(moveLine, 0, _ML[nDepth], 0, 160);
		System.arraycopy(groundZero, 0, _ZP[nDepth], 0, 160);
		System.arraycopy(bitLockOn, 0, _LO[nDepth], 0, 32);
	}

	void _storeMove() {
		System.arraycopy(_move[nDepth], 0, _orgmove[nDepth], 0, _count[nDepth]);
		_orgcount[nDepth] = _count[nDepth];
	}

	void _restoreMLnZP() {
		System.arraycopy(_ML[nDepth], 0, moveLine, 0, 160);
		System.arraycopy(_ZP[nDepth], 0, groundZero, 0, 160);
		System.arraycopy(_LO[nDepth], 0, bitLockOn, 0, 32);
	}

	void _restoreMove() {
		_count[nDepth] = _orgcount[nDepth];
		System.arraycopy(_orgmove[nDepth], 0, _move[nDepth], 0, _count[nDepth]);
	}

	/**
	 * Full rebuild: bFirstSide's list goes into depth 0 and the other side's into depth 1. On
	 * 8-row boards the true-side king's list (bitKey 0x80008000) is generated again after the
	 * other side's bitmasks exist.
	 */
	void recalcMove(boolean bFirstSide) {
		for(int i = 0; i < moveLine.length; i++) {
			moveLine[i] = groundZero[i] = 0;
		}

		for(int i = 0; i < 10; i++) {
			_count[i] = 0;
		}

		_diffCalcMove(bFirstSide, 0, -1, -1);
		_diffCalcMove(!bFirstSide, 1, -1, -1);

		if (MAX_ROW == 8) {
			_diffCalcMove(bFirstSide, 0, 0x80008000, -1);
		}
	}

	/**
	 * Regenerates moves only for the units in bitKey, or for all of bSide's units when bitKey is
	 * -1. Entries starting at _AdditionalRemovePosition, at the last move's source, or at each
	 * affected unit's square are zeroed. findMoveList appends new ones, and qktrim packs the list
	 * so _count matches the non-zero prefix.
	 */
	void _diffCalcMove(boolean bSide, int nDepth, int bitKey, int lastmove) {
		int i = 0;
		// The depth parameter hides the field nDepth inside this method.
		boolean bInit = bitKey == -1;
		int unitMask;

		if (bSide) {
			unitMask = bitKey & 0xffff0000;
			i = 16;
		} else {
			unitMask = bitKey & 0x0000ffff;
		}

		if (unitMask==0) {
			return;
		}

		int nRealNode = _count[nDepth];
		nCount = nRealNode;
		tmpmove = _move[nDepth];

		if(_AdditionalRemovePosition >= 0) {
			nRealNode -= __removeSrcPos(tmpmove, (_AdditionalRemovePosition<<8), _count[nDepth]);
		}

		if(lastmove >= 0) {
			nRealNode -= __removeSrcPos(tmpmove, (0xff00 & lastmove), _count[nDepth]);
		}

		for (int j = 0; j < 16; j++, i++) {
			if ((unitMask & (1 << i)) != 0) {
				if (!bInit) {
					int srcpos = st.U[i] & 0xff;
					nRealNode -= __removeSrcPos(tmpmove, (srcpos << 8), _count[nDepth]);
				}

				nRealNode += findMoveList(i, false);
			}
		}

		qktrim(tmpmove, nCount);
		_count[nDepth] = nRealNode;
	}

	/**
	 * Clears the given unit bits from every square on the board, so those units' lines can be
	 * regenerated from scratch.
	 */
	void _removeMLnZP(int bitKey) {
		int i = ~bitKey;

		for (int c = 0; c < MAX_COL; c++) {
			int pos = (c << 4);
			for (int r = 0; r < MAX_ROW; r++, pos++) {
				moveLine[pos] = moveLine[pos] & i;
				groundZero[pos] = groundZero[pos] & i;
			}
		}
	}

	/**
	 * Zeroes positive entries of space whose source byte equals pos (already shifted left by 8)
	 * and returns how many were removed.
	 */
	int __removeSrcPos(int[] space, int pos, int n) {
		int r = 0;

		for (int i = 0; i < n; i++) {
			int c = space[i];
			if (c > 0 && (0xff00 & c) == pos) {
				space[i] = 0x0;
				r++;
			}
		}

		return r;
	}

	/**
	 * Largest exchange loss doFight predicts for any live unit of bSide if the enemy attacks it.
	 */
	int getMaxDamage(boolean bSide) {
		int nIndex;
		if (bSide) {
			nIndex = 16;
		} else {
			nIndex = 0;
		}

		int max = 0;
		for (int i = 0; i <= 15; i++, nIndex++) {
			if (st.U[nIndex] < State.UT_DEAD) // valid
			// dead unit is not included
			{
				int pos = st.U[nIndex] & 0xFF;
				int dmg = isDefendProfitable(bSide, nIndex, pos);
				if (dmg > max) {
					max = dmg;
				}
			}
		}

		return max;
	}

	int bitMajor;
	int bitTotalMajor;

	/**
	 * Combines the best attack of each of bSide's units. A second gain on a different target is
	 * added, but a repeat target is not. Example: 300 on X gives 300, 100 on Y gives 400, and 200
	 * on X adds nothing because X is already in bitTotalMajor.
	 */
	int getMaxHit(boolean bSide) {
		int nIndex = 0;
		bitTotalMajor = 0;

		if (bSide) {
			nIndex = 16;
		}

		int max = 0;
		for (int i = 0; i <= 15; i++, nIndex++) {
			if (st.U[nIndex] < State.UT_DEAD // valid dead unit is not included
					&& bitLockOn[nIndex] != 0) {
				int bounty = isAttackProfitable(bSide, nIndex, st.U);

				if (bounty > 0 && max > 0) {
					if ((bitMajor & bitTotalMajor) == 0) {
						max += bounty;
					}
				}

				if (bounty > max) {
					max = bounty;
				}

				bitTotalMajor |= bitMajor;
			}
		}

		return max;
	}

	int isDefendProfitable(boolean bDefendSide, int iUnit, int pos) {
		int gz = groundZero[pos];
		int backup, enemy;

		if (bDefendSide) {
			backup = gz & 0xFFFF0000;
			enemy = gz & 0xFFFF;
		} else {
			backup = gz & 0xFFFF;
			enemy = gz & 0xFFFF0000;
		}

		enemy = enemy & errorMask;

		return doFight(!bDefendSide, enemy, backup, pos, st.U, -1, MAX_DOGFIGHT);
	}

	/**
	 * Best gain for iUnit over its capturable targets, leaving the chosen target's bit in
	 * bitMajor. Targets whose capture isPinMove flags against the own king are skipped. Those
	 * flagged against the enemy king count their full RTValue, and the rest go through doFight.
	 */
	int isAttackProfitable(boolean bAttackSide, int iUnit, int[] U) {
		int bounty = 0;
		int bit = bitLockOn[iUnit];
		int src = st.U[iUnit] & 0xff;

		bitMajor = 0;

		int nIndex;
		int posKing;
		int posEnemyKing;

		if (bAttackSide) {
			nIndex = 15;
			posKing = st.U[31] & 0xff;
			posEnemyKing = st.U[15] & 0xff;
		} else {
			nIndex = 31;
			posKing = st.U[15] & 0xff;
			posEnemyKing = st.U[31] & 0xff;
		}

		for (int i = 15; i >= 0; i--, nIndex--) {
			int bitHit = (1 << nIndex);

			if (st.U[nIndex] < State.UT_DEAD // valid dead unit is not included
					&& (bit & bitHit) != 0) {
				int dst = st.U[nIndex] & 0xff;

				// A capturing king carries its king square to the target.
				if (iUnit == 15 || iUnit == 31) {
					posKing = dst;
				}

				if (!isPinMove(!bAttackSide, iUnit, src, dst, posKing)) {
					int dmg;

					if (isPinMove(bAttackSide, iUnit, src, dst, posEnemyKing)) {
						dmg = st.RTValue[nIndex];
					} else {
						int gz = groundZero[dst];
						int backup, enemy;
						if (!bAttackSide) {
							backup = gz & 0xFFFF0000;
							enemy = gz & 0xFFFF;
						} else {
							backup = gz & 0xFFFF;
							enemy = gz & 0xFFFF0000;
						}

						enemy = enemy & errorMask;

						dmg = doFight(bAttackSide, enemy, backup, dst, st.U,
								iUnit, MAX_DOGFIGHT);
					}

					if (dmg > bounty) {
						bounty = dmg;
						bitMajor = bitHit;
					}
				}
			}
		}

		return bounty;
	}

	/**
	 * Recursive exchange count on dst: bEnemySide captures with iUnit, or with the first valid
	 * attacker, scoring the victim's RTValue minus whatever the other side wins back by
	 * recapturing. Units are changed in U and board only for the recursion and restored
	 * afterwards. A negative result becomes 0 because the capturing side can decline; victim 100
	 * taken by a 300 unit that is recaptured gives 100 - 300, which becomes 0.
	 */
	int doFight(boolean bEnemySide, int enemy, int backup, int dst, int[] U,
			int iUnit, int nLimit) {
		if (enemy == 0) {
			return 0;
		} else {
			nLimit--;
			if (nLimit < 0) {
				return 0;
			}
		}

		int nIndex;
		int nLastIndex = board[dst] & 0xff;
		int dmg = st.RTValue[nLastIndex];

		if (iUnit < 0) {
			nIndex = _isValidGZ(bEnemySide, enemy, dst);
			if (nIndex == -1)
				return 0;
		} else {
			nIndex = iUnit;
		}

		int src = st.U[nIndex] & 0xff;

		int savedLast = U[nLastIndex];
		int savedUnit = U[nIndex];

		U[nLastIndex] = ((U[nLastIndex] & 0xffffff) | State.UT_DEAD); // mark
		U[nIndex] = (savedUnit & 0xffffff00) | dst; // move

		int srcBoard = board[src];
		int dstBoard = board[dst];
		board[src] = 0;
		board[dst] = srcBoard;

		// Units whose lines passed the capturer's old square may now reach dst; verifyMoveBit
		// confirms them before they join the defenders.
		int bitAddtinalBackup = st.getBitCombo(nIndex ^ 0x10) & moveLine[src];
		if (bitAddtinalBackup != 0) {
			backup = backup
					| verifyMoveBit(!bEnemySide, bitAddtinalBackup, dst, U);
		}

		if (backup != 0) {
			int bitAddtionalEnemy = st.getBitCombo(nIndex) & moveLine[src]
					& (~enemy);

			dmg -= doFight(!bEnemySide, backup,
					(bitAddtionalEnemy != 0) ? (enemy | verifyMoveBit(bEnemySide, bitAddtionalEnemy, dst, U)) : enemy,
					dst, U, -1, nLimit);
		}

		board[src] = srcBoard;
		board[dst] = dstBoard;

		U[nLastIndex] = savedLast;
		U[nIndex] = savedUnit;

		if (dmg < 0)
			dmg = 0;

		return dmg;
	}

	/**
	 * Returns the subset of bitKey's units on bSide that are alive and can move to dst, using
	 * their global bit positions.
	 */
	int verifyMoveBit(boolean bSide, int bitKey, int dst, int U[]) {
		int i;
		if (bSide) {
			i = 16;
		} else {
			i = 0;
		}

		int bitVerified = 0;
		for (int n = 0,  bitKey1 = ((bSide) ? (bitKey >>> 16) : bitKey) & 0xffff; n < 16 && bitKey1 != 0; 
				n++, i++,   bitKey1 >>>= 1) {
			int c = U[i];
			if (c < State.UT_DEAD && (bitKey1 & 1) != 0 && verifyMove(0xff00 & c, c & 0xff, dst)) {
				bitVerified = bitVerified | (1 << i);
			}
		}
		return bitVerified;
	}

	boolean verifyMoveBitFast(boolean bSide, int bitKey, int dst, int U[]) // for
																			// quick
																			// test
	{
		boolean verified = false;
		int i;
		if (bSide) {
			i = 16;
		} else {
			i = 0;
		}

		for (int n = 0,  bitKey1 = ((bSide) ? (bitKey >>> 16) : bitKey) & 0xffff; n < 16 && bitKey1 != 0; 
				n++, i++,  bitKey1 >>>= 1) {
			int c = U[i];
			if (c < State.UT_DEAD && (bitKey1 & 1) != 0 && verifyMove(0xff00 & c, c & 0xff, dst)) {
				verified = true;
				break;
			}
		}

		return verified;
	}

	/**
	 * Plays the move on board, with en passant and captured units marked dead in st.U, then tests
	 * whether any of !bSide's units in bitKey still reaches gzPos. All changes are reverted before
	 * it returns.
	 */
	boolean canMakeSafePoint(boolean bSide, int src, int dst, int bitKey, int gzPos, int[] U, int enPassantPos) {
		boolean bSafe = false;

		int oldBoard = board[dst];
		int oldEnPassantBoard = 0;

		board[dst] = board[src];
		board[src] = 0;

		if (enPassantPos != 0) {
			oldEnPassantBoard = board[enPassantPos];
			st.U[oldEnPassantBoard & 0xff] |= State.UT_DEAD;
			board[enPassantPos] = 0;
		}

		if (oldBoard != 0) {
			st.U[oldBoard & 0xff] |= State.UT_DEAD;
		}

		if (!verifyMoveBitFast(!bSide, bitKey, gzPos, U)) {
			bSafe = true;
		}

		if (oldBoard != 0) {
			st.U[oldBoard & 0xff] &= 0xf7ffffff;
		}

		if (enPassantPos != 0) {
			board[enPassantPos] = oldEnPassantBoard;
			st.U[oldEnPassantBoard & 0xff] &= 0xf7ffffff;
		}

		board[src] = board[dst];
		board[dst] = oldBoard;

		return bSafe;
	}

	/**
	 * Returns the index of the first live unit of bSide in bitKey that may capture on dst and that
	 * isPinMove does not flag, or -1. On 9 columns a cannon qualifies only if the target is not a
	 * cannon and verifyMove allows the path.
	 */
	int _isValidGZ(boolean bSide, int bitKey, int dst) {
		int i;
		if (bSide) {
			i = 16;
		} else {
			i = 0;
		}

		int posKing = st.U[i + 15] & 0xff;

		for (int n = 0, bitKey1 = ((bSide) ? (bitKey >>> 16) : bitKey) & 0xffff; n < 16 && bitKey1 != 0; n++, i++, bitKey1 >>>= 1) {
			int c = st.U[i];
			if (c < State.UT_DEAD && (bitKey1 & 1) != 0) {
				int src = c & 0xff;

				if ((MAX_COL != 9) || (c & 0x700) != State_J.UT_CANNON
						|| (board[dst] & 0x700) != State_J.UT_CANNON && verifyMove(State_J.UT_CANNON, src, dst)) {
					if (n == 15)
						posKing = dst;

					if (!isPinMove(!bSide, i, src, dst, posKing)) {
						return i;
					}
				}
			}
		}

		return -1;
	}

	// move non-zero entries to the front
	void qktrim(int[] _array, int n)
	{
		int ilo, ihi;
		ilo = 0;
		ihi = n - 1;

		int pivot = 0;
		for (;;) {
			while (ilo < ihi && (_array[ilo] != 0)) {
				ilo++;
			}

			for (; ihi > ilo; ihi--) {
				pivot = _array[ihi];
				if (pivot != 0) {
					break;
				}
			}

			if (ilo >= ihi) {
				return;
			}

			_array[ilo] = pivot;
			_array[ihi] = 0x0;
		}
	}

	// descending three-way quick sort
	void qksort(int[] _array, int ilo, int ihi)
	{
		if (ilo < ihi) {
			int ulo, uhi, ieq;
			int pivot, tempEntry;

			pivot = _array[(ilo + ihi) >> 1];
			ulo = ieq = ilo;
			uhi = ihi;

			while (ulo <= uhi) {
				if (_array[uhi] < pivot) {
					uhi--;
					continue;
				}

				tempEntry = _array[ulo];
				_array[ulo] = _array[uhi];
				_array[uhi] = tempEntry;

				if (_array[ulo] > pivot) {
					tempEntry = _array[ieq];
					_array[ieq] = _array[ulo];
					_array[ulo] = tempEntry;
					ieq++;
				}

				ulo++;
			}

			qksort(_array, ilo, ieq - 1);
			qksort(_array, uhi + 1, ihi);
		}
	}

	/**
	 * Current ply; findBestMove sets it to -1 so the root call raises it to 0.
	 */
	int nDepth = 0;
	int AVG_DEPTH = 0;

	synchronized int findBestMove(boolean bSide, int AvgDepth, int MaxDepth)
	{
		MAX_DEPTH = MaxDepth;
		AVG_DEPTH = AvgDepth;

		// Must be -1 so the first seekMinMax increment gives depth 0.
		nDepth = -1;
		nCurrentMove = history.nSize;

		initAI();

		recalcMove(bSide);
		
		typePromote = 0x200;
		if (bSide)
		{
			typePromote |= 0x800;
		}

		int alpha = -AI_MAX; // Alpha: value refers to MIN player
		int beta = AI_MAX; // Beta: value refers to MAX

		errorMask = -1; // enable any unit

		// Error mode: below level 25 and with a UI attached, it switches on when both rolls
		// succeed. At level 5, getRnd(20) is at most 10 with chance 11/20, then the 0–99 roll must
		// fall under AI_PARAM_ER.
		if (AI_PARAM_LEVEL < 25 && ui != null && getRnd(AI_PARAM_LEVEL + 15) <= 10 && getRnd(100) < AI_PARAM_ER)
		{
			errorMask = (MAX_COL==8)?0xb0ffb0ff:0xe07fe07f; // error mode!!!
		}

		bOpeningMode = isOpening();
		bEndGame = isEndGame(bSide); // end game
		bAISide = bSide; // AI move is requested..

		bTouchDown = false; // for check elapse
		alpha = Math.max( -AI_MAX, alpha);
		beta = Math.min(AI_MAX, beta);

		bThreadStop = false;

		return seekMinMax(bSide, alpha, beta, NULL_MOVE, 0, 0, false); // return best value so far
	}
	
	/**
	 * Negamax with alpha-beta: scores are from bSide's view and each child is negated. bTouchDown
	 * tells the caller whether this node returned without expanding (leaf, table hit or mate), in
	 * which case a null-window result needs no re-search. nFightValue carries the material balance
	 * along the line, and nExtend counts extra plies granted.
	 */
	int seekMinMax(boolean bSide, int alpha, int beta, int lastmove, int nExtend, int nFightValue, boolean bFineSeek) // both kings are alive and bSide's turn
	{
		boolean bKingLock = false;
		int killerMove = 0;
		int nMinMax = -AI_MAX - 100;

		int n3DepthCheckMateNode = 0;

		int nCutOff = 0; // be careful the search tree is too large for zero or negative branch
		bTouchDown = false;

		if (bThreadStop)
		{
			throw new RuntimeException("Stop Thinking");
		}

		if (nDepth > AVG_DEPTH && bSide != bAISide) {
			nCutOff = 200;
		}

		nDepth++; // need to one play stack

		if (nDepth > 0) {
			// The stored value is from the side to move at nPly, so it is negated when the ply
			// parity differs. Mate scores are shortened by the current depth: a stored AI_MAX - 6
			// found at depth 2 returns AI_MAX - 9.
			Ai_hash pTP = tpTable.seekHash(history.peek().h, nDepth, AVG_DEPTH - nDepth);
			if (pTP != null && pTP.nDepth <= 0) {
				nDepth--;

				bTouchDown = true;

				// check away from final destination in terms of n nodes
				int nMyValue;
				if (((pTP.nPly ^ history.nSize) & 0x1) == 0) nMyValue = pTP.value; else nMyValue = -pTP.value;

				int nABS = nMyValue;
				if (nABS < 0)
					nABS = -nABS;

				if (nABS > AI_MAX - 20) {
					nMinMax = AI_MAX - (AI_MAX - nABS) - nDepth - 1;
					if (nMyValue > 0) {
						return nMinMax;
					} else {
						nMinMax = -nMinMax;
						return nMinMax;
					}
				} else {
					nMinMax = nMyValue;
				}

				return nMinMax;
			}
		}

		if (nDepth > 0) {
			// The list for the side moving two plies down starts from that side's list at the
			// parent's parent, then gets rebuilt only where the last move changed things.
			System.arraycopy(_move[nDepth - 1], 0, _move[nDepth + 1], 0, _count[nDepth - 1]);
			_count[nDepth + 1] = _count[nDepth - 1];
		}

		// Must precede _diffCalcMove, which edits _move[nDepth] in place, so _restoreMove can undo
		// it on every return path.
		_storeMove();

		iLastMoveEffected = -1; // reset to be sure

		if (lastmove != NULL_MOVE) {
			// Units whose lines touch either square of the last move, plus any extra bits queued
			// in _AdditionalBitKey, which is consumed here.
			int bitKey = moveLine[(lastmove >> 8) & 0xff] | moveLine[lastmove & 0xff] | _AdditionalBitKey;
			_AdditionalBitKey = 0;

			_removeMLnZP(bitKey);

			_diffCalcMove(!bSide, nDepth + 1, bitKey, lastmove);
			_diffCalcMove(bSide, nDepth, bitKey, lastmove);

			_AdditionalRemovePosition = -1;

			// The mover left its own king attacked, so this node scores a win for bSide, larger
			// for shorter lines, and the caller sees the move as lost.
			if (!isKingSafe(!bSide)) {
				_restoreMove();

				nDepth--;
				bTouchDown = true;
				nMinMax = AI_MAX - nDepth; // explore the shortest mate length

				return nMinMax;
			}

			// Extends the search when a valuable unit is in danger after a line that already lost
			// at least 256.
			if (findPeril(bSide, 256) && nDepth > AVG_DEPTH + nExtend && nFightValue <= -256) {
				nCutOff = 200;
				nExtend++;
			}

			// Pin check
			if (AVG_DEPTH >= 2 && nDepth > AVG_DEPTH + nExtend && findPerilPin(!bSide, 0)) {
				nExtend++;
				nCutOff = 100;
			}
		}

		if (bFineSeek && MAX_COL == 8) {
			nCutOff = Math.min(100, nCutOff);
		}

		int node = _count[nDepth];

		if (isKingSafe(bSide)) {
			boolean bExpand = false;

			if (nDepth <= MAX_DEPTH && (nDepth - nExtend) <= AVG_DEPTH)
			{
				node = heuristic(bSide, _move[nDepth], node, nCutOff);
				// Moves kept by heuristic are searched, and within AVG_DEPTH the node is expanded
				// even when none are kept. On 8 columns a node with no moves while the king is not
				// attacked scores 0 as a draw.
				if (node != 0 || nDepth <= AVG_DEPTH) {
					node = node & 0xffff;

					if (MAX_COL == 8 && node == 0) {
						if (nDepth == 0) {
							insert(0, NULL_MOVE);
						}

						_restoreMove();

						bTouchDown = true;
						nDepth--;

						return 0; // draw for chess
					}

					bExpand = true;
				}
			}

			if (!bExpand) {
				// leaf: no legal move at the root is recorded as a pass
				if (MAX_DEPTH == -1 && heuristic(bSide, _move[0], node, 0) == 0) {
					insert(0, NULL_MOVE);
				}

				_restoreMove();

				nDepth--;
				bTouchDown = true;
				// Static score: material from st, the best capture gain and mobility.
				nMinMax = st.getScore(bSide) + getMaxHit(bSide) + getMobileScore(bSide);

				return nMinMax;
			}
		} else {
			// In check only escaping moves are searched, and every reply below is searched with a
			// full window.
			node = saveKing(bSide, _move[nDepth], node, true);
			bKingLock = true;

			bFineSeek = true;

			if (node == 0) {
				if (nDepth == 1 && AVG_DEPTH > 0) {
					nCheckRate = 100;
				}

				_restoreMove();

				nDepth--;
				bTouchDown = true;
				// No escape: mated, with deeper mates scoring higher so that losing later is
				// preferred.
				nMinMax = -AI_MAX + (nDepth); // prefer long length of mate

				return nMinMax;
			} else if (nDepth >= AVG_DEPTH) // MAX NODE나 MIN NODE의 끝공간에서 확장
			{
				nExtend += 2;
			} else {
				nExtend = 1;
			}

			if (nDepth > MAX_DEPTH) {
				_restoreMove();

				nDepth--;
				bTouchDown = true;
				nMinMax = st.getScore(bSide) + getMaxHit(bSide) + getMobileScore(bSide);

				return nMinMax;
			}
		}

		// Snapshot taken after this node's lists are current; each child's changes are undone by
		// restoring it.
		_storeMLnZP();

		node = node & 0xffff;

		if (nDepth == 0 && ui != null) {
			nProgress = 0;
			nProgressTotal = node + 1;
		}

		for (int j = 0; j <= node; j++) {
			if (nDepth == 0) {
				nProgress = j + 1;
			}

			int oneMove;

			// The extra iteration tries a pass on 9 columns when the king is not attacked.
			if (j == node) {
				if (MAX_COL != 9 || bKingLock) {
					continue;
				}

				// for struggle death
				oneMove = NULL_MOVE;
			} else {
				oneMove = _move[nDepth][j] & 0xffff;
			}

			if (nDepth == 0)
				nCheckMateNode = 0;

			int nNewFightValue = nFightValue + pushMove(oneMove);

			int score;

			// On 8 columns a repeated position scores AI_MAX + 100 for the mover, negated when the
			// normal-score comparison matches bSide, so the side that is ahead avoids the
			// repetition. On other boards repeats are skipped unless the king is attacked.
			if ((MAX_COL == 8 && history.isRepeated()) || (MAX_COL != 8 && !bKingLock && history.isRepeated())) {
				// alpha-beta cut off for Stalemate
				if (MAX_COL != 8) {
					_restoreMLnZP();
					popMove();
					continue;
				} else {
					score = AI_MAX + 100;
					if ((st.nNormalWhiteScore > st.nNormalBlackScore) == bSide) // 쌍방이 비겼는데 내가 우세하다면
					{
						score = -score;
					}
				}
			} else
			{
				if (bFineSeek) {
					score = -seekMinMax(!bSide, -beta, -alpha, oneMove, nExtend, -nNewFightValue, true);
				} else {
					// Null-window probe; a result strictly between alpha and beta from a node that
					// expanded is searched again with the full window. The move is popped and
					// pushed again so the child recomputes from a clean state.
					score = -seekMinMax(!bSide, -alpha - 1, -alpha, oneMove, nExtend, -nNewFightValue, false);
					if (!bTouchDown && score > alpha && score < beta) {
						_restoreMLnZP();
						popMove();

						pushMove(oneMove);

						if (ui != null && nDepth == 0) {
							nCheckMateNode = 0;
						}

						score = -seekMinMax(!bSide, -beta, -score, oneMove, nExtend, -nNewFightValue, nDepth >= AVG_DEPTH);
					}
				}
			}

			// restore history
			_restoreMLnZP();
			popMove();

			// Depth-1 replies that end in a quick mate are counted for nCheckRate.
			if (nDepth == 1 && score < -AI_MAX + 10) {
				nCheckMateNode++;
			}

			if (nDepth == 3 && score < -AI_MAX + 10) {
				n3DepthCheckMateNode++;
			}

			if (score > nMinMax) {
				killerMove = oneMove;
				nMinMax = score;

				if (nDepth == 0) {
					if (oneMove != NULL_MOVE || st.getScore(bSide) < score) {
						// The root move is stored with nCheckRate in the bits above the move, and
						// a pass only when it beats the static score.
						insert(score, (nCheckRate << 16) | oneMove);
					}
				}
			}

			if (score > alpha)
				alpha = score;
			if (alpha >= beta)
				break; // Search is cut off
		}

		_restoreMove();
		
		if (nDepth == 1) {
			// Percentage of this node's iterations that ended in a quick mate: 2 out of node 4 (5
			// iterations) gives 40.
			nCheckRate = nCheckMateNode * 100 / (node + 1);
		}

		if (nDepth == 3 && alpha > -AI_MAX + 10 && (n3DepthCheckMateNode > node / 2)) {
			alpha = alpha - 10;
		}

		if (ui != null) {
			// Only root values of a search made without error mode go into the transposition
			// table.
			if (nDepth == 0 && errorMask == 0xffffffff) // -1
			{
				Ai_hash tp = new Ai_hash();

				tp.hash = st.getHash();
				tp.nDepth = (byte) nDepth;
				tp.nPly = (short) history.nSize;
				tp.nSeekedDepth = (byte) (AVG_DEPTH - nDepth);
				tp.value = nMinMax;
				tpTable.updateHash(tp);
			}

			// good move만을 save
			if (killerMove != 0 && killerMove != NULL_MOVE) {
				if (_killermove[nDepth][0] != killerMove && _killermove[nDepth][1] != killerMove) {
					_killermove[nDepth][1] = _killermove[nDepth][0];
					_killermove[nDepth][0] = killerMove;
				}
			}
		}

		nDepth--;
		bTouchDown = false;

		return nMinMax;
	}
}
