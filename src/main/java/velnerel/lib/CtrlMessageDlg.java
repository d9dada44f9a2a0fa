/*
 * A modal-style message box built from child controls: a rich text message, an optional edit field
 * and up to two buttons picked by bit flags. Children are added in that order, and both the height
 * and the layout count every child from index iCmd onward as a button. The buttons call OnOK and
 * OnCancel, which subclasses override.
 */
package velnerel.lib;

public class CtrlMessageDlg extends CtrlBase
{
	static final int BTN_OK=1;
	static final int BTN_CANCEL=2;
	/**
	 * Both bits set, so both buttons are added.
	 */
	static final int BTN_OKCANCEL=3;
	CtrlRichTextBox msg;
	CtrlEdit edit;
	public CtrlMessageDlg(String strMsg, int fButtons) {
		addMsg(strMsg);
		addButtons(fButtons);
	}
	public CtrlMessageDlg(String strMsg, String strInputDefault, int nMaxInputChar, int fButtons) {
		addMsg(strMsg);
		addInput(strInputDefault, nMaxInputChar);
		addButtons(fButtons);
	}

	private void addMsg(String strMsg) {
		msg = new CtrlRichTextBox(true, 310);
		msg.setText(strMsg);
		msg.setDefaultColor(0xff942b, 0);
		addChild(msg);
	}
	private void addInput(String strDefault, int nMax) {
		edit = new CtrlEdit(strDefault, nMax);
		edit.setFontSize(12);
		edit.bShadow = false;
		addChild(edit);
	}
	private void addButtons(int fButtons) {
		if((fButtons&BTN_OK) == BTN_OK)
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon",20), GameView.getString(android.R.string.ok), false)
		       .registerClickHandler(new CtrlButton.ClickHandler(){
					public void onClick(CtrlBase ctrl) {
						OnOK();
					}
			   })).setID(BTN_OK);
		if((fButtons&BTN_CANCEL) == BTN_CANCEL)
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon",21), GameView.getString(android.R.string.cancel), false)
		       .registerClickHandler(new CtrlButton.ClickHandler(){
		    	   public void onClick(CtrlBase ctrl) {
		    		   OnCancel();
		    	   }
		       })).setID(BTN_CANCEL);
	}
	public String getInputString() {
		// Returns null both when there is no edit field and when its text is empty.
		if(edit==null||edit.strTitle==null||edit.strTitle.length()==0) return null;
		return edit.strTitle;
	}
	
	@Override
	public float getActualHeight() {
		int n=countChild();
		// Example: a 40-pixel message with an edit field and buttons gives 8 + 56 + 32 + 34 = 130.
		int h = 8 ;
		int iCmd = 1;
		h += msg.getActualHeight()+16;
		if(edit!=null) {
			h += 32;
			iCmd = 2;
		}
		if(n>iCmd) h += 34;//command button
		
		return h;
	}
	@Override 
	public void recalcLayout() {
		int n=countChild();
		int iCmd = 1;
		int hEdit=0;
		int left=0, top=4;
		if(edit!=null) hEdit = 32;
		msg.setBounds(4,top,width-8,msg.getActualHeight()+16);
		top+=msg.height;

		if(edit!=null) {
			edit.setBounds(4,top+4,width-8,24);
			top+=hEdit;
			iCmd=2;
		}
		
		if(n>iCmd) {
			// Buttons share the width evenly along the bottom, e.g. width 320 with two buttons
			// gives 157 each, at x 3 and 160, each drawn 156 wide.
			float w = (width-6)/(n-iCmd);
			for(int i=iCmd;i<n;++i) {
				CtrlBase btn = getChildByIndex(i);
				if(btn!=null) {
					btn.setBounds(left+3, height-4-30, w-1, 30);//bottom top corner
					left+=w;
				}
			}
		}
		super.recalcLayout();
	}
	
	public void OnPaint(Graphics g) {
		//draw rectangle
		g.setColor(0);
		g.fillRoundRect(1,1,width-3,height-3,5,5);
		g.setColor(0xff942b);
		g.drawRoundRect(1,1,width-3,height-3,5,5);
	}

	//these two methods are for subclassing
	public void OnOK(){}
	public void OnCancel() {}
}
