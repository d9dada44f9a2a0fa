/*
 * Keeps the current game state in nState, with a stack so a state can be entered with callState
 * and left with returnState back to its caller. Each dispatch call counts animation ticks and
 * resets that counter when the state or the scene changes. A state change also clears the shared
 * dialog's children and moves input to scene 1. OnInput only reacts while the scene equals
 * nInputScene.
 */
package velnerel.game.wjc4e.Google;

import java.util.Stack;

import velnerel.lib.CtrlMainFrame;
import velnerel.lib.Graphics;
import velnerel.lib.defkey;

public class MainBase {
	//canvas update
	int nState;
	int nLastState = -1;

	int nScene;
	int nLastScene;

	int nInputScene = 1;

	int nAniTicker;

	Stack<Integer>stkState =new Stack<Integer>();

	CtrlMainFrame dlg = new CtrlMainFrame() {
		@Override
		public void OnPaint(Graphics g) {
			super.OnPaint(g);
			MainBase.this.OnRedrawBackground( g);
		}
	};


	/**
	 * Searches the stack from the top for nAncestor and pops size-i entries, so the last pop sets
	 * nState to it; for example, with stack [A,B,C] and B at index 1, two pops leave nState=B and
	 * the stack [A]. If nAncestor is already current or is absent, nothing changes.
	 */
	public void returnState(int nAncestor) {
		if (nState!=nAncestor) {
			for (int i=stkState.size()-1;i>=0;i--)
				if (stkState.get(i)==nAncestor) {
					// pop everything down to and including the ancestor entry
					for (int n=stkState.size()-i;n>0;n--) {
						nState = stkState.pop();
					}
					return;
				}
		}
	}
	public void callState(int nNewGameState) {
		stkState.push(nState);
		nState=nNewGameState;
	}
	public boolean returnState() {
		if (stkState.isEmpty()) {
			return false;
		} else {
			nState = stkState.pop();
			return true;
		}
	}
	public void resetState(int nState) {
		nLastState =-1;
		nScene=0;
		this.nState = nState;
		stkState.removeAllElements();
	}
	void dispatch(Graphics g) {
		nAniTicker++;
		// A new state takes precedence and also rebuilds the dialog; a scene change only restarts
		// the ticker.
		if (nState != nLastState) {
			nLastScene = 0;
			nScene = 0;
			nAniTicker = 0;
			nLastState =nState;

			dlg.removeChildren();
			nInputScene = 1;
		} else if (nScene != nLastScene ) {
			nAniTicker = 0;
			nLastScene = nScene;
		}
	}
	void setInputScene(int nNewScene) {
		nInputScene = nNewScene;
	}
	void OnInput(int nKey) {
		if (nScene != nInputScene) return;

		if (nKey == defkey.KEY_CLR) { //exit key
			// The exit key moves to scene 999 instead of passing the key to the dialog.
			nScene = 999;
		} else {
			dlg.onInput(nKey);
		}
	}
	public void OnRedrawBackground(Graphics g) {
	}
}
