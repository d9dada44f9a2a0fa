/*
 * Keeps a scrollable list of players in which each row's nImgIndex holds the player's database id
 * and obj holds the m_player. Network handlers add or refresh players through the netadd
 * overloads, which then re-sort by rank points (LC in battle royal) or by name according to
 * bSortByRP and bSortByASC. netcreate, netseek, netseekobj and netdelete find rows by linear scan,
 * and netseekmatch picks an opponent by rank distance. Rows are painted with a coloured rounded
 * frame, a lock or target icon, the face and stats, and the background carries a help line. Every
 * lookup, change and sort method is synchronized on the list.
 */
package velnerel.game.wjc4e.Google;

import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

import velnerel.lib.CtrlList;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSNetwork;
import velnerel.lib.defkey;

public class NetPlayerList extends CtrlList
{
	/**
	 * Sort direction and key applied after every netadd; ascending by rank points by default.
	 */
	public boolean	bSortByASC = true;
	public boolean	bSortByRP = true;
	/**
	 * When true, rows request missing faces and keep repainting until they load; when false, only
	 * already cached faces are shown.
	 */
	public boolean	bEnforceFaceLoad = false;
	/**
	 * The icons are loaded once and shared by every list; drTarget gets a SRC_ATOP colour filter.
	 */
	static Drawable drLock = null;
	static Drawable drTarget;
	public String strHelp;
	RectF	rc = new RectF();
	Path	rr = new Path();
	
