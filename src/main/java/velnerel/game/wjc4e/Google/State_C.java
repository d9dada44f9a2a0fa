/*
 * Implements the chess-specific side of a board State. Each of 32 units is an int holding type
 * bits (type << 8), a white flag 0x800 and a square x << 4 | y. Black units occupy indices 0–15
 * and white 16–31, and slot i + 16 mirrors slot i, so methods pick a side by index range or by i ^
 * 16. The class also sets up the starting layout, writes moves as algebraic text and keeps
 * per-unit scores in RTValue. Those scores are in units of 256 and feed nBlackScore and
 * nWhiteScore, which are adjusted by differences rather than recounted.
 */
package velnerel.game.wjc4e.Google;

import velnerel.lib.GameView;
import velnerel.lib.Image;
import velnerel.lib.MSR;

public class State_C extends State {

	// 유니트 타입 비트들, 타입은 256단위로 구분하고 백색은 0x800 비트로 표시
	static final int UT_KING = 1 << 8;
	static final int UT_QUEEN = 2 << 8;
	static final int UT_ROOK = 3 << 8;
	static final int UT_BISHOP = 4 << 8;
	static final int UT_KNIGHT = 5 << 8;
	static final int UT_PAWN = 6 << 8;
	static final int UT_WHITE = 1 << 11;

	/**
	 * Indexed by type bits >> 8: king 500, queen 9, rook 5, bishop 3, knight 3, pawn 1, with 0
	 * unused.
	 */
	static final int[] nCoefficient2 = { 0, 500, 9, 5, 3, 3, 1 };

	// 흑 기물의 초기 배치 (타입 | x << 4 | y), 백은 y를 뒤집어서 사용한다.
	static final int[] d_pos = {
	/**/UT_PAWN + 0x01, UT_PAWN + 0x11, UT_PAWN + 0x21, UT_PAWN + 0x31,
			UT_PAWN + 0x41, UT_PAWN + 0x51, UT_PAWN + 0x61, UT_PAWN + 0x71,
			UT_BISHOP + 0x20, UT_BISHOP + 0x50,
			UT_KNIGHT + 0x10, UT_KNIGHT + 0x60, UT_ROOK + 0x00,
			UT_ROOK + 0x70, UT_QUEEN + 0x30, UT_KING + 0x40, };
	/**
	 * Shared by every instance; slots 1–6 hold black pieces and 9–14 white ones, matching (type |
	 * white flag) >> 8.
	 */
	static final Image[] imgUnit = new Image[16];

	static String[] recordName = { "", /* 킹 */"K",/* 퀸 */"Q",/* 루 */"R",/* 비숍 */"B",/* 나이트 */"N",/* 폰 */
			"", };

	static int BIT_PAWN = 255;
	static int BIT_BISHOP;
	static int BIT_KNIGHT;
	static int BIT_ROOK;
	static int BIT_QUEEN;
	static {
		// This block sits above bitCombo, so it runs before that table is built; moved below it,
		// bitCombo would read zeros.
		BIT_PAWN = 255;
		BIT_BISHOP = 0x300;
		BIT_KNIGHT = 0xc00;
		BIT_ROOK = 0x3000;
		BIT_QUEEN = 0x4000;
	}
	/**
	 * Each value is followed by its type's label, so the queen gets bishop|rook|queen and the pawn
	 * gets queen|bishop.
	 */
	static final int[] bitCombo = { 0,/* 무 */0,/* 킹 */BIT_BISHOP | BIT_ROOK
			| BIT_QUEEN,/* 퀸 */
			BIT_ROOK | BIT_QUEEN,/* 루 */BIT_QUEEN,/* 비숍 */0,/* 나이트 */
			BIT_QUEEN | BIT_BISHOP /* 폰 */ };

	State_C() {
		HEIGHT = 7;
		WIDTH = 7;
		BASESCORE = 39;
		RT_HEAVY = 3;
	}

	public State_C(State s) {
		super(s);
	}

	@Override
	State_C getCopy() {
		return new State_C(this);
	}

	@Override
	String getSideName(boolean bSide) {
		return GameView.getString(bSide ? R.string.SC_White
				: R.string.SC_Black/* 블랙사이드 */);
	}

