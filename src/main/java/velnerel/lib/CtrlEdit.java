/*
 * A game-canvas text box that draws its own text and blinking cursor but takes its input from one
 * hidden EditText shared by every instance. A touch released inside the box picks a cursor
 * position and shows that widget. Each time the widget is created or shown, beginEdit loads the
 * current control's text and opens the soft keyboard, and the IME result marks the control active.
 * While it is active, each draw of the widget copies its text and selection back into the control,
 * and the Done action commits the trimmed text. The static keyboard and curEdit fields hold the
 * shared widget and the control that receives input.
 */
package velnerel.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CtrlEdit  extends CtrlBase {

    public String strHint = "입력창입니다.";
    /**
     * A value of zero or less means no length limit, because beginEdit installs a LengthFilter
     * only when this is positive.
     */
    public int nMaxLength = -1;
    public int nFntSize = defkey.FONT_SIZE;
    public int nInputType = InputType.TYPE_CLASS_TEXT;

    /**
     * Height of the drawn content plus 3, as measured by the last OnPaint.
     */
    public float fTextHeight = 0;
    public int nLineHeight;

    public boolean bMultiLine = false;
    public boolean bShadow = true;

    /**
     * Set true only by the IME result receiver. While it is false, the control shows no cursor and
     * the widget's text is not copied back.
     */
    public boolean bActivated = false;
    /**
     * Character index in strTitle where the cursor is drawn, and where the selection starts when
     * editing opens.
     */
    public int posCursor = 0;

    private boolean bClickable = false;

    /**
     * One layout shared by all instances, created by the first constructor call.
     */
    protected static MSWidgetLayout keyboard;
    private static CtrlEdit curEdit = null;

    public CtrlEdit(String _title, int _max) {
        strTitle = _title;
        nMaxLength = _max;
        createWidget();
    }

    public CtrlEdit(String _title, int _max, int type) {
        strTitle = _title;
        nMaxLength = _max;
        nInputType = type;

        createWidget();
    }

    private void createWidget() {
        // Provisional height using the canvas font; OnPaint recomputes it with the control's own
        // font size.
        nLineHeight = GameView.mGameCanvas.FNT_HEIGHT + 3;

        // Each newly built control becomes the input target until another control claims it.
        curEdit = this;
        if (keyboard == null) {
            Configuration cfg = GameView.mContext.getResources().getConfiguration();
            // Without a hardware keyboard the widget fills the screen; otherwise a 1x1 widget is
            // enough to receive key events.
            if (cfg.keyboard == Configuration.KEYBOARD_NOKEYS) {
                keyboard = new MSWidgetLayout(FakeEditText.class, 0, 0, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            }
            else {
                keyboard = new MSWidgetLayout(FakeEditText.class, 0, 0, 1, 1);
            }

            keyboard.registerEventHandler(new MSWidgetLayout.EventHandler() {
                @Override
                public void OnCreated(View v) {
                    if (curEdit != null) {
                        if (curEdit.strTitle != null)
                            curEdit.posCursor = curEdit.strTitle.length();
                        curEdit.beginEdit();
                    }
                }
            });
        }
    }

    @Override
    public void finalize() {
        // Only the control that currently owns the shared widget hides it.
        if (curEdit == this)
            keyboard.deactivate();
        super.finalize();
    }

    public void beginEdit() {
        FakeEditText editText = (FakeEditText)keyboard.widget;

        // Stays false until the IME result arrives, so the setText below neither reaches onEditing
        // nor overwrites strTitle through draw.
        bActivated = false;
        editText.setInputType(nInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Filters are always replaced because the widget is shared: an empty array clears a limit
        // left by another control.
        if (nMaxLength > 0) {
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nMaxLength) });
        }
        else editText.setFilters(new InputFilter[0]);

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        editText.setSingleLine(!bMultiLine);
        editText.setText(strTitle);
        try {
            editText.setSelection(posCursor);
        } catch (IndexOutOfBoundsException e) {
            posCursor = 0;
            editText.setSelection(posCursor);
        }

        editText.requestFocus();
        editText.bFirstDraw = true;

        // Let show soft keyboard
        InputMethodManager mImm = (InputMethodManager) GameView.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // resultReceiver decides whether the control becomes active once the keyboard has been
        // shown.
        if (mImm != null) mImm.showSoftInput(editText, InputMethodManager.SHOW_FORCED, resultReceiver);

        // Draw again
        invalidate();
    }

     public synchronized void onEditing(String newText) {
    }

    public synchronized boolean onEditDone(String newText) {
        strTitle = newText;

        // Hide soft keyboard
        keyboard.deactivate();
        invalidate();

        // Subclasses may override this. A true result makes onEditorAction clear strTitle and
        // posCursor.
        return false; // return true to reset the text
    }

    @Override
    public String toString() {
        return strTitle;
    }

    public void setFontSize(int size) {
        nFntSize = size;
    }

    @Override
    public synchronized void OnPaint(Graphics g) {
        float old_size = g.getFontSize();
        int old_fore = g.getFontFgColor();
        int old_back = g.getFontBgColor();

        if (old_size != nFntSize) g.setFontSize(nFntSize);
        nLineHeight = g.FNT_HEIGHT + 3;

        RectF rc;
        // Insetting by 5 leaves room for the shadow, which is offset by 3 and blurred by 2.
        if (bShadow) rc = new RectF(0, 0, width - 5, height - 5);
        else rc = new RectF(0, 0, width, height);

        g.default_paint.setColor(0xFFFFFFFF);
        if (bShadow) {
            g.default_paint.setShadowLayer(2, 3, 3, 0xFF000000);
            g.drawRoundRect(rc, 3, 3, g.default_paint);
            g.default_paint.setShadowLayer(0, 0, 0, 0);
        }
        else g.drawRoundRect(rc, 3, 3, g.default_paint);

        if (strTitle != null) {
            g.setFontColor(0, 0xFFFFFFFF);
            fTextHeight = drawBoxedMsg(g, strTitle, 4, 4, (int)width - 8, (int)height - 8) + 3;
        } else {
            g.setFontColor(0xFFFFFF, 0xFFFFFFFC);
            g.drawString(strHint, 4, 4, 20);
            fTextHeight = nLineHeight + 3;
            g.setFontBgColor(0xFFFFFFFF);
        }

        if (old_size != nFntSize) g.setFontSize(old_size);
        g.setFontColor(old_fore, old_back);
    }

    /**
     * Counts newlines before the cursor, adding one line height for each. If that depth exceeds
     * the inner height (height - 8), it returns a negative shift that puts the cursor row at the
     * bottom. Example: nLineHeight 20, height 50, three newlines before the cursor gives y = 60 >
     * 42, so it returns -18. A newline exactly at posCursor is not counted. The caller must ensure
     * strTitle is not null.
     */
    int getSmartScrollPos() {
        int i = 0, y = 0;
        do {
            i = strTitle.indexOf('\n', i);
            if (i == -1) break;
            if (i < posCursor) y += nLineHeight;
            i++;
        } while (i < posCursor && i >= 0);

        if (y > 0 && y > height - 8) {
            return (int)(height - 8 - y);
        }

        return 0;
    }

    /**
     * Draws each newline-separated row, shifted by the scroll offset. Within a row it sums
     * character widths, and the row stops before a character whose width would pass w. The cursor
     * is drawn when the walk reaches posCursor. The result is the final dy, at least one line, so
     * an empty title still reserves a line.
     */
    int drawBoxedMsg(Graphics g, String text, int x, int y, int w, int h) {
        int i = 0, b, e, dy = getSmartScrollPos();
        float dx;
        do {
            b = text.indexOf('\n', i);
            if (b == -1) b = text.length();

            for (dx = 0, e = i; e < b; e++) {
                float pxl = g.getCharPixelLength(text.charAt(e));
                if (posCursor == e) drawCursor(g, x + dx, y + dy);

                if (pxl + dx > w) break;
                else dx += pxl;
            }

            g.drawString(text.substring(i, e), x, y + dy, 20);
            dy += nLineHeight;
            i = e + 1;
        } while (e <= text.length() - 1);

        // A cursor at or past the end of the text is drawn after the last row. dy has already
        // moved one line further, and nLineHeight equals FNT_HEIGHT + 3, so this returns to that
        // row's top.
        if (posCursor >= e) drawCursor(g, x + dx, y + dy - g.FNT_HEIGHT - 3);
        return Math.max(dy, g.FNT_HEIGHT + 3);
    }

    void drawCursor(Graphics g, float cx, float cy) {
        // TEXT CURSOR
        if (curEdit == this && bActivated) {
            // Repaints continuously while the cursor shows, which keeps the blink going.
            invalidate();

            // Make twink effect
            if ((mGameView.tLastTime / 500) % 2 != 1) {
                g.setColor(0);
                g.drawLine(cx, cy, cx, cy + g.FNT_HEIGHT);
            }
        }
    }

    /**
     * Maps a point to a character index. It finds the row whose band contains y, then the
     * character whose width span contains x. A point past the row's end gives the row's end index,
     * a point below every row gives the end of the last row, and empty or null text gives 0.
     */
    int getHotItem(int x, int y) {
        int i = 0, b, e, dy;
        float dx;

        if (strTitle == null || strTitle.length() == 0) return 0;
        dy = getSmartScrollPos();
        do {
            b = strTitle.indexOf('\n', i);
            if (b == -1) b = strTitle.length();

            e = i;
            if (y >= dy && y < dy + nLineHeight) {
                for (dx = 0; e < b; e++) {
                    float pxl = GameView.mGameCanvas.getCharPixelLength(strTitle.charAt(e));
                    if (x >= dx && x < dx + pxl) {
                        return e;
                    }
                    dx += pxl;
                }
                return e;
            }
            // Skip the rest of this line
            e = b;
            dy += nLineHeight;
            i = e + 1;
        } while (e < strTitle.length() - 1);

        return e;
    }

    public void beginEdit(int x, int y) {
        posCursor = getHotItem(x, y);
        nSelect = -1;
        curEdit = this;

        // Creating the widget triggers OnCreated; otherwise the existing widget is made visible
        // again.
        if (keyboard.widget == null) keyboard.activate();
        else keyboard.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean pointerPressed(int x, int y) {
        if (inRect(x, y)) {
            bClickable = true;
            // Transparent controls do not claim the drag anchor, so a drag can pass through to
            // content behind them.
            if (!bTransparent) GameView.setDraggingAnchor(this);
        }  else return false;
        return true;
    }

    @Override
    protected boolean pointerDragged(int x, int y) {
        // For a transparent control, a real drag cancels the pending tap.
        if (bTransparent && bClickable) bClickable = !isActualDragging();
        return bClickable;
    }

    @Override
    protected boolean pointerReleased(int x, int y) {
        if (GameView.IsDragging(this)) {
            GameView.setDraggingAnchor(null);
        }

        // Editing opens only on a release inside the box that started as a press and was not
        // turned into a drag.
        if (inRect(x, y) && bClickable) {
            invalidate();
            beginEdit(x, y);
        } else { // dragged
            return false;
        }
        return true;
    }

    /*
    MARK: - Internal fake EditText widget
    */
    static class FakeEditText extends EditText {

        /**
         * Reset by beginEdit so the first dirty draw after a new edit paints nothing.
         */
        public boolean bFirstDraw = true;

        public FakeEditText(Context context) {
            super(context);
        }

        private boolean bDirty = false;
        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            if (curEdit != null) {
                // Marks a selection change made while the control is not active, so draw knows to
                // paint once.
                if (!curEdit.bActivated) bDirty = true;
            }
        }

        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                if (curEdit != null) {
                    // Showing the widget again reloads it from whichever control is current.
                    curEdit.beginEdit();
                }
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // In single-line mode Enter acts the same as the Done action.
            if (KeyEvent.KEYCODE_ENTER == keyCode && !curEdit.bMultiLine) {
                onEditorAction(EditorInfo.IME_ACTION_DONE);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if(KeyEvent.KEYCODE_BACK == keyCode) {
                // Handled before the IME sees Back, so the control stops syncing and the widget is
                // hidden along with the keyboard.
                curEdit.bActivated = false;
                CtrlEdit.keyboard.setVisibility(INVISIBLE);
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public void draw(Canvas canvas) {
            // While active, the game control receives the widget's content, and the widget itself
            // draws nothing.
            if (curEdit != null && curEdit.bActivated) {
                String strContent = getText().toString();
                if (strContent.length() == 0) strContent = "";

                curEdit.posCursor = getSelectionStart();
                curEdit.strTitle = strContent;
            }

            if (bDirty && !curEdit.bActivated) {
                if (!bFirstDraw) super.draw(canvas);
                bDirty = false;
                bFirstDraw = false;
            }
        }

        @Override
        protected void onTextChanged(CharSequence text, int start,
                                     int lengthBefore, int lengthAfter) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            // Only user edits reach onEditing, since beginEdit's setText runs while bActivated is
            // false.
            if (curEdit != null && curEdit.bActivated) curEdit.onEditing(text.toString());
        }

        @Override
        public void onEditorAction(int actionCode) {
            if (actionCode == EditorInfo.IME_ACTION_DONE){
                String strCurrent = getText().toString();
                strCurrent = strCurrent.trim();
                // A blank or whitespace-only entry is stored as null, which makes OnPaint show the
                // hint.
                if (strCurrent.length() == 0) strCurrent = null;

                if (curEdit.onEditDone(strCurrent)) {
                    curEdit.strTitle = null;
                    curEdit.posCursor = 0;
                }
                curEdit.bActivated = false;
                keyboard.setVisibility(INVISIBLE);
            }
            super.onEditorAction(actionCode);
        }
    }


    ResultReceiver resultReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            InputMethodManager mImm = (InputMethodManager)GameView.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // In fullscreen mode the IME shows its own editor, so the control stays inactive and
            // draws no cursor of its own.
            if (mImm != null && !mImm.isFullscreenMode()) {
                bActivated = true;
                invalidate();
            } else {
                bActivated = false;
            }
            super.onReceiveResult(resultCode, resultData);
        }
    };
}
