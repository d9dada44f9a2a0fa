/*
 * Wraps a file list control in a popup that lets the user browse folders and either load a file
 * or, in save mode, type a name, save and make new folders. The inner list reports saves, loads,
 * deletes, errors and long clicks through an anonymous subclass that forwards them to this dialog;
 * subclasses supply OnSave, OnLoad and OnCancel. Every confirmation or error prompt follows the
 * same order: saveChildren, add a CtrlMessageDlg, recalcLayout, then restoreChildren from the
 * prompt's handlers before acting. recalcLayout and OnPaint tell the browser layout from a prompt
 * by whether the ID_LIST child is present.
 */
package velnerel.lib;

import java.io.File;

import velnerel.game.wjc4e.Google.R;

public abstract class CtrlSaveLoadDlg extends CtrlPopup{
    
    /**
     * File waiting for confirmation, shared by the overwrite and delete prompts; their OK handlers
     * read this field rather than the method argument.
     */
    File _owFile;

	static final int ID_CANCEL		= 1;
	static final int ID_LIST 		= 2;
	static final int ID_FILENAME	= 3;
	static final int ID_SAVEAS		= 4;
	static final int ID_FOLDER		= 5;
	
	public abstract void OnSave(File ofile);
	public abstract void OnLoad(File file);
	public abstract void OnCancel();
	
	CtrlButton ctrlCancel;
	CtrlSaveLoad ctrlSaveLoad = null;
	CtrlEdit ctrlFileName;
	String strDefault;
	/**
	 * Count of 30-pixel buttons at the top right: 1 for cancel only, 2 when the folder button is
	 * added. OnPaint narrows the title frame by 32 pixels for each one.
	 */
	int nCmds = 1;
	
	public CtrlSaveLoadDlg(boolean bSave, String strDefault, String strAdditionalPath){
		super();
		this.strDefault = strDefault;

		ctrlSaveLoad = new CtrlSaveLoad(bSave, strAdditionalPath){

				@Override
				public void OnSave(File ofile, boolean bOverWriteQuery) {
					// When the list flags an overwrite query, the save goes through the
					// confirmation prompt in OnOverWrite; otherwise it reaches the subclass
					// directly.
					if(bOverWriteQuery){
						CtrlSaveLoadDlg.this.OnOverWrite(ofile);
					}else{
						CtrlSaveLoadDlg.this.OnSave(ofile);						
					}
				}
				
				@Override
				void OnDirectoryOpen(File dir){
					// ctrlCancel is only built in createDlg, so it is null before that runs and
					// stays null when the root is missing.
					if(ctrlCancel!=null){
						ctrlCancel.setText(GameView.getString(android.R.string.cancel));
						ctrlCancel.invalidate();
					}
				}

				@Override
				public void OnLoad(File file) {
					CtrlSaveLoadDlg.this.OnLoad(file);
				}

				@Override
				public void OnDelete(File file) {
					CtrlSaveLoadDlg.this.OnDelete(file);					
				}

				@Override
				public void OnError(String strMsg) {
					CtrlSaveLoadDlg.this.OnError(strMsg);					
				}

				@Override
				public void OnLongClick(File file) {
					// The name box exists only in save mode; a long click on a regular file copies
					// its decoded name into it, and folders are ignored.
					if(ctrlFileName == null || file==null || !file.isFile())
						return;
					ctrlFileName.setText(CtrlSaveLoad.getDecodedFileName(file));
					ctrlFileName.invalidate();
				}
		};
		// Without a root folder no browser is built: the error prompt is the only child, and its
		// OK calls OnCancel to close the dialog.
		if (ctrlSaveLoad.root == null) {
	        OnError(GameView.getString(R.string.ms_msg_delete));
		}
		else{
			createDlg(bSave);
		}
	}
	