	@Override
	String MoveToString(int oneMove) {
		if ((oneMove & 0xFFFF) == 0xFFFF)
			return "&F8&...&F16&";

		String strPromote = "";
		// Bits 0–7 hold the destination, 8–15 the source, 16–19 the type with 8 as the white flag,
		// 20–22 the move kind and the top nibble check status; a type above 8 selects colour code
		// 15.
		int spos = (oneMove >> 8) & 0xFF;
		int dpos = (oneMove) & 0xFF;
		int nType = (oneMove >> 16) & 0xF;
		int color = nType > 8 ? 15 : 0;
		int mvt = 0x700000 & oneMove;

		// On promotion the type field holds the new piece, so its letter follows "=" and the mover
		// prints as a pawn, which has no letter.
		if ((MV_PROMOTE & oneMove) != 0) {
			strPromote = "=" + recordName[nType & 7];
			nType = 6;
		}

		// 폰이 잡는 수에는 출발 파일을 표기한다
		if ((nType & 7) == 6 && (mvt == MV_CAPTURE || mvt == MV_ENPASSANT))
			oneMove |= MV_AMBIGUOUS_FILE;

		String strColor = "&F" + color + "&";
		String strMove = strColor + recordName[nType & 7];
		if ((oneMove & MV_AMBIGUOUS_FILE) != 0) {
			strMove += (char) ((spos >> 4) + 'a');
		}
		if ((MV_AMBIGUOUS_RANK & oneMove) != 0) {
			// Row 0 is rank 8, so y = 3 prints "5".
			strMove += Integer.toString(8 - (spos & 0xf));
		}

		switch (mvt) {
		case MV_CAPTURE:
		case MV_ENPASSANT:
			strMove += "x";
			break;
		// Castling returns early and skips the squares and check suffix.
		case MV_KINGCASTLE:
			return strColor + "O-O&F16&";
		case MV_QUEENCASTLE:
			return strColor + "O-O-O&F16&";
		}

		// White pawn 0x34 taking on 0x43 gives "&F15&dxe5&F16&".
		strMove += (char) ((dpos >> 4) + 'a');
		strMove += Integer.toString(8 - (dpos & 0xf));
		strMove += strPromote;

		switch (0xF0000000 & oneMove) {
		case MV_CHECK:
			strMove += "+";
			break; // 체크
		case MV_CHECKMATE:
			strMove += "#";
			break; // 체크메이트
		}

		if (mvt == MV_ENPASSANT) {
			strMove += " e.p";
		}

		return strMove + "&F16&";
	}

	// 색깔을 구분하지 않고 초기의 타입을 보고 타입을 결정해준다.
	@Override
	void resetType(int nIndex) {
		// Only bits 0x700 change, so colour, square and flags survive; slot 20 takes the pawn type
		// from d_pos[4].
		U[nIndex] = (U[nIndex] & ~0x700) | (d_pos[nIndex & 15] & 0x700);
	}

	@Override
	int initialValue(int nIndex) {
		// White slots flip the row: slot 16 from pawn 0x601 gives 0xE06.
		return nIndex < 16 ? d_pos[nIndex] : (d_pos[nIndex - 16] & ~15)
				| 0x800 | (7 - (d_pos[nIndex - 16] & 15));
	}

	@Override
	void resetInfo() {
		recalcRTValue();
		nBlackScore = recalcScore(false);
		nWhiteScore = recalcScore(true);

		// 움직임 여부 검사: 초기 위치에 있는 기물은 움직이지 않은 것으로 본다
		for (int i = 0; i < 32; i++) {
			// Any unit starts as moved and counts as unmoved only when found on its starting
			// square.
			nMoveCount[i] = 1;
			switch (U[i] & 0x700) {
			case UT_KING:
			case UT_QUEEN:
				if ((U[i] & 255) == (initialValue(i) & 255))
					nMoveCount[i] = 0;
				break;
			case UT_PAWN:
				// Pawns compare only the row, so any pawn on its starting rank counts as unmoved.
				if ((U[i] & 0xF) == (initialValue(i) & 0xF))
					nMoveCount[i] = 0;
				break;
			default:
				// Slots 8–9, 10–11 and 12–13 hold matching pairs, so either starting square of the
				// pair counts.
				if (((U[i] & 255) == (initialValue(i & 0xFE) & 255))
						|| ((U[i] & 255) == (initialValue((i & 0xFE) + 1) & 255)))
					nMoveCount[i] = 0;
				break;
			}
		}
		bBlackCastling = false;
		bWhiteCastling = false;
	}

