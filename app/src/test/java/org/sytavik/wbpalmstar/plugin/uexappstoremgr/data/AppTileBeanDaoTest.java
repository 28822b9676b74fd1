/*
 * Checks the local tile and app tables through their DAOs on the application context's database.
 * One test covers how a server refresh merges with the user's home-page choices. The other covers
 * how rows are kept apart per user name. refrshAppTileData is always given the server's new list
 * together with the stored list.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.UserInfoVO;

@RunWith(RobolectricTestRunner.class)
public class AppTileBeanDaoTest {

    /**
     * Every tile gets appId wgt1 whatever the id. addHomePage starts as not_set, so the user has
     * made no choice yet.
     */
    private static AppTileBean tile(String id, String name, String defaultTab) {
        AppTileBean tile = new AppTileBean();
        tile.setAppId("wgt1");
        tile.setId(id);
        tile.setTileName(name);
        tile.setDefaultTab(defaultTab);
        tile.setAddHomePage("not_set");
        return tile;
    }

    @Test
    public void theHomePageKeepsTheUsersChoiceAcrossServerUpdates() {
        Context context = RuntimeEnvironment.getApplication();
        AppTileBeanDao dao = new AppTileBeanDao(context);
        ArrayList<AppTileBean> fromServer = new ArrayList<AppTileBean>();
        fromServer.add(tile("t1", "Claims", "true"));
        fromServer.add(tile("t2", "Reports", "false"));
        // The first refresh stores both server tiles.
        AppLocalDataManager.refrshAppTileData(context, fromServer, dao.getAppTileList());

        // Tiles are found by table, appId and tile name.
        AppTileBean reports = dao.getSpecifyTile("app_tile_list", "wgt1", "Reports");
        reports.setAddHomePage("true");
        dao.updateTileAddHomePage("app_tile_list", reports);
        AppTileBean claims = dao.getSpecifyTile("app_tile_list", "wgt1", "Claims");
        claims.setAddHomePage("false");
        dao.updateTileAddHomePage("app_tile_list", claims);

        ArrayList<AppTileBean> again = new ArrayList<AppTileBean>();
        // The server now sends t2 under a new name and drops t1.
        again.add(tile("t2", "Monthly reports", "false"));
        AppLocalDataManager.refrshAppTileData(context, again, dao.getAppTileList());

        // Only the renamed t2 should show. It still carries the user's home mark, so tiles are
        // matched by id across refreshes.
        List<AppTileBean> home = AppTileBean.getShowTileList(context, dao.getAppTileList());
        assertEquals(1, home.size());
        assertEquals("Monthly reports", home.get(0).getTileName());
        assertTrue(AppTileBean.isShowAtHomeMark(home.get(0)));
    }

    @Test
    public void eachUserHasTheirOwnAppsAndTilesEvenWithAQuoteInTheName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppTileBeanDao dao = new AppTileBeanDao(context);
        AppBeanDao apps = new AppBeanDao(context);
        AppBean app = new AppBean();
        app.setAppId("wgt1");
        UserInfoVO.setUserName("o'brien");
        assertTrue(dao.addTile("app_tile_list", tile("t1", "Claims", "true")));
        // A second add with the same id is refused.
        assertFalse(dao.addTile("app_tile_list", tile("t1", "Claims", "true")));
        apps.addAppBean("app_list", app);
        // The app row is written in the background, so this polls up to 100 times at 10 ms.
        for (int i = 0; i < 100 && apps.getAppBeanList().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, apps.getAppBeanList().size());

        UserInfoVO.setUserName("lina");
        // A different user sees none of the first user's tiles or apps.
        assertEquals(0, dao.getAppTileList().size());
        assertEquals(0, apps.getAppBeanList().size());
        // Resets the user name so later tests do not run as the second user.
        UserInfoVO.setUserName("undefined_null");
    }
}
