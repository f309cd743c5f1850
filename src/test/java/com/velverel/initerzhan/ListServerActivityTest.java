/*
 * Tests of ListServerActivity's paged server grid. openList serves five servers with different
 * status ids and stores last-play times for S1 and S3. It then launches InitActivity once, as on
 * the phone, and opens the list and settles. The tests check the page count, ordering, colours and
 * backgrounds per status, and the recent-login mark. They also check what picking a server writes
 * and which picks are refused.
 */
package com.velverel.initerzhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import name.wwd.update.CommonUtil;
import name.wwd.util.LhzUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListServerActivityTest {
	@Rule
	public GamePhone phone = new GamePhone();

	/** Five servers, S1 and S3 played before (S3 last); com.game.a (S1's channel) installed at version 7. */
	ListServerActivity openList() throws Exception {
		phone.serve("Master/client/serversMappingChannel", "[" + InitActivityTest.server("S1", false, 2, "com.game.a")
				+ "," + InitActivityTest.server("S2", false, 3, "com.game.b") + ","
				+ InitActivityTest.server("S3", false, 5, "com.game.c") + ","
				+ InitActivityTest.server("S4", false, 4, "com.game.d") + ","
				+ InitActivityTest.server("S5", false, 1, "com.game.e") + "]");
		GamePhone.install("com.game.a", 7, "二战前线", null);
		Context context = GamePhone.context();
		// Last-play times live in a preferences file named after the server, under the key time;
		// S3's 200 beats S1's 100, so S3 sorts first.
		context.getSharedPreferences("S1", Context.MODE_PRIVATE).edit().putLong("time", 100).commit();
		context.getSharedPreferences("S3", Context.MODE_PRIVATE).edit().putLong("time", 200).commit();
		LhzUtil.saveTxt("7:com.game.a");
		// The start screen is launched and settled first, so the list screen opens after the
		// server list has been fetched.
		Robolectric.buildActivity(InitActivity.class).setup();
		phone.settle();
		ListServerActivity list = Robolectric.buildActivity(ListServerActivity.class).setup().get();
		phone.settle();
		return list;
	}

	GridView page(ListServerActivity list, int index) {
		// Each ViewPager child is one page's GridView, taken by its child position.
		return (GridView) ((ViewPager) list.findViewById(R.id.vPager)).getChildAt(index);
	}

	static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	void pick(GridView page, int position) {
		// position serves as both the position and the id; settle lets any task started by the
		// pick finish.
		page.performItemClick(page.getChildAt(position), position, position);
		phone.settle();
	}

	@Test
	public void pagesOfFourServersMostRecentFirstWithStatusLook() throws Exception {
		ListServerActivity list = openList();
		// Five servers at four per page make two pages.
		assertEquals(2, ((ViewPager) list.findViewById(R.id.vPager)).getAdapter().getCount());
		GridView first = page(list, 0);
		// Expected first page: the played servers by time (S3 at 200, then S1 at 100), then S5 and
		// S4. Their status ids 5, 2, 1 and 4 go with the colours and backgrounds listed in the
		// same order.
		String[] names = { "S3", "S1", "S5", "S4" };
		int[] colours = { Color.GREEN, Color.RED, Color.BLUE, Color.rgb(255, 0, 255) };
		int[] backgrounds = { R.drawable.new_bg, R.drawable.hot_bg, R.drawable.stop_bg, R.drawable.bao_bg };
		for (int i = 0; i < 4; i++) {
			View item = first.getChildAt(i);
			assertEquals(names[i], text(item, R.id.msg));
			assertEquals(colours[i], ((TextView) item.findViewById(R.id.msg)).getCurrentTextColor());
			assertEquals(backgrounds[i],
					shadowOf(((ImageView) item.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
			// Only the two played servers carry the recent-login text.
			assertEquals(i < 2 ? "最近登录" : "", text(item, R.id.zuijin));
		}
		GridView second = page(list, 1);
		assertEquals("S2", text(second.getChildAt(0), R.id.msg));
		assertEquals(Color.WHITE, ((TextView) second.getChildAt(0).findViewById(R.id.msg)).getCurrentTextColor());
		// The second page holds one server; its unused second cell exists but is hidden.
		assertEquals(View.GONE, second.getChildAt(1).getVisibility());
	}

	@Test
	public void pickRecordsServerWritesInstalledVersionAndOpensUpdater() throws Exception {
		ListServerActivity list = openList();
		// Position 1 on the first page is S1, whose package is installed at 7. The line stays
		// 7:com.game.a, and S1's time becomes the current time, which exceeds the stored 200.
		pick(page(list, 0), 1);
		assertEquals("7:com.game.a", LhzUtil.readTxt());
		assertEquals(7, CommonUtil.getVelverelGameversion(list).getVersionCode());
		assertTrue(CommonUtil.getLastgame(list, "S1") > 200);
		assertEquals(UpdaterActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickOfServerWhoseGameIsNotInstalledWritesVersionZero() throws Exception {
		ListServerActivity list = openList();
		// Position 2 is S5 on com.game.e, which is not installed, so the written version is 0.
		pick(page(list, 0), 2);
		assertEquals("0:com.game.e", LhzUtil.readTxt());
		assertEquals("com.game.e", CommonUtil.gameversion.getPackageName());
	}

	@Test
	public void maintenanceAndRunningDownloadRefuseThePick() throws Exception {
		ListServerActivity list = openList();
		// Position 0 on the second page is S2, with status 3, which is refused with the
		// maintenance toast. Then, with isDowning set, even S3 is refused. Neither pick starts an
		// activity or changes the game line.
		pick(page(list, 1), 0);
		assertEquals("该服务器正在维护不能进入", ShadowToast.getTextOfLatestToast());
		CommonUtil.isDowning = true;
		pick(page(list, 0), 0);
		assertEquals("下载正在进行中不能进入服务器", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals("7:com.game.a", LhzUtil.readTxt());
	}
}