	void createDlg(boolean bSave){
		ctrlCancel = new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_revert), GameView.getString(android.R.string.cancel),false).registerClickHandler(new CtrlButton.ClickHandler() {
			
			@Override
			public void onClick(CtrlBase ctrl) {
				// Cancel doubles as a back button: below the root it goes up one folder, and only
				// at the root does it close the dialog.
				if(ctrlSaveLoad.isRoot())
					OnCancel();
				else
					ctrlSaveLoad.back();
			}});
		addChild(ctrlCancel).setID(ID_CANCEL);
		addChild(ctrlSaveLoad).setID(ID_LIST);
		
		nCmds = 1;

		if(bSave){
			// An existing edit box is kept, so text typed earlier survives if createDlg runs
			// again.
			if(ctrlFileName==null)
				ctrlFileName = new CtrlEdit(strDefault,32);
			ctrlFileName.bShadow = false;
			ctrlFileName.strHint = GameView.getString(R.string.ms_msg_EnterFileName);
			ctrlFileName.setFontSize(12);
			addChild(ctrlFileName).setID(ID_FILENAME);
			addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_save), GameView.getString(R.string.ms_msg_Save),false).registerClickHandler( new CtrlButton.ClickHandler() { public void onClick(CtrlBase ctrl) {
				// An empty or missing name shows only a brief hint and saves nothing.
				if(ctrlFileName.strTitle==null || ctrlFileName.strTitle.length()==0)
					GameView.showBriefMsg(R.string.ms_msg_EnterFileName);
				else
					ctrlSaveLoad.OnSaveAs(ctrlFileName.strTitle);
			}})).setID(ID_SAVEAS);
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon", 19), GameView.getString(R.string.ms_msg_Folder),false).registerClickHandler( new CtrlButton.ClickHandler() { public void onClick(CtrlBase ctrl) {
				OnFolderCreate();
			}})).setID(ID_FOLDER);
			nCmds = 2;
		}
		
	}
	
	public void OnFolderCreate(){
		saveChildren();
		
		addChild(new CtrlMessageDlg(GameView.getString(R.string.ms_msg_EnterFolderName), GameView.getString(R.string.ms_msg_NewFolder), 32, 3){

			@Override
			public void OnCancel()
			{
				CtrlSaveLoadDlg.this.restoreChildren();
			}
			
			@Override
			public void OnOK() {
				String str = getInputString();
				// A null input brings up a one-button message asking for a folder name, and its OK
				// restores the children; no folder is created.
				if(str!=null){
					CtrlSaveLoadDlg.this.restoreChildren();
					ctrlSaveLoad.createPath(str);
				}
				else{
					CtrlSaveLoadDlg.this.saveChildren();
					addChild(new CtrlMessageDlg(GameView.getString(R.string.ms_msg_EnterFolderName), 1){
						@Override
						public void OnOK() {
							CtrlSaveLoadDlg.this.restoreChildren();
						}						
					});
					CtrlSaveLoadDlg.this.recalcLayout();
				}
			}				
		});
		recalcLayout();
	}
	
	public void OnOverWrite(File ofile){
		_owFile = ofile;

		saveChildren();
		// On OK the children come back first and then OnSave receives the stored file; cancel only
		// restores the browser.
		addChild(new CtrlMessageDlg("'" + CtrlSaveLoad.getDecodedFileName(ofile) + "' \n" + GameView.getString(R.string.ms_msg_Overwrite), 3) {
			@Override
			public void OnOK() {
				CtrlSaveLoadDlg.this.restoreChildren();
				CtrlSaveLoadDlg.this.OnSave(_owFile);
			}

			@Override
			public void OnCancel() {
				CtrlSaveLoadDlg.this.restoreChildren();
			}
		});
		recalcLayout();
	}
	
	public void OnDelete(File ofile){
		_owFile = ofile;
		saveChildren();
		// The label says Folder or File; OK deletes the stored file through the list, and cancel
		// deletes nothing.
		addChild(new CtrlMessageDlg("'" + CtrlSaveLoad.getDecodedFileName(ofile) + "' " 
				+ (ofile.isDirectory() ? "Folder" : "File") + "\n" + GameView.getString(R.string.ms_msg_ConfirmDelete), 3) {
			@Override
			public void OnOK() {
				CtrlSaveLoadDlg.this.restoreChildren();
				ctrlSaveLoad.deleteFile(_owFile);
			}

			@Override
			public void OnCancel() {
				CtrlSaveLoadDlg.this.restoreChildren();
			}
		});
		recalcLayout();
	}
	
	public void OnError(String strMessage){
		saveChildren();
		// Errors end the dialog: OK restores the children and then calls OnCancel, so the subclass
		// sees a cancel.
		addChild(new CtrlMessageDlg(strMessage, 1){
			@Override
			public void OnOK() {
				CtrlSaveLoadDlg.this.restoreChildren();
				CtrlSaveLoadDlg.this.OnCancel();
			}						
		});
		recalcLayout();
	}

	@Override
	public void recalcLayout() {
		// With a 300x200 popup the cancel button sits at x 265 and the folder button at x 234,
		// both 30 square at y 4. The list starts at y 36. In save mode the name box spans x 4 to
		// 199 and the save button x 200 to 295, on the row at y 171, which leaves the list 134
		// pixels high.
		float x = 4;
		float y = 4;
		float w = width - 8;
		float h = height - 8;
		
		CtrlBase ctrl;
		
		if(getChildByID(ID_LIST)!=null){
			getChildByID(ID_CANCEL).setBounds(x + w - 31, y, 30, 30);
			ctrl = getChildByID(ID_FOLDER);
			if(ctrl!=null)
				ctrl.setBounds(x + w - 31 - 31, y, 30, 30);
			y += 32;
			h -= 32;
			
			if((ctrl = getChildByID(ID_FILENAME))!=null){
				ctrl.setBounds(x, y + h - 25, x + w - 101, 24);
				getChildByID(ID_SAVEAS).setBounds(x + w - 96, y + h - 25, 95, 24);
				h -= 26;
			}
			
			getChildByID(ID_LIST).setBounds(x, y, w, h);
		}
		else{
			// Otherwise the current child, a prompt, is stretched over the whole popup.
			child.setBounds(0, 0, width, height);
			invalidate();
		}		
		super.recalcLayout();
	}

	@Override
	public void OnPaint(Graphics g) {
		// Nothing is drawn here while a prompt has replaced the browser.
		if(getChildByID(ID_LIST)!=null){
			g.setColor(0);
			g.fillRoundRect(1, 1, width-3, height-3, 5, 5);
			g.setColor(0xFF942B);
			g.drawRoundRect(1, 1, width-3, height-3, 5, 5);
			// The title frame stops short of the top-right buttons: with width 300 and two buttons
			// it is 227 wide and ends at x 231, just left of the folder button at 234.
			g.drawRoundRect(4, 4, width-5-4-nCmds*32, 30, 3, 3);
			g.setFontColor(0xFF942B,0xFFFFFFFF);
			g.setFontSize(defkey.FONT_SIZE);
			g.drawString(strTitle, 8, 19, Graphics.LEFT|Graphics.VCENTER);
		}
	}
	
}
