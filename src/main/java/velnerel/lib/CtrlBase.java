/*
 * Base class for a tree of drawable controls that repaint by dirty rectangles and route pointer
 * and key input. Each control links to its parent, first child and siblings, and keeps x and y
 * relative to its parent, while rcInvalid holds its dirty area in its own coordinates. invalidate
 * and invalidateRect mark areas dirty, and isValid gathers them, pulling in transparent children's
 * areas. paint or Render then clip to those areas, call the subclass's OnPaint and walk the
 * children. onInput converts pointer coordinates level by level and offers each event to the
 * children, last to first, before the control's own handlers.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class CtrlBase {
	public int						id;
	public float					x;			// relative left
	public float					y;			// relative top
	public float					width;
	public float					height;
	public int						nSelect = 0;
	public int						rgbBase;
	public String					strTitle;
	/**
	 * Children form a doubly linked list starting at child and following next, and each one points
	 * back here as parent; addChild and the remove methods keep these links in step.
	 */
	protected CtrlBase parent = null;
	protected CtrlBase child = null;
	protected CtrlBase next = null;
	protected CtrlBase prev = null;
	
	public static GameView			mGameView;
	public static ImagePool			png;

	public Image					imgBackground = null;
	/**
	 * Dirty area in this control's own coordinates; empty means nothing here needs repainting.
	 */
	protected RectF					rcInvalid = new RectF();
	protected Image					imgRender = null;
	protected Graphics				gRender = null;
	
	public boolean					bVisible = true;
	public boolean					bDisabled = false;
	public boolean					bTransparent = false;
	
	/**
	 * Scratch rectangles reused on each call instead of new objects; crc is shared by Render and
	 * invalidateRect.
	 */
	RectF							paintRC = new RectF();
	RectF							subsetRC = new RectF();
	RectF							interRC = new RectF();
	RectF							crc = new RectF();                
	private RectF					ivsRC = new RectF();				
	
	/**
	 * Press position and drag flag, set on POINTER_PRESSED and read by later drag events.
	 */
	private int						_pressed_x = 0;
	private int						_pressed_y = 0;
	private boolean					_bMovedPointer = false;

	public abstract void OnPaint(Graphics g);

	/**
	 * Releases the render texture if one exists and drops the saved background; the removal
	 * methods call this directly on each control they take out.
	 */
	public void finalize() {
		if (imgRender != null && imgRender.getTextureID() != -1) 
			{GLGraphics.releaseTexture(imgRender.getTextureID()); imgRender = null; gRender = null;}
		imgBackground = null;
	}
	
	public void saveBackground(Graphics g)
	{
		// Copies the area of g from the origin at this control's size, which restoreBackground
		// draws back at the same spot.
		imgBackground = Image.createImage(g, 0, 0, width, height);
	}
	
	public CtrlBase setID(int id) {this.id = id; return this;}
	public CtrlBase setText(String strTitle)
	{
		this.strTitle = strTitle;
		invalidate();
		return this;
	}
	
	
	protected boolean restoreBackground(final Graphics g)
	{
		if (imgBackground != null)
		{
			// The saved image is stretched to the current size, so it lines up only while the size
			// is unchanged since saveBackground.
			g.drawBitmap(imgBackground.bmp, null, new RectF(0, 0, width, height), null);
			return true;
		}
		return false;
	}
	
	/**
	 * Draws the control at a given spot for a host that paints it inline: it ignores dirty state,
	 * clears rcInvalid and enables the control, then paints in full if the rectangle is on the
	 * canvas. Children are not walked here.
	 */
	public boolean OnEmbededDraw(final Graphics g, int x, int y) {
		this.x = x;
		this.y = y;
		this.bDisabled = false;
		this.rcInvalid.setEmpty();
		if (!g.quickReject(x, y, x + width, y + height, Canvas.EdgeType.AA))
		{
			g.translate(x, y);
			OnPaint(g);
			g.translate(-x, -y);
			return true;
		}
		return false;
	}
	
	public boolean paint(final Graphics g)
	{
		boolean bPaint = false;
		// isValid may pull transparent children's dirty areas into rcInvalid, so it must run
		// before paintRC is copied below.
		if (!isValid())
		{
			if (!g.quickReject(x, y, x + width, y + height, Canvas.EdgeType.AA))
			{
				if (isVisible())
				{
					g.save();
					g.translate(x, y);
					// paintRC keeps the dirty area after rcInvalid is cleared, so each child can
					// take its share of it below.
					paintRC.set(this.rcInvalid);
					if (!rcInvalid.isEmpty())
					{
						g.clipRect(rcInvalid);
						rcInvalid.setEmpty();
						OnPaint(g);
					}
					// Children paint in list order, so later ones draw over earlier ones; each
					// child first adds its part of the parent's area to its own.
					for (CtrlBase c = child; c != null; c = c.next)
					{
						c.intersectRectWith(paintRC);
						c.paint(g);
					}	
					g.restore();
					bPaint = true;
				}
				else rcInvalid.setEmpty();
			}
		}
		return bPaint;
	}
	
	/**
	 * Repaints the whole control into its own render target. invalidate() first marks the full
	 * bounds dirty, then clears rcInvalid so OnPaint draws everything; the target was cleared, so
	 * every child is marked dirty in full and drawn again.
	 */
	public boolean Render()
	{
		// Without a render target this does nothing and returns false; paint is the path for
		// drawing straight onto the caller's canvas.
		if (gRender != null && !isValid()) 
		{
			if (isVisible())
			{
				invalidate();
				
				rcInvalid.setEmpty();
				gRender.reset();
				OnPaint(gRender);
				// OnPaint 중에  Child의 invalidate가 일어난 경우 RC가 유지됨.
				// 어차피 유지되어도 한개의 RC이므로.
				for (CtrlBase c = child; c != null; c = c.next)
				{
					crc.set(0, 0, c.width, c.height);
					c.invalidateRect(crc);
					c.paint(gRender);
				}
				
				return true;
			}
			else
			{
				rcInvalid.setEmpty();
			}	
		}
		return false;
	}

	public CtrlBase setBounds(float x, float y, float width, float height) 
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Marks the new bounds dirty here and in every ancestor; the area the control left is not
		// marked.
		this.invalidate();
		return this;
	}
	
	public void recalcLayout()
	{
		// The base only recurses, so every descendant receives the call.
		for (CtrlBase c = child; c != null; c = c.next)
			c.recalcLayout();
	}
	
	/**
	 * Sets the flags without invalidating, and unlike setVisible it does not reach the children.
	 */
	public CtrlBase setProperty(boolean bVisible, boolean bTransparent)  {
		this.bVisible = bVisible;
		this.bTransparent = bTransparent;
		return this;
	}
	
	public boolean isVisible() {return bVisible;}
	public void setVisible(boolean bVisible) {
		this.bVisible = bVisible;
		for (CtrlBase c = child; c != null; c = c.next)
			c.setVisible(bVisible);
	}
	
	public boolean isEnabled() {return !bDisabled;}
	public CtrlBase setEnable(boolean bEnable) 
	{
		bDisabled = !bEnable;
		return this;
	}
	
	/**
	 * Marks the whole control dirty and pushes the same area up the tree, converted at each step
	 * into the parent's coordinates. A 30x40 control at (10,20) inside a parent at (5,5) gets
	 * (0,0,30,40), the parent gets (10,20,40,60) and the grandparent gets (15,25,45,65).
	 */
	public void invalidate()
	{
		// invalidate시 무조건 RC에 추가
		subsetRC.set(0, 0, width, height);
		for (CtrlBase e = this; e != null; e = e.parent)
		{
			e.rcInvalid.union(subsetRC);
			subsetRC.offset(e.x, e.y);
		}
	}	
	
	/**
	 * Moves the parent's dirty area into this control's coordinates and clips it to the bounds,
	 * adding a non-empty result. A parent area of (0,0,50,50) and a 20x20 child at (40,40) give
	 * (0,0,10,10).
	 */
	boolean intersectRectWith(final RectF rcParent)
	{
		interRC.set(rcParent);
		interRC.offset(-x, -y);
		if (interRC.isEmpty() || !interRC.intersect(0, 0, width, height))
			return false;
		rcInvalid.union(interRC);
		return true;
	}
	
	public boolean invalidateRect(RectF rc) {
		// rc is clipped in place, so the caller's rectangle changes; an empty rc or one outside
		// the bounds adds nothing and returns false.
		if (rc.isEmpty() || (!rc.intersect(0, 0, width, height)))
			return false;
		rcInvalid.union(rc);
		for (CtrlBase c = child; c != null; c = c.next) 
		{
			// Each child gets the whole accumulated rcInvalid, not just rc, so earlier dirty areas
			// reach the children too.
			crc.set(rcInvalid);
			crc.offset(-c.x, -c.y);
			c.invalidateRect(crc);
		}
		return true;
	}
	
	/**
	 * Besides reporting whether anything in the subtree needs drawing, this can grow rcInvalid.
	 * Hidden controls count as valid, so they are skipped.
	 */
	protected boolean isValid()
	{
		if (!bVisible) return true;
		if (child == null) return (rcInvalid.isEmpty());
		else
		{
			if (!rcInvalid.isEmpty()) return false;
			
			boolean bInflate = false, ret = true;
			// Every child is checked, not only up to the first dirty one, so all transparent
			// children add their areas.
			for (CtrlBase c = child; c != null; c = c.next)
			{
				if (!c.isValid()) 
				{
					ret = false;
					// a transparent child's dirty area must be repainted by its parent too
					if ((c.bTransparent == true)&&(!c.rcInvalid.isEmpty())) 
					{
						ivsRC.set(c.rcInvalid);
						ivsRC.offset(c.x, c.y);
						rcInvalid.union(ivsRC);
						bInflate = true;
					}
				}
			}
			// The widened area goes back down to all children, because anything under a
			// transparent child must be redrawn with it.
			if (bInflate) invalidateRect(rcInvalid);
			return ret;
		}
	}
	/**
	 * Clips g to the dirty area and clears it, returning true; when nothing is dirty it clips to
	 * the whole bounds and returns false.
	 */
	private boolean validate(Graphics g)
	{
		if (!rcInvalid.isEmpty())
		{
			g.clipRect(rcInvalid);
			rcInvalid.setEmpty();
			return true;
		}
		else
		{
			g.clipRect(0, 0, width, height);
			return false;
		}
	}
	
	public boolean isInvalidated()
	{
		return !rcInvalid.isEmpty();
	}
	
	public float getActualHeight() {
		return height;
	}

	/**
	 * Places the control so that the anchor point lands on (xB, yB): 8 is right, 1 horizontal
	 * center, 2 vertical center, 0x20 bottom, and no bits means top left. With xB 100 and width
	 * 40, bit 1 gives x 80, and bits 8 and 1 together give 40.
	 */
	public void align(float xB, float yB, int anchor) 
	{
		// Reading getActualHeight first lets an override's height feed the vertical anchors.
		height = getActualHeight();
		
		x = xB;
		y = yB;
		if ((anchor & 8) == 8) x -= (width);			// right
		if ((anchor & 1) == 1) x -= (width) / 2;		// horizontal center
		if ((anchor & 2) == 2) y -= (height) / 2;		// vertical center
		if ((anchor & 0x20) == 0x20) y -= (height);	// bottom
		setBounds(x, y, width, height);
	}

	/**
	 * Links obj at the front if bHead is set, otherwise at the end, and returns it; returns null
	 * if obj is null or already a child here. Painting runs from the first child and input from
	 * the last, so a head child is drawn underneath and offered input last. Nothing is
	 * invalidated.
	 */
	public CtrlBase addChild(CtrlBase obj, boolean bHead) 
	{
		CtrlBase c, f = null;
		if ((obj != null) && (!hasChild(obj)))
		{
			obj.parent = this;
			obj.prev = null;
			obj.next = null;
			if (child == null) child = obj;
			else
			{
				if (!bHead)
				{
					// Walks to the tail, so appending takes one step per existing child.
					for (c = child; c.next != null; c = c.next) ;
					c.next = obj;
					obj.prev = c; 
				}
				else
				{
					obj.next = child;
					child.prev = obj;
					child = obj;
				}
			}
			f = obj;
		}
		if (f == null) obj = null;
		return obj;
	}

	public CtrlBase addChild(CtrlBase obj) {return addChild(obj, false);}

	public int countChild()
	{
		int nCount = 0;
		for (CtrlBase c = child; c != null; c = c.next) nCount++;
		return nCount;
	}
	
	public boolean hasChild() 
	{
		return (child != null);
	}
	
	public boolean hasChild(CtrlBase obj) 
	{
		if (obj != null)
		{
			for (CtrlBase c = child; c != null; c = c.next)
				if (c == obj) return true;
		}
		return false;
	}
	
	/**
	 * Removes only the first child with that id, after clearing that child's own children and
	 * releasing its resources, and fully unlinks it.
	 */
	public void removeChild(int id)
	{
		for (CtrlBase c = child; c != null; c = c.next)
		{
			if (c.id == id)
			{
				if (child == c) child = c.next;
				if (c.prev != null) c.prev.next = c.next;
				if (c.next != null) c.next.prev = c.prev;
				c.removeChildren();
				c.finalize();
				c.parent = null;
				c.next = null;
				c.prev = null;
				break;
			}
		}
	}
	
	/**
	 * Matches by reference instead of id and stops at the first match.
	 */
	public void removeChild(CtrlBase obj)
	{
		if (obj != null)
		{
			for (CtrlBase c = child; c != null; c = c.next)
			{
				if (c == obj)
				{
					if (child == c) child = c.next;
					if (c.prev != null) c.prev.next = c.next;
					if (c.next != null) c.next.prev = c.prev;
					c.removeChildren();
					c.finalize();
					break;
				}
			}
		}
	}
	
	/**
	 * Releases each direct child and detaches it, then marks this control dirty and empties the
	 * list. next is left set on each child so the loop can still follow it.
	 */
	public void removeChildren()
	{
		for (CtrlBase c = child, f; c != null; c = f)
		{
			c.finalize();
			c.parent = null;
			c.prev = null;
			f = c.next;
		}
		invalidate();
		child = null;
	}
	
	/**
	 * Removes every child whose id lies in [nBaseID, nBaseID + nRange); base 100 with range 3
	 * removes ids 100 to 102. The next link is saved first because unlinking clears it.
	 */
	public void removeChildren(int nBaseID, int nRange)
	{
		for (CtrlBase c = child, f = null; c != null; c = f)
		{
			f = c.next;
			if ((c.id >= nBaseID)&&(c.id < nBaseID + nRange))
			{
				if (child == c) child = c.next;
				if (c.prev != null) c.prev.next = c.next;
				if (c.next != null) c.next.prev = c.prev;
				c.removeChildren();
				c.finalize();
				c.parent = null;
				c.next = null;
				c.prev = null;
			}
		}
	}
	
	/**
	 * Removes this control and every sibling after it, each with its children; clearing prev.next
	 * ends the list just before this control.
	 */
	public void removeSiblings()
	{
		for (CtrlBase c = this, f; c != null; c = f)
		{
			c.removeChildren();
			c.finalize();
			c.parent = null;
			f = c.next;
			if (c.prev != null)
			{
				c.prev.next = null;
				c.prev = null;
			}
		}
	}
	
	/**
	 * Zero-based; a negative or too large index returns null.
	 */
	public CtrlBase getChildByIndex(int nIndex) {
		CtrlBase obj = null;
		for (CtrlBase c = child; c != null; c = c.next)
		{
			if (nIndex-- == 0) {obj = c; break;}
		}
		return obj;
	}

	public CtrlBase getRoot() 
	{
		CtrlBase obj = this, c;
		while ((c = obj.parent) != null)
			obj = c;
		return obj;
	}

	CtrlBase getLastChild()
	{
		CtrlBase c = child;
		while ((c != null) && (c.next != null))
			c = c.next;
		return c;
	}

	public CtrlBase getParent()
	{
		return parent;
	}
	
	public CtrlBase getChildByID(int id) 
	{
		CtrlBase obj = null, c;
		for (c = child; c != null; c = c.next)
		{
			if (c.id == id) {obj = c; break;}
		}
		return obj;
	}
	
	/**
	 * Depth-first: checks this control first, then each child's subtree in list order, and returns
	 * the first match or null.
	 */
	public CtrlBase seekChildByID(int id)
	{
		CtrlBase obj = null;
		if (this.id == id) return this;
		for (CtrlBase c = child; c != null; c = c.next) 
		{
			obj = c.seekChildByID(id);
			if (obj != null) break;
		}
		return obj;
	}

	public CtrlBase getNext() {return next;}
	public CtrlBase getPrev() {return prev;}

	/**
	 * Adds the offsets of the parent and every ancestor, moving a rectangle from the frame in
	 * which this control's x and y are set to the root's outer frame; offset2Window subtracts the
	 * same offsets.
	 */
	public void offset2Screen(RectF rcWindow)
	{
		for (CtrlBase e = parent; e != null; e = e.parent)
			rcWindow.offset(e.x, e.y);
	}

	public void offset2Window(RectF rcScreen)
	{
		for (CtrlBase e = parent; e != null; e = e.parent)
			rcScreen.offset(-e.x, -e.y);
	}
	
	/**
	 * Unlike offset2Screen this also adds this control's own x, so the input is in this control's
	 * own coordinates. An x of 5 in a control at x 10 under a root at x 20 gives 35.
	 */
	public float getScreenX(float xInWindow)
	{
		float x = xInWindow;
		for (CtrlBase e = this; e != null; e = e.parent)
			x += e.x;
		return x;
	}
	
	public float getScreenY(float yInWindow)
	{
		float y = yInWindow;
		for (CtrlBase e = this; e != null; e = e.parent)
			y += e.y;
		return y;
	}
	
	/**
	 * Subtracts only the ancestors' offsets, giving the frame of this control's x and y;
	 * onInput(int,int,int) then subtracts x and y itself.
	 */
	public float getWindowX(float xInScreen)
	{
		float x = xInScreen;
		for (CtrlBase e = parent; e != null; e = e.parent)
			x -= e.x;
		return x;
	}
	
	public float getWindowY(float yInScreen)
	{
		float y = yInScreen;
		for (CtrlBase e = parent; e != null; e = e.parent)
			y -= e.y;
		return y;
	}
	
	/**
	 * Expects px and py in the same frame as this control's x and y; non-pointer events pass them
	 * through unchanged.
	 */
	public boolean onInput(int keyCode, int px, int py) {
		int m = defkey.POINTER_PARAM(keyCode);
		if (!bDisabled)
		{
			// The bits in POINTER_EVENT mark pointer events. Their coordinates are converted to this
			// control's frame before being handed to the children.
			if ((m & defkey.POINTER_EVENT) != 0) // pointer event
			{
				px = (int)(px - this.x); // x translated to window coordinate
				py = (int)(py - this.y); // y translated to window coordinate
			}
			// Children are tried from last to first, so the one added last gets input first. A
			// child only gets a pointer event when the point is inside this control's bounds.
			for (CtrlBase e = getLastChild(); e != null; e = e.prev)
				if (((m & defkey.POINTER_EVENT) == 0 || inRect(px, py)) && e.onInput(keyCode, px, py)) return true;
			// Reached only when no child consumed the event, and the own handlers run even for a
			// point outside the bounds; a value of 0 sends the key code to keyPressed.
			switch (m)
			{
			case defkey.POINTER_PRESSED: // pressed
				_pressed_x = px; 
				_pressed_y = py; 
				_bMovedPointer = false;
				return pointerPressed(px, py);
			case defkey.POINTER_DRAGGED: // dragged
				// Once the combined x and y distance from the press point passes 10, the flag
				// stays set until the next press. Pressing at (0,0) and dragging to (6,5) gives
				// 11, which counts as a drag.
				if (!_bMovedPointer)
					_bMovedPointer = Math.abs(_pressed_x - px) + Math.abs(_pressed_y - py) > 10;
				return pointerDragged(px, py);
			case defkey.POINTER_RELEASED:return pointerReleased(px, py);
			case defkey.POINTER_LONGCLICK:return pointerLongPressed(px, py);
			case 0:return keyPressed(keyCode);
			}
		}
		return false;
	}
	
	/**
	 * Entry point for raw events: pointer coordinates are decoded from keyCode and converted from
	 * screen to the parent's frame, while other events get -1 for both.
	 */
	public boolean onInput(int keyCode) {
		int px = -1, py = -1;
		int m = defkey.POINTER_PARAM(keyCode);
		if ((m & defkey.POINTER_EVENT) != 0) // pointer event
		{
			px = (int)getWindowX(defkey.POINTER_X(keyCode)); // x translated to window coordinate
			py = (int)getWindowY(defkey.POINTER_Y(keyCode)); // y translated to window coordinate
		}
		return onInput(keyCode, px, py);
	}
	protected boolean keyPressed(int keyCode) {return false;}
	public boolean inRect(float px, float py) {
		// Local coordinates; the left and top edges are inside, the right and bottom edges are
		// not.
		return ((px >= 0) && (px < width) && (py >= 0) && (py < height));
	}
	public boolean isActualDragging() {return _bMovedPointer;} // true once the pointer moved more than 10 pixels since pressed
	protected boolean pointerPressed(int px, int py) {return false;}
	protected boolean pointerLongPressed(int px, int py) {return false;}
	protected boolean pointerDragged(int px, int py) {return false;}
	protected boolean pointerReleased(int px, int py) {return false;}
}
