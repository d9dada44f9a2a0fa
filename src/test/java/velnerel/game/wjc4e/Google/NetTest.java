package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.Device;

/** Online play against gameserver.example, which the tests' hosts file points at this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
	@Test
	public void withNoServerTheConnectionErrorShowsAndTheMenuComesBack() throws InterruptedException {
		Device d = StartTest.menu();
		StartTest.open(d, 1);
		d.tap(428, 300); // online janggi
		for (int i = 0; i < 250 && d.view.nGameState != 8192; i++)
			d.sleep(40); // the connection fails on the network thread, in real time
		assertEquals(8192, d.view.nGameState);
		assertEquals(1302, ((CCC4) d.view).nQScene);
		new Play(d).answer(0);
		assertEquals(512, d.view.nGameState);
	}
}
