/*
 * Tests how SessionAdapter binds a single row for a website session or a stream session. It checks
 * which of the time, date, name, note and avatar views are visible, what they read, and the state
 * of the row's action button. One view holder is created once and rebound for every case, so each
 * case also shows that views set by the previous binding are reset. Expiry strings are built from
 * the wall clock in the same "yyyy-MM-dd HH:mm:ss" pattern the sessions carry, so the adapter's
 * own countdown arithmetic is what gets tested.
 */
package app.ui.sessions

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sydatro.app.R
import com.sydatro.app.data.model.StreamSession
import com.sydatro.app.data.model.WebsiteSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SessionAdapterTest {
    /**
     * Counts calls of the first of the three callbacks given to SessionAdapter; the unlocked
     * stream's button is expected to make exactly one.
     */
    private var extends = 0
    private val adapter = SessionAdapter({ _, _ -> extends++ }, { _, _ -> }, { _, _ -> })
    private val list = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SydaTro))
        .apply { layoutManager = LinearLayoutManager(context) }
    /**
     * Created once with view type 1 and reused by every bind, the way a recycled row is.
     */
    private val holder = adapter.onCreateViewHolder(list, 1)
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /** An expiry the adapter counts as [seconds] ahead: taken just after a whole second, the format drops the millis. */
    private fun expiresIn(seconds: Int): String {
        var now: Long
        // Spins until the milliseconds part is 1..300; e.g. now = 12.150 s and seconds = 5 give an
        // expiry formatted as 18.000, about 5.85 s ahead, which counts down as 5 whole seconds,
        // with up to 0.7 s spare before the bind.
        do now = System.currentTimeMillis() while (now % 1000 !in 1..300)
        return format.format(Date(now + (seconds + 1) * 1000L))
    }

    /**
     * Only expiresAt varies; secondsRemaining and hoursRemaining are 0, so any countdown shown
     * must come from expiresAt.
     */
    private fun website(expiresAt: String) = WebsiteSession(1, "website", websiteId = 1, websiteName = "Alpha", domain = "a.example",
        adsCount = 2, expiresAt = expiresAt, createdAt = "", secondsRemaining = 0, hoursRemaining = 0.0, status = "active")

    /**
     * setSessions replaces the whole list, so position 0 is always the session just given.
     */
    private fun bind(session: Any) {
        adapter.setSessions(listOf(session))
        adapter.onBindViewHolder(holder, 0)
    }

    private fun text(id: Int) = holder.itemView.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = holder.itemView.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun countdownShowsDaysHoursMinutesUpToOneDayThenTheDate() {
        // 86400 s is one day and shows as days, hours and minutes; 3725 s = 1 h 2 m 5 s shows with
        // hours; 125 s = 2 m 5 s drops the hours field.
        for ((seconds, shows) in listOf(86400 to "1d 0h 0m", 3725 to "01:02:05", 125 to "02:05")) {
            bind(website(expiresIn(seconds)))
            assertTrue(shown(R.id.timeText) && !shown(R.id.dateText))
            assertEquals(shows, text(R.id.timeText))
        }
        val expiry = expiresIn(86401) // a second past one day: the date instead
        bind(website(expiry))
        assertTrue(shown(R.id.dateText) && !shown(R.id.timeText) && !shown(R.id.nameText))
        // The expected text reuses the parsed expiry, so it matches whatever minute the clock
        // gave.
        assertEquals("Expires " + SimpleDateFormat("dd MMM yyyy, HH:mm").format(format.parse(expiry)!!), text(R.id.dateText))

        for (past in listOf(expiresIn(-1), "soon")) { // now, or unreadable: expired, and the button deletes
            bind(website(past))
            assertTrue(shown(R.id.nameText) && !shown(R.id.timeText) && !shown(R.id.dateText))
            // For an expired session the reject button's label becomes "Delete".
            assertEquals("Delete", text(R.id.rejectButton))
        }
    }

    @Test
    fun lockedStreamAwaitsCompletionWithItsButtonDisabled() {
        // A locked stream with 0 of 3 ads viewed and an hour left.
        val locked = StreamSession(3, "stream", streamCode = "match-1", unlockCode = "str1", streamTitle = "Match", videoNumber = 1,
            isUnlocked = false, unlockedAt = null, expiresAt = expiresIn(3600), createdAt = "", adsViewed = 0, adsRequired = 3,
            secondsRemaining = 0, minutesRemaining = 0.0, status = "pending")
        for (before in listOf(expiresIn(-1), expiresIn(90000))) { // rows are recycled: an expired website, then one with a date
            bind(website(before))
            bind(locked)
            // Checked after each earlier binding, so views hidden or shown by the expired row or
            // the dated row must all be reset.
            assertTrue(shown(R.id.noteText) && shown(R.id.timeText) && shown(R.id.dateText) && !shown(R.id.nameText) && !shown(R.id.avatarImage))
        }
        // The date view shows the ads still needed, 3, and the code view shows the IP state.
        assertEquals(listOf("Awaiting completion", "Watch 3 ads to complete", "IP pending"), listOf(R.id.noteText, R.id.dateText, R.id.codeText).map(::text))
        val button = holder.itemView.findViewById<View>(R.id.rejectButton)
        assertFalse(button.isEnabled)
        // A disabled button is also drawn half transparent.
        assertEquals(0.5f, button.alpha)

        bind(locked.copy(isUnlocked = true)) // unlocked, the same row counts down and extends
        assertTrue(button.isEnabled && !shown(R.id.noteText))
        // The expiry was taken at the start of the test, so by now it may read a little under an
        // hour.
        assertTrue(text(R.id.timeText).matches(Regex("00:59:\\d\\d|01:00:00")))
        button.performClick()
        assertEquals(1, extends)
        // Binding the locked stream and then a website shows that the note shown for the stream is
        // hidden again.
        bind(locked)
        bind(website(expiresIn(60)))
        assertFalse(shown(R.id.noteText))
    }
}
