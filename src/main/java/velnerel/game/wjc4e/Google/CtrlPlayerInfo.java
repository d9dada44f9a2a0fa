/*
 * Draws one player's panel in a match: the name slot, the clock, a row of piece-type icons with
 * counts or edit markers, and the score. It also runs that player's clock. startThinking(true)
 * starts a TimerThread that calls elapsed about every 100 ms, and startThinking(false) stops it.
 * In tour mode tLeft counts down and then grants 30-second periods from nExtendLeft; otherwise
 * tUsed counts up. The timer thread, UI calls and network calls all touch the clock fields, hence
 * the synchronized methods. threadTimer and bPaused are static, so every panel shares them.
 */
package velnerel.game.wjc4e.Google;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.Locale;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.defkey;

public class CtrlPlayerInfo extends CtrlBase
{
    s_player player;
    /**
     * Shared by every panel; while it is true, elapsed charges no time, and OnPaint dims a running
     * AI panel and shows the resume button.
     */
    static boolean bPaused = false;
    public boolean bSide;
    private long tLeft;
    private long   tUsed =0;
    private long tInit =0;
    public int nExtendLeft;
    public int nInitExtendLeft;
    public boolean bTourMode = false;
    public boolean bElapse = false;
    long tLastElapsed = 0;
    long tLastLeft = 0;
    int nLastExtendLeft = 0;
    static TimerThread threadTimer = null;
    RectF rcTimeBox = new RectF();
    public int nClientVersion = 0;
    CtrlBoard board;
    CtrlButton btnResume;
    float fPieceRate = 1;

    private class TimerThread extends Thread
    {
        public void run()
        {
            // The loop also ends once a later startThinking has replaced the static threadTimer,
            // so an older thread retires even if it belongs to the other panel.
            while(bElapse && this.getId()==threadTimer.getId())
            {
                elapsed();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    };

    public CtrlPlayerInfo(s_player s, CtrlBoard b, boolean bside)
    {
        super();
        bTransparent = true;
        player = s;
        board = b;
        bSide = bside;
        btnResume = new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play), "AI 진행", false);
        // Hidden and disabled until OnPaint finds this AI player's clock running while the game is
        // paused.
        btnResume.registerClickHandler(new MListener()).setBounds(0,0,36,36).bVisible = false;
        btnResume.bDisabled=true;
        addChild(btnResume);
    }
    class MListener implements CtrlButton.ClickHandler
    {
        public void onClick(CtrlBase ctrl) {
            onResume();
        }
    }
    void onResume()
    {
        btnResume.bVisible = false;
        btnResume.bDisabled=true;
    }
    /**
     * tInit and nInitExtendLeft are the baselines for getUsedSec and netTimeSync, so they are
     * reset together with the live values.
     */
    synchronized void setTimeParam(long _tLeft, int nLeft)
    {
        tLeft = _tLeft;
        tInit = tLeft;
        nInitExtendLeft = nLeft;
        nExtendLeft = nLeft;
        tUsed = 0;
    }

    synchronized long getTimeLeft()
    {
        return tLeft;
    }

    /**
     * Once any period has been used, the total is the whole initial time plus 30 s per used
     * period; for example tInit 600000 with two periods used gives 660. Otherwise it is tInit
     * minus tLeft in whole seconds, so 600000 - 450500 gives 149.
     */
    public synchronized int getUsedSec() {
        int nUsed = 0;
        if(nInitExtendLeft > nExtendLeft) {
            nUsed = (int) (tInit / 1000 + (nInitExtendLeft - nExtendLeft) * 30);
        }
        else {
            nUsed = (int) (tInit - tLeft) / 1000;
        }
        return nUsed;
    }

    synchronized void netTimeSync(long dt)
    {
        // For nClientVersion 3 or lower, dt is added as an increment; for later versions it is
        // taken as the total time used.
        if(nClientVersion<=3)
            tUsed += dt;
        else
            tUsed = dt;

        if(player.isNetRemote() || player.isNetLocal())
        {
            // Only network players are resynced; while tUsed is below tInit, the remaining time is
            // simply tInit minus tUsed.
            if(tUsed < tInit) {
                tLeft = tInit - tUsed;
            }
            else if(tUsed >= tInit)
            {
                // Example: tInit 300000 and tUsed 365000 give nUsed 2, so two periods are taken,
                // tLeft becomes a full 30 s and tUsed is snapped down to 360000.
                int nUsed = (int)(tUsed-tInit)/30000;
                nExtendLeft = nInitExtendLeft - nUsed;
                tLeft = 30*1000;
                tUsed = tInit + nUsed*30000;
            }
        }
    }