	public NetPlayerList(int nCellHeight, int nInitialSize)
	{
		super(nCellHeight, nInitialSize);
		// drLock being null serves as the not-yet-loaded flag for both drawables.
		if( drLock == null )
		{
			drLock = GameView.mContext.getResources().getDrawable(android.R.drawable.ic_lock_lock);
			drTarget = GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_compass);
			drTarget.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
		}
		strHelp = GameView.getString(R.string.npl_msg_help);
	}

	
	@Override
	protected void _paintLine(Graphics g, RowElement line, int i, int x, int y)
	{
		m_player		player = (m_player)line.obj;
		// Frame colour: default, darker while the focused row is dragged, and white or grey for
		// the local player's own row.
		int	c = 0xffff942b;
		synchronized (player)
		{
			if( i == nFocused && GameView.IsDragging(this) )
				c = 0xffa04f00;
			if( player.idDB == BattleNet.idDB )
			{
				if( i == nFocused && GameView.IsDragging(this) )
					c = 0xffa0a0a0;
				else
					c = 0xffffffff;
			}
			// The row's inset rounded rect becomes the clip for everything drawn in the row until
			// recoverClip at the end.
			rc.set(x+1, y+2, x+line._width-2, y+line._height-4);
	 		g.reserveClip();
	 		rr.reset();
	 		rr.addRoundRect(rc, 3, 3, Path.Direction.CW);
	 		g.clipPath(rr);
	 		g.default_paint.setColor(c);
	 		g.drawRoundRect(rc, 3, 3, g.default_paint);

			// Players who can't be invited get a small lock at the bottom-right; in battle royal
			// mode other invitable players get a 32-pixel target icon there instead, and the local
			// player gets neither.
			if( player.isInvitable() == false )
			{
				drLock.setBounds(
						(int)(x+line._width-14), (int)(y+line._height-16),
						(int)(x+line._width-4), (int)(y+line._height-6));
				drLock.draw(g);
			}
			else if( BattleNet.isBattleRoyal() )
			{
				if( player.idDB != BattleNet.idDB )
				{
					drTarget.setBounds(
							(int)(x+line._width-32), (int)(y+line._height-32),
							(int)(x+line._width), (int)(y+line._height));
					drTarget.draw(g);
				}
			}
			Image		imgFace;
			if( bEnforceFaceLoad )
				imgFace = BattleNet.requestFaceImage(player.idDB);
			else
				imgFace = BattleNet.imgFaces.loadCachedImage(player.idDB);

			// Start of the text column: 3 pixels right of the face, or of the row's left edge when
			// there is no face.
			int		xLine;
			if ( imgFace != null )
			{
				imgFace.forceHeight(nCellHeight);
				g.drawImage(imgFace, x, y, 20);
				xLine = (int) (x + (3 + imgFace.getWidth()));
			}
			else
			{
				xLine = x+3;
				if( bEnforceFaceLoad )
					invalidate();
			}

			// Players who can't be invited are drawn with a different font colour.
			g.setFontColor(0, player.isInvitable()?0xffffffff:0xfffffffd);
			y += 8;
			if(player.strProfile[0] != null)
			{
				g.setFontSize(10);
				g.drawString(player.strProfile[0]+" "+player.strProfile[1],
						xLine, y, 6);
			}
			// The rating line shows LC only when MSNetwork.nRoomID equals 0x30000003, and rank
			// points otherwise.
			if (MSNetwork.nRoomID == 0x30000003)
			{
				g.drawString("LC "+player.nLC,
					xLine, y+30, 6);
			}
			else
			{
				g.drawString("RP "+Graphics.FLString((int)player.nRankPoint,4),
					xLine, y+30, 6);
			}
			g.setFontSize(defkey.FONT_SIZE);
			// The name sits at y+15, between the profile line at y and the rating at y+30, with y
			// already moved 8 down.
			g.drawString(player.strName,
				xLine, y+15, 6);
		}
		g.setFontColor(0, 0xffffffff);
 		g.recoverClip();
	}


	@Override
	public void eraseBackground(Graphics g, float w, float h)
	{
		if( bTransparent )
		{
	 		g.setColorA(defkey.TRANSPARENT_BACKGROUND_COLOR);
	 		g.fillRoundRect(0,0,w,h);
	 		g.setAlpha(255);
		}
		else
		{
			g.setClearMode();
			g.fillRoundRect(0,0,w,h);
			g.resetMode();
		}
		g.setFontColor(0xffffff, 0xffffffff);
		g.setFontSize(9);
 		// The help text is centred at the bottom edge, 2 pixels up.
 		g.drawString(strHelp, w/2, h-2,
 				33);
 		g.setFontSize(defkey.FONT_SIZE);
	}


	/*
	 * 선수 데이터 추가(DB)
	 */
	public synchronized m_player netadd(DataInputStream dis, int sz, int id) throws IOException
	{
		// A new id gets a row, reusing BattleNet.my for the local player so its shared object is
		// updated; if store fails, nothing is added and null is returned. An existing row is
		// refreshed in place, and store's result is ignored there. The list is re-sorted either
		// way.
		RowElement	line = netseek(id);
		m_player	player = null;

		if(line == null)
		{
			player = (id==BattleNet.idDB)?BattleNet.my:new m_player();
			if( !player.store(dis, sz, false) )
				return null;	// 읽지 못했음
			addLine(player.idDB, null, null, player);
		}
		else
		{
			player = (m_player)line.obj;
			player.store(dis, sz, false);
			invalidate();
		}

		if( bSortByRP )
			sortByRP(bSortByASC);
		else
			sortByName(bSortByASC);

		return player;
	}
	
	/*
	 * 선수 데이터 추가(리스트)
	 */
	public synchronized void netadd(m_player person)
	{
		// Null is ignored; an existing row has its obj replaced by this instance rather than
		// having fields copied in.
		if( person == null ) return;
		RowElement	line = netseek(person.idDB);

		if(line == null)
		{
			addLine(person.idDB, null, null, person);
		}
		else
		{
			line.obj = person;
			invalidate();
		}

		if( bSortByRP )
			sortByRP(bSortByASC);
		else
			sortByName(bSortByASC);
	}

	/*
	 * 선수 데이터 생성(리스트)
	 */
	public synchronized m_player netcreate(int id)
	{
		// Returns the existing player for id, or adds an empty one with only idDB set; unlike
		// netadd, no sort is applied.
		RowElement	line = netseek(id);
		m_player	player = null;

		if(line == null)
		{
			player = new m_player();
			player.idDB = id;
			addLine(player.idDB, null, null, player);
		}
		else
		{
			player = (m_player)line.obj;
		}

		return player;
	}

	/*
	 * 선수이탈
	 */
	public synchronized void netdelete(int id)
	{
		// Removes only the first row whose id matches, then updates the scroll range.
		RowElement	e;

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
		// Linear scan matching id against each row's nImgIndex; null when absent.
		RowElement	e;

		for (Iterator<RowElement> it=line.iterator(); it.hasNext();)
		{
			e = it.next();
			if (e.nImgIndex == id)
				return e;
		}

		return null;
	}

	public synchronized m_player netseekobj(int id)
	{
		RowElement	e;

		for (Iterator<RowElement> it=line.iterator(); it.hasNext();)
		{
			e = it.next();
			if (e.nImgIndex == id)
				return (m_player)e.obj;
		}

		return null;
	}

	/**
	 * Picks an invitable player other than id with the smallest distance |myRP - RP| + df*100,
	 * then raises its df by one so repeated requests spread out. With my RP 1500, a player at 1520
	 * with df 0 scores 20 and beats one at 1450 (50); after being picked once it scores 120. Equal
	 * distances are settled by a coin flip, and null is returned when no candidate comes within
	 * the 3,000,000 starting bound.
	 */
	public synchronized m_player netseekmatch(int id)
	{
		RowElement	e;
		m_player	player, choosen;
		float	rank, dist, dMax;
		Random	rnd = new Random();
		
		choosen = null;
		dMax = 3*1000*1000;
		float rankMine = BattleNet.my.nRankPoint;
		
		for (Iterator<RowElement> it=line.iterator(); it.hasNext();)
		{
			e = it.next();
			player = (m_player)e.obj;
			if( player.idDB == id )		// 요청자 자신은 건낵 뜀
				continue;

			if( player.isInvitable() == false )	// match making 불가
				continue;

			rank = player.nRankPoint;
			dist = Math.abs(rankMine - rank) + player.df * 100;
			// 거리값이 같으면 무작위로 고른다
			if( dist < dMax || 
				(dist == dMax && rnd.nextBoolean()) )
			{
				dMax = dist;
				choosen = player;
			}
		}
		if( choosen != null )
		{
			choosen.df++;
		}
		return choosen;
	}

	public synchronized void sortByRP(final boolean bASC)
	{
		// Battle royal mode sorts by LC instead of rank points.
		if(BattleNet.isBattleRoyal()) { 		// 배틀로얄 : LC순
			sortByLC(bASC);
		}else{ 
			sort(new Comparator<RowElement>()
			{
				@Override
				public int compare(RowElement l, RowElement r)
				{
					int		n;
	
					// The rank difference is cast to int, so players less than one point apart
					// compare equal, e.g. 1500.4 and 1500.1 give 0.
					n = (int) (((m_player)l.obj).nRankPoint - ((m_player)r.obj).nRankPoint);
					return bASC ? n : -n;
				}
			});
			invalidate();
		}
	}
	
	// 배틀로얄 : LC순 정렬
	public synchronized void sortByLC(final boolean bASC)
	{
		// Orders by LC by subtraction; bASC false reverses the sign.
		sort(new Comparator<RowElement>()
		{
			@Override
			public int compare(RowElement l, RowElement r)
			{
				int		n = ((m_player)l.obj).nLC - ((m_player)r.obj).nLC;
				return bASC ? n : -n;
			}
		});
		invalidate();
	}
	
	public synchronized void sortByName(final boolean bASC)
	{
		sort(new Comparator<RowElement>()
		{
			@Override
			public int compare(RowElement l, RowElement r)
			{
				// String.compareTo orders by UTF-16 code units, so the order is case-sensitive.
				int		n = ((m_player)l.obj).strName.compareTo(((m_player)r.obj).strName);
				return bASC ? n : -n;
			}
		});
		invalidate();
	}

}
