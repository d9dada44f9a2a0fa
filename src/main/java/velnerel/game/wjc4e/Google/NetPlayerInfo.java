/*
 * Draws one player's profile panel in a control, either as a detailed card with face, guild badge,
 * name, record, address, vs record and trophies, or as a centred champion banner, chosen by the
 * control's title. Images and remote values are fetched lazily: whenever a face, guild image,
 * address, TP or vs record is not ready, the control calls invalidate so a later paint can pick it
 * up. Each paint locks the player object so its fields are read together. The face and guild clips
 * reuse one RectF and one Path owned by the control.
 */
package velnerel.game.wjc4e.Google;

import android.graphics.Path;
import android.graphics.RectF;

import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSNetwork;
import velnerel.lib.defkey;

public class NetPlayerInfo extends CtrlBase
{
	static final int	profile_GUILD		= 0;
	static final int	profile_TITLE		= 1;
	static final int	profile_PLAYTIME		= 2;
	static final int	profile_JOB				= 3;

	/**
	 * Scratch rectangle and path reused on every paint to build rounded clip shapes; both are
	 * overwritten before each use.
	 */
	private RectF	rc = new RectF();
	private Path	path = new Path();
	
	BattleNet battlenet;
	/**
	 * Player shown by OnPaint; when null, paintCell draws only the title and paintChampion draws
	 * nothing.
	 */
	m_player person;
	
	public NetPlayerInfo(BattleNet battlenet, m_player person)
	{
		this.battlenet = battlenet;
		this.person = person;
	}

	
	@Override
	public void OnPaint(Graphics g)
	{
		// The champion layout is used only when the title is exactly "Champion"; any other title,
		// null included, gives the normal card.
		if ("Champion".equals(strTitle) )
			paintChampion(g, person, width, height);
		else
			paintCell(g, person, width, height);
	}