	@Override
	boolean canPlace(int nIndex, int ix, int iy) {
		if (!super.canPlace(nIndex, ix, iy))
			return false;
		switch (U[nIndex] & 0x700) {
		case UT_KING:
			// nIndex ^ 16 is the same slot on the other side, here the enemy king; squares within
			// one step of it are refused.
			int x = (U[nIndex ^ 16] >> 4) & 0xf;
			int y = (U[nIndex ^ 16]) & 0xf;
			if (Math.abs(ix - x) < 2 && Math.abs(iy - y) < 2)
				return false;
			break;
		case UT_PAWN:
			if (nIndex < 16) {
				// Pawns of both sides may only be placed on rows 1 to 6.
				if (iy < 1 || iy >= 0 + 7)
					return false;
			} else if (nIndex >= 16) {
				if (iy > 0 + 6 || iy <= 0)
					return false;
			}
			break;
		}
		return true;
	}

	@Override
	void prepareImage(MSR msr) {
		float r = 0.65f;
		int c = 1;
		// Chunks 1–6 fill black slots 1–6 and chunks 7–12 white slots 9–14, each scaled to 65%.
		for (int i = 1; i < 1 + 6; i++)
			imgUnit[i] = msr.loadChunkImage(c++).zoom(r, r);
		for (int i = 9; i < 9 + 6; i++)
			imgUnit[i] = msr.loadChunkImage(c++).zoom(r, r);
	}

	@Override
	void releaseMemory() {
		for (int i = 0; i < imgUnit.length; i++) {
			imgUnit[i] = null;
		}
	}

	@Override
	int getKingImage(boolean bSide) {
		return bSide ? 0 + 7 : 1;
	}

	@Override
	Image getImage(int nType) {
		return imgUnit[(nType >> 8) & 255];
	}

	@Override
	int getPriorityByIndex(int nIndex) {
		// Masking with 7 drops the white flag, so both colours share one value.
		return nCoefficient2[(U[nIndex] >> 8) & 7];
	}

	@Override
	int getPriority(int nType) {
		return nCoefficient2[(nType)];
	}

	@Override
	void recalcScore(int i, boolean bPromote) {
		// Only the difference is added to the side's score, so promotion, 256 to 2304, keeps the
		// total right without a recount.
		int nOldValue = RTValue[i];
		if (bPromote)
			RTValue[i] = nCoefficient2[UT_QUEEN >> 8] << 8;
		else
			RTValue[i] = nCoefficient2[UT_PAWN >> 8] << 8;
		if (i >= 16)
			nWhiteScore += RTValue[i] - nOldValue;
		else
			nBlackScore += RTValue[i] - nOldValue;
	}

	@Override
	void reset(int nType1, int nType2) {
		int i;
		for (i = 0; i < 16; i++)
			U[i] = d_pos[i];
		for (i = 0; i < 16; i++) {
			// Same mirroring as initialValue, so reset and resetInfo agree on starting squares.
			U[i + 16] = (d_pos[i] & ~15) | 0x800;
			/* 위아래 반전하면서 백색의 타입비트 추가 */
			U[i + 16] += 7 - (d_pos[i] & 15);
		}
		for (i = 0; i < 32; i++)
			U[i] |= UT_NORMAL;
		bBlackCastling = false;
		bWhiteCastling = false;
		super.reset(nType1, nType2);
	}

	@Override
	void recalcPositionValue(int iUnit) {
		int nType = U[iUnit] & 0x700;
		int pos = U[iUnit] & 255;
		switch (nType) {
		case UT_QUEEN:
			// Queen 16 × 256; bishop 3 × 256 + 1.
			RTValue[iUnit] = 16 << 8;
			break;
		case UT_BISHOP:
			RTValue[iUnit] = 48 * 16 + 1;
			break;
		case UT_PAWN:
			RTValue[iUnit] = getPositionValue(iUnit, pos);
			break;
		default:
			// Scales whatever RTValue already holds by 256, so it must hold an unscaled value on
			// entry; a second call scales again.
			RTValue[iUnit] <<= 8;
			break;
		}
	}

