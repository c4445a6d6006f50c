/*
 * Overwrites both stored id sets on every update, so ids from an earlier call are never merged in.
 */
package tracking

import android.content.Context
import com.sydatro.app.data.model.StreamSession
import com.sydatro.app.data.model.WebsiteSession

/**
 * Remembers the sessions of the latest successful load: their ids are stored in sydatro_prefs. A
 * null list counts as no sessions of that kind.
 */
object SessionTracker {

    fun update(context: Context, websiteSessions: List<WebsiteSession>?, streamSessions: List<StreamSession>?) {
        // Ids are stored as strings; because they go into sets, duplicate sessions are stored
        // once.
        val websiteIds = websiteSessions.orEmpty().map { it.id.toString() }.toSet()
        val streamIds = streamSessions.orEmpty().map { it.id.toString() }.toSet()
        context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE).edit()
            .putStringSet("tracked_website_sessions", websiteIds)
            .putStringSet("tracked_stream_sessions", streamIds)
            .apply()
    }
}