    /**
     * With true, snapshots tLeft and nExtendLeft as the baseline for the returned count and starts
     * a new timer thread; with false, stops the clock.
     */
    synchronized int startThinking(boolean bGoStop)
    {
        if(bGoStop)
        {
            bElapse = true;
            tLastLeft = tLeft;
            tLastElapsed = 0;
            nLastExtendLeft = nExtendLeft;
            threadTimer = new TimerThread();
            threadTimer.start();
        }
        else
        {
            if(player.isNetLocal()) { // local player
                // Example: 12300 ms left becomes 13000.
                tLeft = (long) (Math.ceil(tLeft / 1000.0) * 1000); // roundup to seconds
            }
            // Inside the extension periods, a stopped clock restarts the current period at a full
            // 30 s for the next move.
            if(nInitExtendLeft>nExtendLeft && tLeft>=0 && tLeft<30*1000)
                tLeft = 30*1000;
            bElapse = false;
        }
        invalidate();
        // Returns the seconds consumed since the clock was started, counting each used period as
        // 30 s. tLastLeft is set when the clock starts and again by the first elapsed tick.
        return (int)((tLastLeft-tLeft)/1000)+(nLastExtendLeft-nExtendLeft)*30;
    }

    public CtrlBase setBounds(float x, float y, float w, float h)
    {
        btnResume.x = w/2 - 18;
        btnResume.y = h/2 - 18;
        return super.setBounds(x,y,w,h);
    }

    /**
     * Each call charges the time since the previous call. The first call after a start or a pause
     * only records the time, so paused spans are never counted. Returns whether the time box was
     * invalidated.
     */
    public synchronized boolean elapsed()
    {
        boolean bInvalidate = false;
        if(bElapse && !bPaused)
        {
            long tNow = System.currentTimeMillis();
            long dt=0;
            if(tLastElapsed != 0)
                dt = tNow-tLastElapsed;
            else
                tLastLeft = tLeft;
            tLastElapsed = tNow;
            if(bTourMode)
            {
                // Full handling runs only when the whole-second value changes, or when the clock
                // is at zero. For example, tLeft 10050 with dt 100 goes from 10 to 9. Other ticks
                // just subtract.
                if( (int)(tLeft/1000) != (int)((tLeft-dt)/1000) || tLeft==0 )
                {
                    bInvalidate = true;
                    invalidateRect(rcTimeBox);
                    tLeft -= dt;

                    // For a non-remote player, the last ten seconds are shown and spoken each
                    // second. At zero, one period is consumed and the clock resets to 30 s; if
                    // none remain, OnTimeExpired fires.
                    if(tLeft<=10*1000 && !player.isNetRemote()) {
                        String strMsg;
                        if(tLeft<=0) {
                            if (nExtendLeft > 0) {
                                nExtendLeft--;
                                if (nExtendLeft == 0)
                                    strMsg = GameView.getString(R.string.cpi_msg_LastCountDown);
                                else
                                    strMsg = GameView.getString(R.string.cpi_fmt_CountDown, nExtendLeft);
                                board.setBoardMessage(strMsg, true);
                                GameView.doSpeech(strMsg, Locale.getDefault(), true);
                                tLeft = 30 * 1000;
                            } else
                                board.eventHandler.OnTimeExpired(this);
                        }
                        else {
                            strMsg = Integer.toString((int) (tLeft/1000));
                            board.setBoardMessage(strMsg, true);
                            GameView.doSpeech(strMsg,Locale.getDefault(),true);
                        }
                    }
                    else if(player.isNetRemote()) {
                        // Remote clocks consume periods with no message or speech.
                        if (tLeft <= 0 && nExtendLeft > 0) {
                            nExtendLeft--;
                            tLeft = 30 * 1000;
                        }
                        if (tLastLeft > 0 && tLeft <= 0) // handle real time-out once
                            board.eventHandler.OnTimeExpired(this);
                    }
                }
                else
                {
                    tLeft -= dt;
                }
                // Clamped at zero, which keeps the tLeft==0 branch above active on later ticks.
                if(tLeft < 0) tLeft=0;
            }
            else
            {
                // Count-up mode repaints only when the used time crosses a whole second.
                if(tUsed/1000 != (tUsed+dt)/1000)
                {
                    bInvalidate = true;
                    invalidateRect(rcTimeBox);
                }
                tUsed += dt;
            }
        }
        else
        {
            tLastElapsed = 0;
        }
        return bInvalidate;
    }

