package com.example.jishu_yanzheng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bmob.v3.BmobUser;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private static final String PHONE = "13812345678";

    @Before
    public void setUp() throws Exception {
        AppFlow.start();
    }

    @After
    public void tearDown() throws Exception {
        AppFlow.stop();
    }

    /** Job 1: first start, SMS-code login, back on the home screen with an app-session token. */
    @Test
    public void smsLoginFromFirstStart() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        UserSessionManager session = UserSessionManager.getInstance();
        assertTrue(session.isLoggedIn());
        String userId = StandInServer.bmobUserId(BmobUser.getCurrentUser(BmobUser.class).getSessionToken());
        assertNotNull(userId);
        AppFlow.waitUntil("app-session token", () -> session.getSessionSnapshot().imagePath.length() > 0);
        PetRecord snapshot = session.getSessionSnapshot();
        assertEquals(userId, snapshot.userId);
        assertEquals(userId, StandInServer.current().group(standin.AccountSessionEndpoints.class)
                .userIdForToken(snapshot.imagePath));
        assertTrue(!home.isFinishing());
    }
}