	/*
	 *  프로파일 부분 + 전적정보
	 */	
    public void paintCell(Graphics g, m_player player, float w, float h)
    {
    	// A transparent control with no player paints nothing; with a player it gets a translucent
    	// backing. An opaque control instead fills its area with value 0 in replace mode, which
    	// clears the previous frame even when no player is set.
    	if( bTransparent )
    	{
	    	if( player == null )
	    		return;
	    	g.fillColorRoundRect(0, 0, w, h, 0x80000000);
    	}
    	else
    	{
	    	g.setReplaceMode();
	    	g.fillColorRoundRect(0, 0, w, h, 0);
	    	g.resetMode();
    	}

    	if( player == null )
    	{
    		g.setFontColor(0xffffff, 0xffffffff);
    		g.drawString(strTitle, w/2, h/2, 3);
    		
    		return;
    	}

    	// Everything below reads many player fields, so the player's monitor is held for the whole
    	// draw.
    	synchronized (player)
    	{
			g.setFontSize(10);
			g.setFontColor(0xffffff, 0xffffffff);

        // 위쪽 프로파일 부분		
			g.setColor(player.getColor());
			g.fillRoundRect(4, 4, w-9, 16, 3, 3);

			float	y = 22;

			// 그림이 유효하다면...
			Image		img = BattleNet.requestFaceImage(player.idDB);
			// A null face is not ready yet; invalidate asks for another paint so the face appears
			// once requestFaceImage can return it.
			if ( img == null )
				invalidate();
			else
			{
				img.forceSize(64, 64);
	    		// The face is clipped to a rounded rect from (4,22) to (68,85); reserveClip and
	    		// recoverClip bracket the clip so later drawing is not cut by it.
	    		rc.set(4, y, 4+64, 85);
	    		path.reset();
	    		path.addRoundRect(rc, 5, 5, Path.Direction.CW);
	    		g.reserveClip();
	    		g.clipPath(path);
				g.drawImage(img, 4f, y, 20);
	    		g.recoverClip();
			}

    		// rc now holds the guild box at the right edge, e.g. w=240 gives left 188 and right
    		// 235; rc.left is reused below as the limit for the record text.
    		rc.set(w-4-48, y, w-1-4, 53);
			// Guild ids of zero or less get a grey box with a no-guild label instead of an image.
			if (player.idGuild > 0)
			{
    			path.reset();
    			path.addRoundRect(rc, 3, 3, Path.Direction.CW);
    			g.reserveClip();
    			g.clipPath(path);
	    		img = BattleNet.requestGuildImage(player.idGuild);
				if ( img != null )
				{
					img.forceSize(48, 32);
					g.drawImage(img, w-4f, y, 24);
				}
				else
					invalidate();
	    		g.recoverClip();
			}
			else
			{
				g.setColor(0x808080);
				g.fillRoundRect(rc, 3, 3);
				g.drawString(GameView.getString(R.string.npi_msg_NoGuild), rc.centerX(), rc.centerY(), 3);
			}
			g.setFontColor(0xffffff, 0xfffffff9);
			// Battle royal mode shows LC beside the name; otherwise rank points, truncated to an
			// int.
			if (BattleNet.isBattleRoyal())
				g.drawString(player.strName + "(LC "+player.nLC+")",
						8, 12, 6);
			else
				g.drawString(player.strName+"("+(int)player.nRankPoint+")",
						8, 12, 6);

			y += 4 + 3;

			g.setFontColor(0xffffff, 0xffffffff);
			g.drawString(player.strProfile[0], 70  ,y,6);

			y += 16;

			g.drawString(player.strProfile[1], 70,y,6);

			y += 16;

			// 전적이 긴 경우는 W/D/L 로만 한다.
			String	str = GameView.getString(R.string.npi_fmt_Record, player.Win, player.Draw, player.Lose);
			// If the formatted record is wider than the space left before the guild box (rc.left -
			// 70 pixels), it falls back to bare Win/Draw/Lose numbers.
			if( g.getStringPixelLength(str) > rc.left - 70 )
				g.drawString(""+player.Win+"/"+player.Draw+"/"+player.Lose, 70, y, 6);
			else
				g.drawString(str, 70, y, 6);
			y += 16;

			if( player.strAddress == null )
				invalidate();
			else
				g.drawString(player.strAddress,70,y,6);		
			y += 16;

			// Starting from y=22, the lines above move y to 29, 45, 61, 77 and 93, so the lower
			// section appears only when the card is taller than 93.
			if (h > y)   // 연대전 전적 표시부분
			{
				// vsWin of -1 means the data was never requested; RequestUpdateTAP sets it to 0,
				// so the request is sent once.
				if( player.vsWin == -1 )	// 아직 불러오지도 않았다면 지금 기록을 확보
					RequestUpdateTAP(player);
				
				// vsDraw of -1 means the request is still pending, so TP and the vs record wait
				// while the card keeps repainting.
				if( player.vsDraw == -1 )	// 비승승 정보 및 트로피 정보는?
					invalidate();
				else
				{
					// TP is drawn at the guild box's left edge, 32 pixels up, which is the record
					// line (93 - 32 = 61).
					drawTP(g, player, rc.left, y-32);
					
					// 연대전 정보
					drawRelativeScore(g, player, y);				
				}
				
				// Trophy 표시
				drawTrophy(g, player, y+16);
			}

			// Restores the default size after the 10-point text used in this card.
			g.setFontSize(defkey.FONT_SIZE);
		}
    }

