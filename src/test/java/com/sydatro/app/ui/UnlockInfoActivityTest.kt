/*
 * Robolectric tests of UnlockInfoActivity, opened with the extras that PremiumChoiceActivity's
 * free path gives for website code w1234 (code 1, website 11, two ads). The server is seeded by
 * unlockSeed(), and each test starts logged out with fresh ad managers. Robolectric records
 * started activities but never runs them, so choose() plays the round trip by hand. It builds
 * PremiumChoiceActivity from the recorded intent and sets its caller so it can answer with a
 * result. It then feeds that result back into the info screen.
 */
package com.sydatro.app.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import app.api.ApiClient
import com.sydatro.app.R
import com.sydatro.app.TestServer
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnlockInfoActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.start(unlockSeed())
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ViewerAuthManager.clearSession()
        freshAdManagers(app)
    }

    /** As PremiumChoiceActivity's free path starts it for website code w1234. */
    private fun openInfo(rewardedMinutes: Int = 0) = Robolectric.buildActivity(UnlockInfoActivity::class.java,
        Intent(app, UnlockInfoActivity::class.java).putExtra("code_id", 1).putExtra("website_id", 11)
            .putExtra("ads_count", 2).putExtra("rewarded_ad_minutes", rewardedMinutes)
    ).setup().get().also { idle() }

    /** Continue, once premium is found, opens PremiumChoiceActivity for a result; [choose] there answers it. */
    private fun choose(info: UnlockInfoActivity, choose: (PremiumChoiceActivity) -> Unit) {
        // The premium button shows once the premium check has finished, and only then does
        // Continue go through the choice screen.
        waitFor { info.view(R.id.btnPremium).visibility == View.VISIBLE }
        info.click(R.id.btn_continue)
        val request = shadowOf(info).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(PremiumChoiceActivity::class.java, request)
        // The caller must be set before setup, so the choice screen sees it was started for a
        // result.
        shadowOf(controller.get()).setCallingActivity(ComponentName(app, UnlockInfoActivity::class.java))
        val choice = controller.setup().get().also(choose)
        waitFor { choice.isFinishing }
        // The choice must finish with RESULT_OK, and the result it returns is handed back to the
        // info screen.
        assertEquals(Activity.RESULT_OK, shadowOf(choice).resultCode)
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(choice).resultIntent)
        idle()
    }

    @Test
    fun premiumAndAdChoicesComeBackAsChoiceResults() {
        logIn()
        choose(openInfo()) { it.options(2).getChildAt(0).performClick() }
        startedActivity(MySessionsActivity::class.java)
        val auth = ApiClient.buildAuthHeader(ViewerAuthManager.getAuthToken()!!)
        // The purchase must be recorded on the server for the logged-in viewer on website 11, not
        // only shown on screen.
        assertTrue(runBlocking { ApiClient.service.checkPremium(auth, "website", 11) }.hasPremium)

        choose(openInfo()) { it.click(R.id.btnWatchAd) }
        // The ad path passes on the code's two ads.
        assertEquals(2, startedActivity(AdViewerActivity::class.java).getIntExtra("ads_count", 0))
    }

    @Test
    fun rewardedAdUnlocksFromTheInfoScreen() {
        // Verifying the code first creates the pending session that the rewarded unlock is
        // expected to complete. Its visitor token is then used to list the sessions.
        val visitorToken = runBlocking { ApiClient.service.verifyCode("w1234") }.visitorToken!!
        openInfo(rewardedMinutes = 30).click(R.id.btnRewardedAd)
        startedActivity(MySessionsActivity::class.java)
        val sessions = runBlocking { ApiClient.service.getMySessions(visitorToken, "", 0) }
        // single() also asserts that the unlock added no second session.
        assertEquals("active", sessions.websiteSessions!!.single().status)
    }
}
