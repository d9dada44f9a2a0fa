/*
 * A two-state button whose drawable is one of two Android checkbox images, chosen by nSelect (1 =
 * checked). Its default click handler flips the state and then reports it to onStateChanged, which
 * subclasses override.
 */
package velnerel.lib;

import android.graphics.drawable.Drawable;

public class CtrlCheckButton extends CtrlButton
{
	/**
	 * Static and shared, refilled by every constructor call.
	 */
	static Drawable	drCheck[] = new Drawable[2];
    protected ClickHandler onDefaultClickListener = new ClickHandler() {
        @Override
        public void onClick(CtrlBase ctrl) {
            // setChecked(nSelect == 0) inverts the state, so onStateChanged receives the new
            // value; registering another click handler replaces this toggle.
            CtrlCheckButton.this.setChecked(nSelect == 0);
            CtrlCheckButton.this.onStateChanged(nSelect == 1);
        }
    };

	public CtrlCheckButton(String strCmd, boolean bChecked)
	{
		strTitle = strCmd;
		drCheck[0] = GameView.mContext.getResources().getDrawable(android.R.drawable.checkbox_off_background);
		drCheck[1] = GameView.mContext.getResources().getDrawable(android.R.drawable.checkbox_on_background);
		setChecked(bChecked);
        onClickListener = onDefaultClickListener;
	}

	public void setChecked(boolean bChecked)
	{
		nSelect = bChecked ? 1 : 0; 
		drSrc = drCheck[nSelect];
		setDrawableSize();
		invalidate();
	}

	public boolean isChecked()
	{
		return nSelect == 1;
	}
	public void onStateChanged(boolean bNewState) {
	}
}
