/*
 * Swaps whole child lists: saveChildren stacks the current children and empties the popup, and
 * restoreChildren discards the current children and brings the saved ones back.
 */
package velnerel.lib;

import java.util.Stack;

public class CtrlPopup extends CtrlBase 
{
	Stack<CtrlBase> firstChildStack = new Stack<CtrlBase>();
	public void OnPaint(Graphics g) {
		// NOP, do not draw contents.
	}
	public void saveChildren() {
		firstChildStack.push(child);
		child=null;
	}
	public void restoreChildren() {
		if(!firstChildStack.isEmpty()) {
			removeChildren();
			child = firstChildStack.pop();
			invalidate();
		}
	}
}
