/*
 * Layout parameters that place a View of a chosen class at a fixed spot in a FrameLayout, dividing
 * each x value by GameView.rX and each y value by GameView.rY. activate and setVisibility only
 * post messages 101 and 102, carrying this object, to GameView.mHandler; getNewInstance builds the
 * widget and OnCreate passes it to an optional EventHandler.
 */
package velnerel.lib;

import android.content.Context;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class MSWidgetLayout extends FrameLayout.LayoutParams {

	private Class<? extends View> widget_class;
	
	public View widget;
	public int left;
	public int top;
	
	private EventHandler handler;	
	
	public MSWidgetLayout(Class<? extends View> view_class, int x, int y, int bx, int by) {
		super( (int)(bx/GameView.rX), (int)(by/GameView.rY), Gravity.NO_GRAVITY);
		
		widget_class = view_class;
		
		leftMargin = (int)(x/GameView.rX);
		topMargin = (int)(y/GameView.rY);
	}
 
	
	@Override
	public void setMargins(int left, int top, int width, int height) {
		// The last two arguments are sizes: right becomes scaled left plus scaled width, and
		// bottom becomes scaled top plus scaled height.
		super.setMargins( (int)(left/GameView.rX), (int)(top/GameView.rY), (int)(left/GameView.rX)+(int)(width/GameView.rX), (int)(top/GameView.rY)+(int)(height/GameView.rY));
	}
	
	public void activate()
	{
		GameView.mHandler.sendMessage(Message.obtain(GameView.mHandler, 101, this));
	}
	
	public void deactivate() {
		setVisibility(FrameLayout.GONE);
	}
	
	public void setVisibility(int nView) {
		Message msg = Message.obtain(GameView.mHandler, 102, this);
		msg.arg1 = nView;
		GameView.mHandler.sendMessage(msg);
	}	
	
	public View getNewInstance(Context context) {
		
		try {
			// Needs a public constructor taking only a Context; on any failure, widget keeps its
			// earlier value.
			widget =  (View) widget_class.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
		}
		
		return widget;		
	}
	
	public void OnCreate() {
		if( handler!=null )
			handler.OnCreated(widget);		
	}
	
	//////////////////////////////////////////////////////////////////
	// MSWidgetLayout post event setting
	public interface EventHandler {
		abstract void OnCreated(View widget);
	}
	
	public MSWidgetLayout registerEventHandler(EventHandler h) {
		this.handler = h;
		return this;
	}
}