    /**
     * tUsed changes only through netTimeSync or the count-up path of elapsed, so a tour clock that
     * never received netTimeSync does not report a timeout here.
     */
    public boolean isTimeouted() {
        return tLeft<=0 && tUsed>0 && nExtendLeft==0;
    }
    public void OnPaint(Graphics g)
    {
        if(bElapse && bPaused && player.isAI()) {
            g.setAlpha(64);
        }
        RectF rc = new RectF(1,1,width-1,height-1);
        Misc.drawEmbedFrame(g, rc, bElapse ? 0xFFFF942B : 0xFF404040);
        drawTourSlot(g, player, 5, 5, width - 10, null);
        g.setFontSize(10);
        g.setFontColor(0xFFFFFF, -1);
        // elapsed invalidates only this box, so it stays an empty rectangle until the first paint.
        rcTimeBox.set(5, 31, width-5, 47);
        if(bTourMode)
        {
            g.drawString(GameView.getString(R.string.cpi_fmt_LeftTime, getTimeString(Math.max(0,tLeft))), 5, 32, 20);
            g.drawString(GameView.getString(R.string.cpi_fmt_CD, nExtendLeft), width-5, 32, 24);
        }
        else
        {
            g.drawString(GameView.getString(R.string.cpi_fmt_UsedTime, getTimeString(tUsed)), 5, 32, 20);
        }
        if(bElapse && player.isAI() && board.ai.nProgressTotal>0) { // AI searching
            g.setColor(0);
            g.fillRect(5, 31, width, 2);
            g.setColor(0xFF942B);
            // Progress bar width is nProgress/nProgressTotal of the box; the nProgressTotal>0 guard avoids a division by
            // zero.
            g.fillRect(5, 31,  board.ai.nProgress*width/board.ai.nProgressTotal , 2);
        }

        // Drawing the piece row also updates fPieceRate, which getHotType relies on.
        drawAlivePiece(g, bSide, 3, height - 7);

        g.setFontSize(defkey.FONT_SIZE);

        // The resume button is enabled only while this AI player's clock runs and the game is
        // paused.
        if(bElapse && bPaused && player.isAI()) {
            g.setAlpha(255);
            btnResume.bVisible = true;
            btnResume.bDisabled=false;
        }
        else
        {
            btnResume.bVisible = false;
            btnResume.bDisabled=true;
        }
    }
    /**
     * Converts milliseconds into hours, minutes and seconds; for example 3725000 ms gives hour 1,
     * minute 2 and second 5.
     */
    String getTimeString(long _t) {
        int nSec = (int)(_t/1000);
        int nMin = nSec/60;
        int nHour = nMin/60;
        String strTime = "";
        strTime += nHour+":";
        strTime += Graphics.FLString(nMin%60, 2)+":";
        strTime += Graphics.FLString(nSec%60, 2);
        return strTime;
    }
    /**
     * Piece types start at 0x900 for the left side or 0x100 otherwise and step by 0x100 across
     * WIDTH-1 types. A first pass sums the images' natural widths to get a scale that fits the row
     * into width-6 without enlarging; for example, width 200 and a total of 250 give 194/250 =
     * 0.776.
     */
    void drawAlivePiece(Graphics g, boolean bLeft, float x, float y)
    {
        int nLen = board.getState().WIDTH-1;
        int type = bLeft? 0x900 : 0x100;
        float w = 0;
        g.setFontSize(12);
        
        for(int i=0;i<nLen;++i,type+=0x100)
        {
            Image img = board.getState().getImage(type);
            w += img.getWidth();
        }
        float ir = fPieceRate = Math.min(1, (width-6)/w);
        int rgb;
        String str = null;
        if(bLeft)
            type = (9<<8);
        else
            type = (1<<8);
        for(int i=0;i<nLen;++i,type+=0x100)
        {
            Image img = board.getState().getImage(type);
            w = g.drawImageR(img, x, y, ir, 36);
            
            // In edit mode each icon shows whether one more piece of that type may be placed;
            // otherwise it shows board.countType for the type.
            if( board.isEdit() )
            {
                if( board.canAdd(type) )
                {
                    str = "+"; // the piece can be added.
                    rgb = 0xFF00;
                }
                else
                {
                    str = "x";
                    rgb = 0xFF0000;
                }
            }
            else
            {
                rgb = 0xFFFFFF;
                str = Integer.toString(board.countType(type));
            }
            g.setFontColor(rgb, -2);
            g.drawString(str, x+w/2, y, 3);
            
            x += w;
        }
        
        g.setFontSize(24);
        g.setFontColor(0xFFFFFF, -1);
        g.drawString(Integer.toString(board.calcScore(bLeft)), width-5, 42, 24);
    }