	@Override
	int getMobileScore(boolean bSide) {
		int iUnit = bSide ? 16 : 0;
		int sc = 0;
		for (int i = 0; i < 16; i++, iUnit++) {
			// Only live bishops and pawns with positive mobility add a point each.
			if (U[iUnit] >= UT_DEAD)
				continue;
			int m = nMobilityScore[iUnit];
			switch (U[iUnit] & 0x700) {
			case UT_KING:
				break;
			case UT_QUEEN:
				break;
			case UT_ROOK:
				break;
			case UT_BISHOP:
				if (m > 0)
					sc += 1;
				break;
			case UT_KNIGHT:
				break;
			case UT_PAWN:
				if (m > 0)
					sc += 1;
				break;
			default:
				break;
			}
		}
		return sc;
	}

	@Override
	int getPositionValue(int iUnit, int pos) {
		// 폰이 끝줄에 가까울수록 추가적인 점수를 더한다.
		int y = (pos & 15);
		// Black promotes on row 7 and white on row 0; a white pawn on row 2 scores 256 + 2 = 258,
		// or 257 if doubled.
		int nEndLine = iUnit >= 16 ? 0 : 7;
		int nTimeLeft = Math.abs(nEndLine - y);

		if (nTimeLeft == 0)
			return (9 << 8);
		// 같은 세로줄에 자신과 같은 편의 다른 폰이 있다면 1점을 뺀다.
		int nBase = 1 * 8 * 32;
		if (isLinearPawn(iUnit, pos))
			nBase--;
		return (nTimeLeft > 3 ? nBase : nBase + (4 - nTimeLeft));
	}

	boolean isLinearPawn(int iUnit, int pos) {
		// Scans the side's pawn slots, 0–7 or 16–23, skipping itself and dead units and comparing
		// only the file nibble.
		int n = iUnit & 16;
		int x = pos & 0xf0;
		for (int i = 0; i < 8; i++, n++) {
			if (n != iUnit && U[n] < UT_DEAD && (U[n] & 0xf0) == x)
				return true;
		}
		return false;
	}

	@Override
	boolean updateMove(int iUnit, int pos, boolean bForward) {
		// UT_MOVED means the piece has moved. When a move is undone and the count falls back to
		// zero, the bit is toggled off again.
		U[iUnit] = (U[iUnit] & ~255) | pos | UT_MOVED;
		if (bForward)
			nMoveCount[iUnit]++;
		else if (--nMoveCount[iUnit] == 0)
			U[iUnit] ^= UT_MOVED;
		return (U[iUnit] & 0x700) == UT_PAWN;
	}

	@Override
	void updatePositionBonus(int i, int src, int dst) {
		// Only pawn slots whose unit is still a pawn are rescored, so promoted ones keep their
		// value.
		if ((i&15)<16/2&&(U[i] & 0x700) == UT_PAWN) {
			int nOldValue = getPositionValue(i, src);
			RTValue[i] = getPositionValue(i, dst);

			if (i >= 16)
				nWhiteScore += RTValue[i] - nOldValue;
			else
				nBlackScore += RTValue[i] - nOldValue;
		}
	}

	@Override
	int getBitCombo(int nIndex) {
		int nType = (U[nIndex] & 0x700) >> 8;
		// White bits move up 16; the largest bit, 0x4000, stays below bit 16, so both sides fit in
		// one int.
		return nIndex >= 16 ? bitCombo[nType] << 16 : bitCombo[nType];
	}

	@Override
	float getRealX(int ix) {
		// Column 2 maps to 27 + 2 × 36.0625 = 99.125, or column 5 when reversed.
		return (27 + (bReverseMode ? 7 - ix : ix) * 36.0625f);
	}

	@Override
	float getRealY(int iy) {
		return (21 + (bReverseMode ? 7 - iy : iy) * 36.0625f);
	}

	@Override
	int getIX(float px) {
		// Inverse of getRealX, rounded to the nearest cell.
		int ix = Math.round((px - 27) / 36.0625f);
		if (bReverseMode)
			ix = 7 - ix;
		return ix;
	}

	@Override
	int getIY(float py) {
		int iy = Math.round((py - 21) / 36.0625f);
		if (bReverseMode)
			iy = 7 - iy;
		return iy;
	}

	@Override
	float getCellWidth() {
		return 36.0625f;
	}

	@Override
	float getCellHeight() {
		return 36.0625f;
	}

}
