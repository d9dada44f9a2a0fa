package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlBase;
import velnerel.lib.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void mainActivityBuildsItsViewFromTheCompiledResources() {
		Device d = Device.start();
		assertSame(d.view, CtrlBase.mGameView);
		assertEquals("Janggi and Chess", d.activity.getString(R.string.app_name));
	}
}
