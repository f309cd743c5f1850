/*
 * Tests JsontrUtil.jsontobean on server lists built by server(): a filtered server is listed only
 * when its channel package is installed, except that all servers are listed when the filter would
 * drop every one. The returned entries come out in the reverse of input order.
 */
package name.wwd.update;

import static org.junit.Assert.assertEquals;

import com.velverel.initerzhan.GamePhone;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsontrUtilTest {

	/**
	 * Builds one server object with a name, a filter flag, status id 2 and a single channel for
	 * packageName, with keys spelled as the parser reads them.
	 */
	static String server(String name, boolean filter, String packageName) {
		return "{\"serverName\":\"" + name + "\",\"filter\":" + filter + ",\"serverStatus\":{\"id\":2},"
				+ "\"channelVoList\":[{\"channlePackageName\":\"" + packageName + "\",\"activtiyURL\":\"\",\"bbsURL\":\"\"}]}";
	}

	static String names(ArrayList<ImageInfo> data) {
		StringBuilder sb = new StringBuilder();
		for (ImageInfo info : data) {
			sb.append(info.imageMsg).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void filteredServerIsListedOnlyWhenItsGameIsInstalled() {
		GamePhone.install("com.game.a", 1, "a", null);
		ArrayList<ImageInfo> data = JsontrUtil.jsontobean(GamePhone.context(), "[" + server("S1", true, "com.game.a")
				+ "," + server("S2", true, "com.game.b") + "," + server("S3", false, "com.game.c") + "]");
		// S2 is dropped because com.game.b is not installed, leaving S3 and S1 in reverse order,
		// with S1 at index 1 of serverList.
		assertEquals("S3 S1", names(data));
		assertEquals(2, CommonUtil.serverList.size());
		assertEquals("S1", CommonUtil.serverList.get(1).getServerName());
	}

	@Test
	public void allServersAreListedWhenTheFilterLeavesNone() {
		ArrayList<ImageInfo> data = JsontrUtil.jsontobean(GamePhone.context(), "[" + server("S1", true, "com.game.a")
				+ "," + server("S2", true, "com.game.b") + "]");
		// Neither package is installed, so both servers stay, again reversed.
		assertEquals("S2 S1", names(data));
		assertEquals(2, JsontrUtil.dataserverList.size());
	}
}