    public void paintChampion(Graphics g, m_player player, float w, float h)
    {
    	float       y;
    	
    	if( player == null ) return;
    	
    	// Unlike paintCell, a transparent control here fills a square-cornered translucent rect in
    	// replace mode.
    	if( bTransparent )
    	{
	    	g.setReplaceMode();
	    	g.fillColorRect(0, 0, w, h, 0x80000000);
	    	g.resetMode();
    	}
    	else
    	{
	    	g.setReplaceMode();
	    	g.fillColorRoundRect(0, 0, w, h, 0);
	    	g.resetMode();
    	}

		synchronized (player)
		{
			g.setFontSize(11);
			g.setFontColor(0xffffff, 0xffffffff);
			
    		rc.set(0, 0, w, h);
    		Misc.clear(g, 21, rc, true);
			
			y = 4;

			Image img = BattleNet.requestFaceImage(player.idDB);
			// Centres the 80-pixel face: w=240 gives x=80; y becomes 12.
			float	x = (w-80)/2;
			y += 8;
			if ( img == null )
				invalidate();
			else
			{
				img.forceSize(80, 80);
				g.drawShadow(img, x, y, 5f, 20);
			}

			x = 5;
			// y becomes 100, the top of the lower box holding the label, name and address.
			y += 80 + 8;

			// 아래쪽 상자 : 제목 + 이름 + 소속
			g.fillColorRoundRect(x,y,w-x*2, h-y-5, 0x40000000);
			png.drawGeneralImage(g, 5, 7, (int)x, (int)(y+5), -1, (int)(h-y-15), 20);
			png.drawGeneralImage(g, 5, 7, (int)(w-x), (int)(y+5), -1, (int)(h-y-15), 24);
			y += 8;

			g.setFontColor(0xffffff, 0xfffffff9);
			g.drawString(GameView.getString(R.string.npi_msg_Champion),w/2,y,3);

			y += 16;
			g.drawString(player.strName,w/2,y,3);		

			y += 16;
			if( player.strAddress == null )
				invalidate();
			else
				g.drawString(player.strAddress,w/2,y,3);		

		}
    	
    }

    /**
     * Marks TAP data as pending before sending the request without waiting: vsWin 0 stops
     * paintCell from asking again, while vsDraw and nTP at -1 hold back the TP and vs-record
     * drawing.
     */
    static void RequestUpdateTAP(m_player player)
    {
    	player.vsWin = 0;
    	player.vsDraw = -1;
    	player.nTP = -1;
    	BattleNet.NL.ReqDataNoWait(MSNetwork.TYPE_TAP, 0, player.idDB);
    }
    
    void drawRelativeScore(Graphics g, m_player player, float y)
    {
    	// The vs record is left out on the local player's own card.
    	if( player.idDB != BattleNet.idDB )
    	{
    		String	str = GameView.getString(R.string.npi_msg_VSRecord)+" "+GameView.getString(R.string.npi_fmt_Record, player.vsWin, player.vsDraw, player.vsLose);
    		
    		g.drawString(str, 5, y, 6);
    	}
    }
    
    void drawTP(Graphics g, m_player player, float x, float y)
    {
    	// nTP of -1 is still pending, so the control repaints until it is filled in.
    	if( player.nTP == -1 )
    		invalidate();
    	else
    	{
    		String	str = "TP "+player.nTP;
    		
    		g.drawString(str, x, y, 6);
    	}
    	y += 16;
    }
    
	void drawTrophy(Graphics g, m_player player, float y)
	{
		int		i;
		int		nMax;
		
		// trophy 갯수
		nMax = player.nVictory;
		// At most ten trophy icons are drawn, 18 pixels apart; e.g. 13 victories gives ten icons
		// and a "+3" label.
		if( nMax > 10 )   // 10개
			nMax = 10;
		
		g.drawString( GameView.getString(R.string.npi_msg_5Victory)+" "+player.nVictory, 5, y, 6);
		
		y += 14;
		
		// The height is forced once before the loop because every iteration draws the same image.
		png.prepareImages(5, 7).forceHeight(40);
		for (i=0; i<nMax; i++)
		{
			g.drawImage(png.prepareImages(5, 7), 5+i*18, y, 20);
		}
		
		// 10개 이상의 트로피를 가진 이들에게는 '+갯수'를 문자로 표시
		if (player.nVictory > 10)
			g.drawString("+" + (player.nVictory - 10), 190, y+42, 24);
	}
}
