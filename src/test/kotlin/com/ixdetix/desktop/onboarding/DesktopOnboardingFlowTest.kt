/*
 * Drives the desktop setup flow end to end against a real AppModel. Each model gets its own
 * temporary data directory and a license server that refuses. Preferences shared across tests are
 * cleared before each one. Helpers walk the plan step and the later steps by clicking visible
 * button texts, waiting for idle after each click. The tests cover a first run that ends in a live
 * 28-day plan, and a replay that either keeps the old settings or saves a 42-day plan. A further
 * test covers the install-link step against a local HTTP server that refuses one address.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeUp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.domain.SetupStep
import com.ixdetix.domain.Sex
import com.ixdetix.desktop.RefusingLicenseServer
import com.ixdetix.license.InstallLinkClient
import com.ixdetix.license.InstallLinkSender
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.prefs.Preferences
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The setup flow driven through DesktopOnboardingFlow with a real AppModel on a fresh data dir. */
@OptIn(ExperimentalTestApi::class)
class DesktopOnboardingFlowTest {


    /**
     * Every call gets a new temporary directory, so no saved state carries over between tests. The
     * state store and the license store share that directory.
     */
    private fun newModel(): AppModel {
        val dir = Files.createTempDirectory("onboarding").toFile()
        return AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))
    }

    @BeforeEach
    fun freshFlags() {
        // Trial, offer and setup-card flags and the profile name live in Preferences shared by every test.
        Preferences.userRoot().node("com/ixdetix/desktop/display").clear()
        Preferences.userRoot().node("com/ixdetix/app/profile").clear()
    }

    /**
     * A plan may be live or only pending. Either source gives the length in days, so the replay
     * assertions hold in both cases: 4 weeks is 28 and 6 weeks is 42.
     */
    private fun AppModel.planDays(): Int? = quitPlan?.totalDays ?: pendingQuitPlanDays

    /**
     * Waiting for idle after each click lets the next lookup see the recomposed step rather than
     * the previous one.
     */
    private fun ComposeUiTest.click(text: String) {
        onNodeWithText(text).performClick()
        waitForIdle()
    }

    /** PLAN: the example fills the money part, then a plan length is picked. */
    private fun ComposeUiTest.planStep(length: String) {
        // The plan button stays disabled until the example has filled the money part and a length
        // has been picked.
        onNodeWithText("Stay on Plan").assertIsNotEnabled()
        click("Show Me An Example")
        click("Walk Down Plan")
        click(length)
        onNodeWithText("Stay on Plan").assertIsEnabled()
        click("Stay on Plan")
    }

    /** REMINDERS through the first offer's trial card, which ends the flow. */
    private fun ComposeUiTest.restOfTheSteps() {
        click("Maybe Later") // reminders
        click("Keep In Sync") // widgets
        click("Maybe Later") // install link
        // The finishing button stays disabled until one of the listed options, here Reddit, is
        // picked.
        onNodeWithText("Win Back My Time").assertIsNotEnabled()
        click("Reddit")
        click("Win Back My Time")
        // The offer scrolls as one view; its Maybe Later opens the trial card, whose own ends the flow.
        repeat(2) {
            // Scrolling first is needed because the Maybe Later button may sit below the visible
            // part of the offer.
            onNodeWithText("Maybe Later").performScrollTo().performClick()
            waitForIdle()
        }
    }

    @Test
    fun firstRunToFinishMakesProfileAndPlan() = runComposeUiTest {
        val model = newModel()
        // Captures the draft handed to onFinish, so the assertions below can read what the flow
        // collected.
        var finished: OnboardingDraft? = null
        setContent {
            DesktopOnboardingFlow(
                isPremium = { model.isPremium },
                onStartTrial = { model.startTrial() },
                onFinish = { finished = it; model.completeSetup(it) },
            )
        }
        // WHY: the name unlocks the button; the reason goes into the draft.
        onNodeWithText("Show My Recoverable Time").assertIsNotEnabled()
        // On the WHY step the first text field takes the name and the second takes the reason.
        onAllNodes(hasSetTextAction())[0].performTextInput("Sam")
        onAllNodes(hasSetTextAction())[1].performTextInput("For my kids")
        click("Show My Recoverable Time")

        // ABOUT_YOU: disabled until years, age and sex are answered.
        onNodeWithText("Create My Walk Down Plan").assertIsNotEnabled()
        // A swipe on the first scrollable node turns the years wheel. Lines below check that years
        // rose above one while the months stayed zero.
        onAllNodes(hasScrollAction())[0].performTouchInput { swipeUp() } // the years wheel
        waitForIdle()
        // Clicking the next question leaves the current one, which counts it as answered.
        click("Age") // leaving a question answers it
        click("Sex")
        click("Male")
        onNodeWithText("Create My Walk Down Plan").assertIsEnabled()
        click("Create My Walk Down Plan")

        planStep("4 weeks")
        restOfTheSteps()

        // A null draft means the flow never finished, so the test fails here.
        val draft = assertNotNull(finished)
        // The years wheel set the years, not the months.
        assertTrue(draft.yearsSmoking > 1)
        assertEquals(0, draft.extraMonths)
        assertEquals("For my kids", draft.reason)
        assertEquals(Sex.MALE, model.profile?.sex)
        assertTrue(model.isOnboarded)
        // "Maybe later" on the offer started the trial, so the plan is live rather than pending.
        assertEquals(28, model.quitPlan?.totalDays)
    }

    @Test
    fun replaySavesAChangeOrKeepsTheOldSettings() = runComposeUiTest {
        val model = newModel()
        model.completeSetup(OnboardingDraft().apply {
            sex = Sex.FEMALE
            pricePerPack = 9.0
            plan = SetupPlanChoice.FOUR_WEEKS
        })
        // The name lives in Preferences cleared before each test, so it is set here. That lets the
        // replay start with the name already filled in.
        ProfileName.set("Sam")
        // Bumping round changes the key below, so Compose drops the flow's remembered state and
        // the second walk starts again from the first step.
        var round by mutableStateOf(0)
        var closed = 0
        setContent {
            key(round) {
                DesktopOnboardingFlow(
                    isPremium = { model.isPremium },
                    replay = Replay(model) { closed++ },
                    onFinish = {},
                )
            }
        }
        // Both replay rounds take the same path and pick 6 weeks. Only the closing choice differs
        // between them.
        fun walkWithSixWeeks() {
            click("Show My Recoverable Time")
            // The saved years, age and sex count as answered.
            onNodeWithText("Create My Walk Down Plan").assertIsEnabled()
            click("Create My Walk Down Plan")
            planStep("6 weeks")
            restOfTheSteps()
            onNodeWithText("Down to zero in 6 weeks").assertExists()
        }

        walkWithSixWeeks()
        click("Keep my old settings")
        assertEquals(1, closed)
        // Keeping the old settings leaves the FOUR_WEEKS plan from the setup above, which is 28
        // days.
        assertEquals(28, model.planDays())

        round++
        waitForIdle()
        walkWithSixWeeks()
        click("Keep my changes")
        assertEquals(2, closed)
        // Keeping the changes stores the 6-week pick: 6 × 7 = 42 days.
        assertEquals(42, model.planDays())
    }

    @Test
    fun installLinkStepSendsAndShowsARefusedAddress() = runComposeUiTest {
        val bodies = mutableListOf<String>()
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/install-link") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            bodies += body
            // A body containing "refused@" gets 400 and every other body gets 202. The -1 length
            // sends no response body.
            ex.sendResponseHeaders(if ("refused@" in body) 400 else 202, -1)
            ex.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/api/install-link"
            // Routes InstallLinkClient to the local server instead of its usual endpoint, keeping
            // the other arguments as given.
            val sender = InstallLinkSender { email, source, platform, language ->
                InstallLinkClient.send(email, source, platform, language, url)
            }
            val model = newModel()
            setContent {
                DesktopOnboardingFlow(
                    isPremium = { model.isPremium },
                    startStep = SetupStep.INSTALL_LINK,
                    installLinkSender = sender,
                    onFinish = {},
                )
            }
            // The step has a single text field, so onNode finds it without an index. The same node
            // is reused for both addresses.
            val field = onNode(hasSetTextAction())
            field.performTextInput("refused@example.com")
            click("Send")
            // The send runs asynchronously, so the test polls until the 400 shows up as the
            // invalid-address message.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Please enter a valid email address.").fetchSemanticsNodes().isNotEmpty() }

            field.performTextClearance()
            field.performTextInput("sam@example.com")
            click("Send")
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Send Again").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Sent").assertExists()
            // Both sends reached the server: the refused address first, then the accepted one,
            // whose body is checked next.
            assertEquals(2, bodies.size)
            assertTrue("\"email\":\"sam@example.com\"" in bodies[1] && "\"source\":\"setup\"" in bodies[1])
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0)
        }
    }
}
