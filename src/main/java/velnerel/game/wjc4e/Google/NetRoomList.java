/*
 * Keeps a scrollable list of game rooms in which each row's nImgIndex holds the room id and obj
 * holds the m_room. Each row shows the two seated players from the left and right edges, with the
 * audience count and room number in the middle. Network code adds or refreshes rooms with netadd,
 * removes them with netdelete and finds them with linear synchronized scans; netfindID searches
 * both seats of every room for a player.
 */
package velnerel.game.wjc4e.Google;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;

import velnerel.lib.CtrlList;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.defkey;

public class NetRoomList extends CtrlList
{
	RectF	rc = new RectF();
	Path	rr = new Path();

	public NetRoomList(int nCellHeight, int nInitialSize)
	{
		super(nCellHeight, nInitialSize);
	}
	
	@Override
	protected void _paintLine(Graphics g, RowElement line, int i, int x, int y)
	{
		m_room	room = (m_room)line.obj;
		int		c;		// ARGB 값

		// The focused row is darker while it is dragged.
		if( i == nFocused && GameView.IsDragging(this) )
			c = 0xffa04f00;
		else
			c = 0xffff942b;
		// The inset rounded rect clips everything drawn in the row until recoverClip.
		rc.set(x+1, y+2, x+line._width-2, y+line._height-4);
 		g.reserveClip();
 		rr.reset();
 		rr.addRoundRect(rc, 3, 3, Path.Direction.CCW);
 		g.clipPath(rr);
 		g.default_paint.setColor(c);
 		g.drawRoundRect(rc, 3, 3, g.default_paint);
		
		// 왼쪽 슬롯
		drawSlot(g, x, y, room.player1, 4);
		
		// 오른쪽 슬롯
		drawSlot(g, x+line._width, y, room.player2, 8);
		
		// 테이블 정보 : 관심자 수, 방 번호
		x = (int)(x+line._width)/2;
		// The middle text is centred at (x + width) / 2, e.g. x=0 and width 300 give 150.
		g.setFontSize(10);
		g.drawString(GameView.getString(R.string.nrl_fmt_Audience, room.nAudience), x, y+24, 3);
		// Only the low 16 bits of idRoom are shown, so 0x00020005 appears as 5.
		g.drawString(GameView.getString(R.string.nrl_fmt_RoomNumber, room.idRoom&0xffff), x, y+24+12, 3);
		g.setFontSize(defkey.FONT_SIZE);
		
 		g.recoverClip();
	}

	/**
	 * Draws one seated player against a row edge; expects a non-null player. A player without a
	 * cached face gets a fallback image from png. For anchor 8 the text offset is negated, so name
	 * and stats sit inward from the face on the right-hand slot.
	 */
	void drawSlot(Graphics g, float x, float y, m_player	player, int anchor)
	{
		// 이미지
		Image imgFace = BattleNet.imgFaces.loadCachedImage(player.idDB);
		if( imgFace == null )
			imgFace = png.prepareImages(5, 4);
		imgFace.forceHeight(nCellHeight);

		g.drawImage(imgFace, x, y, anchor|0x10);
		// The offset is the face width plus 3, e.g. a 60-pixel face gives 63, or -63 for the right
		// slot.
		float	dx = imgFace.getWidth() + 3;
		if( anchor == 8 )
			dx = -dx;
		x += dx;

		g.setFontColor(0, 0xffffffff);
		y += 8;
		if(player.strProfile[0] != null)
		{
			g.setFontSize(10);
			g.drawString(player.strProfile[0]+" "+player.strProfile[1],
					x, y, anchor|2);
		}
		
		if (BattleNet.isBattleRoyal()) { 
			
			g.drawString("LC "+player.nLC,
					x, y+30, anchor|2);
			
		}else{

			g.drawString("RP "+Graphics.FLString((int)player.nRankPoint,4),
					x, y+30, anchor|2);
		}
		
		g.setFontSize(defkey.FONT_SIZE);
		g.drawString(player.strName,
				x, y+15, anchor|2);
	}
	
	@Override
	public void eraseBackground(Graphics g, float w, float h)
	{
		// Unlike NetPlayerList, an opaque list fills with the current colour and no replace mode.
		if( bTransparent )
		{
			g.setColorA(defkey.TRANSPARENT_BACKGROUND_COLOR);
			g.fillRoundRect(0,0,w,h);
			g.setAlpha(255);
		}
		else
			g.fillRoundRect(0,0,w,h);
		
 		g.setFontColor(0xffffff, 0xffffffff);
		g.setFontSize(9);
 		g.drawString(GameView.getString(R.string.nrl_msg_help), w/2, h-2,
 				33);
 		g.setFontSize(defkey.FONT_SIZE);
	}

	/*
	 * 방 데이터 추가(DB)
	 */
	public synchronized void netadd(DataInputStream dis, int sz, int id) throws IOException
	{
		// An existing room is refreshed in place. A new room's row is keyed by the idRoom read
		// from the stream, not by the id argument.
		RowElement	line = netseek(id);
		m_room		room;

		if(line == null)
		{
			room = new m_room();
			room.store(dis, sz);
			addLine(room.idRoom, null, null, room);
		}
		else
		{
			room = (m_room)line.obj;
			room.store(dis, sz);
			invalidate();
		}
	}

	/*
	 * 방 삭제
	 */
	public synchronized void netdelete(int id)
	{
		RowElement	e;

		// Removes only the first row whose id matches, then updates the scroll range.
		for (Iterator<RowElement> it=line.iterator(); it.hasNext();)
		{
			e = it.next();
			if (e.nImgIndex == id)
			{
				line.remove(e);
				updateScrollInfo();
				break;
			}
		}
	}

	public synchronized RowElement netseek(int id)
	{
		RowElement	e;

		for (Iterator<RowElement> it=line.iterator(); it.hasNext();)
		{
			e = it.next();
			if(e.nImgIndex == id)
				return e;
		}

		return null;
	}

	public synchronized m_room netseekRoom(int id)
	{
		RowElement	e;

		for (Iterator<RowElement> it = line.iterator(); it.hasNext();)
		{
			e = it.next();
			if (e.nImgIndex == id)
				return (m_room)e.obj;
		}

		return null;
	}

	public synchronized int netgetLastRoomID()
	{
		RowElement	e;
		// Returns the largest room id, or 0 when the list is empty or every id is zero or less.
		int			max = 0;

		for (Iterator<RowElement> it = line.iterator(); it.hasNext();)
		{
			e = it.next();
			if (e.nImgIndex > max)
				max = e.nImgIndex;
		}

		return max;
	}
	
	/*
	 * 선수 ID를 통해서, 방에 들어가 있는 그 선수를 구한다
	 */
	public synchronized m_player netfindID(int id)
	{
		RowElement	e;
		m_room		room;

		// Returns the seated m_player instance itself, checking player1 before player2 in each
		// room; rows with no room are skipped, and both seats must hold a player.
		for (Iterator<RowElement> it = line.iterator(); it.hasNext();)
		{
			e = it.next();
			room = (m_room)e.obj;
			if( room == null )
				continue;
			if( room.player1.idDB == id )
				return room.player1;
			if( room.player2.idDB == id )
				return room.player2;
		}
		return null;
	}
}