    /**
     * Uses the fPieceRate from the last paint, so hits only make sense once the panel has been
     * drawn.
     */
    int getHotType(int px, int py)
    {
        int type;
        int nLen = board.getState().WIDTH-1;
        type = bSide ? 0x900 : 0x100;
        float dx=3;
        for(int i=0;i<nLen;++i,type+=0x100)
        {
            Image img = board.getState().getImage(type);
            float w = img.getWidth() * fPieceRate;
            // Hit test must mirror the layout in drawAlivePiece, which starts at x=3 with the
            // bottom at height-7 and icons scaled by fPieceRate. Returns 0 when no icon is hit.
            if(img.hitTest((px-dx)/fPieceRate, (py-(height-7))/fPieceRate, 36))
                return type;
            dx += w;
        }
        return 0;
    }

    /**
     * Static so it can draw any player's slot; when tour is non-null, a player in its next battle
     * gets an orange border. A player is active when the low four bits of nPosition are 7 or less;
     * inactive players get dimmer text, a red-filtered face and a grey border.
     */
    static void drawTourSlot(Graphics g, s_player s, float x, float y, float w, NetTourInfo tour)
    {
        RectF rc = new RectF(x,y,x+w,y+24);

        boolean bActive = (s.nPosition&15)<=7;
        int boundsColor = 0xFF000000;
        if(tour!=null && (tour.idNextBattle[0]==s.idDB || tour.idNextBattle[1]==s.idDB)) {
            boundsColor = 0xFFFF942B;
        }

        // reserveClip and recoverClip bracket the rounded clip so the text and face stay inside
        // the slot; the frame is drawn after the clip is removed.
        g.reserveClip();
        Path path = new Path();
        path.addRoundRect(rc, 3, 3, Path.Direction.CW);
        g.clipPath(path); // use clip path for embed boundary line
        g.setFontColor(0xFFFFFFFF, bActive ? -2 : -3);
        String strNetName = s.strName;
        // Rank points are appended to the name only outside battle-royal mode, and only when they
        // are positive.
        if(!BattleNet.isBattleRoyal() && s.nRankPoint>0) {
            strNetName += "("+(int)s.nRankPoint+")";
        }
        Misc.drawScrollString(g, strNetName, rc.left+24, rc.centerY(), rc.width()-24);
        Image face = BattleNet.imgFaces.loadCachedImage(s.idDB);
        // Falls back to a stock image when the face is not cached, or when its bitmap is missing
        // or recycled.
        if(face==null || face.bmp==null || face.bmp.isRecycled())
            face = png.prepareImages(5, 4);
        if(face!=null) {
            face.forceWidth(24);
            if(!bActive) {
                g.setRedImageColorFilter();
            }
            g.drawImage(face, x, y, 20);
            g.resetImageColorFilter();
        }
        g.recoverClip(); // remove clip path.
        Misc.drawEmbedFrame(g, rc, !bActive ? 0x80404040 : boundsColor);
        x+=2;
        y+=2;
    }
    
    /**
     * In edit mode any press inside the panel is consumed, and a hit on an icon starts a drag of
     * that piece type at screen coordinates. In every other case it returns false.
     */
    protected boolean  pointerPressed(int x, int y)
    {
        if( inRect(x, y) )
        {
            if(board.isEdit()) // drag for edit
            {
                int str = getHotType(x, y);
                if( str > 0 ) 
                    board.importDrag(getScreenX(x), getScreenY(y), str);
                return true;
            }
            return false;
        }
        return false;
    }
};
