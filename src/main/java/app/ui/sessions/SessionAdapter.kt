/*
 * Shows a mixed list of section-title strings and session objects in a RecyclerView, with one card
 * per stream or website session. setSessions replaces the backing list, and getItemViewType picks
 * a header or card layout by whether the item is a String. onBindViewHolder then hands each
 * session to bindStream or bindWebsite on SessionViewHolder. Those binders compute the seconds
 * left before expiresAt only at bind time, so a countdown changes only when the row is bound
 * again, as refresh does. User actions are not handled here: the Extend/Delete button and each
 * row's popup menu pass the session and a type tag ("group", "stream" or "website") to the three
 * constructor callbacks.
 */
package app.ui.sessions

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sydatro.app.data.model.StreamSession
import com.sydatro.app.data.model.WebsiteSession
import view.binding.ListItemCardBinding
import view.binding.MessageItemBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.sydatro.app.R

class SessionAdapter(
    private val onExtendClick: (Any, String) -> Unit,
    private val onDeleteClick: (Any, String) -> Unit,
    private val onUpdateIpClick: (Any, String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds String headers and session objects in display order. Positions in this list are the
     * adapter positions.
     */
    private val sessions = mutableListOf<Any>()

    companion object {
        private const val HEADER_TYPE = 0
        private const val SESSION_TYPE = 1
    }

    /**
     * Returns a copy made by toList, so callers cannot change the adapter's list through it.
     */
    fun getSessions(): List<Any> = sessions.toList()

    /**
     * Clears the list before adding, so the new list fully replaces the old contents, and an empty
     * list leaves no rows. Every row is then redrawn by notifyDataSetChanged.
     */
    fun setSessions(newSessions: List<Any>) {
        sessions.clear()
        sessions.addAll(newSessions)
        notifyDataSetChanged()
    }

    /**
     * Rebinds every row without changing the data. This is what recomputes the remaining time
     * shown on each card against the current clock.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = sessions.size

    /**
     * Any String counts as a header. Every other object, of whatever type, gets the session card
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (sessions[position] is String) HEADER_TYPE else SESSION_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == HEADER_TYPE) {
            val binding = MessageItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            HeaderViewHolder(binding)
        } else {
            val binding = ListItemCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            SessionViewHolder(binding)
        }
    }

    /**
     * Dispatches on the holder's class rather than the view type. A card item that is neither a
     * WebsiteSession nor a StreamSession matches no branch of the when, so nothing is bound to its
     * holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.setTitle(sessions[position] as String)
        } else if (holder is SessionViewHolder) {
            when (val item = sessions[position]) {
                is WebsiteSession -> holder.bindWebsite(item)
                is StreamSession -> holder.bindStream(item)
            }
        }
    }

    inner class HeaderViewHolder(private val binding: MessageItemBinding) : 
        RecyclerView.ViewHolder(binding.root) {
        fun setTitle(title: String) {
            binding.messageText.text = title
        }
    }

    /**
     * Holders are recycled between rows. The binders therefore set the visibility of most views
     * explicitly, instead of relying on layout defaults.
     */
    inner class SessionViewHolder(private val binding: ListItemCardBinding) : 
        RecyclerView.ViewHolder(binding.root) {
        
        fun bindStream(session: StreamSession) {
            // A positive groupId marks a group session. This one flag picks the URL, the title
            // format, the menu items and the "group"/"stream" tag passed to the callbacks.
            val isGroup = session.groupId > 0
            val url = if (isGroup) {
                "https://sessions.example/api/download-m3u.php?group_id=${session.groupId}"
            } else {
                "https://sessions.example/stream/${session.streamCode}.m3u8"
            }

            binding.arrowIcon.visibility = View.GONE
            
            // For groups, the title is wrapped in the STREAM_PREFIX format string. For single
            // streams it is shown as is. The amount line is hidden in both cases.
            if (isGroup) {
                binding.typeText.text = itemView.context.getString(R.string.STREAM_PREFIX, session.streamTitle)
                binding.amountText.visibility = View.GONE
            } else {
                binding.typeText.text = session.streamTitle
                binding.amountText.visibility = View.GONE
            }
            
            // The listener captures this bind's url and isGroup. Rebinding the holder replaces it
            // with one for the new row.
            binding.shareButton.setOnClickListener { showStreamMenu(it, session, url, isGroup) }

            val ip = session.ipAddress
            // A null or empty IP shows the PENDING string instead.
            binding.codeText.text = if (ip.isNullOrEmpty()) {
                itemView.context.getString(R.string.PENDING) 
            } else {
                ip
            }
            binding.statusIcon.visibility = View.VISIBLE
            binding.codeText.visibility = View.VISIBLE
            
            // Unlocked streams get the same countdown and Extend/Delete layout as websites. Locked
            // ones show the ad requirement, and their button is disabled.
            if (session.isUnlocked) {
                // secondsUntil never returns a negative number. It returns 0 for a past time or
                // for a string it cannot parse, so both of those cases count as expired here.
                val totalSeconds = secondsUntil(session.expiresAt)
                val hasExpired = totalSeconds <= 0

                if (hasExpired) {
                    binding.timeText.visibility = View.GONE
                    binding.nameText.visibility = View.VISIBLE
                    binding.dateText.visibility = View.GONE
                    binding.avatarImage.visibility = View.GONE
                } else {
                    // Up to one day left shows a live-style countdown. For example, 7200 seconds
                    // shows as "02:00:00". More than a day shows the formatted expiry date with
                    // the avatar image instead.
                    if (isWithinOneDay(totalSeconds)) {
                        binding.timeText.visibility = View.VISIBLE
                        binding.timeText.text = formatDuration(totalSeconds)
                        binding.dateText.visibility = View.GONE
                        binding.avatarImage.visibility = View.GONE
                    } else {
                        binding.timeText.visibility = View.GONE
                        binding.dateText.visibility = View.VISIBLE
                        binding.avatarImage.visibility = View.VISIBLE
                        binding.dateText.text = itemView.context.getString(R.string.EXPIRES_DATE, formatExpiry(session.expiresAt))
                    }
                    binding.nameText.visibility = View.GONE
                }

                binding.noteText.visibility = View.GONE
                binding.footerRow.visibility = View.VISIBLE

                // Visibility, enabled state and alpha are all reset here, because a recycled
                // holder may have been disabled at half alpha by a locked row.
                binding.rejectButton.visibility = View.VISIBLE
                binding.rejectButton.isEnabled = true
                binding.rejectButton.alpha = 1.0f
                val buttonText = if (hasExpired) {
                    itemView.context.getString(R.string.DELETE)
                } else {
                    itemView.context.getString(R.string.EXTEND)
                }
                binding.rejectButton.text = buttonText
                // An expired row's Delete goes to onDeleteClick, a live row's Extend to onExtendClick.
                binding.rejectButton.setOnClickListener {
                    // The tag is computed again from groupId, which gives the same value as
                    // isGroup, when the click happens.
                    val type = if (session.groupId > 0) "group" else "stream"
                    if (hasExpired) onDeleteClick(session, type) else onExtendClick(session, type)
                }

            } else {
                // Locked state: the time slot shows the KEY string, and the date slot shows how
                // many ads are still required, taken from adsRequired.
                binding.timeText.text = itemView.context.getString(R.string.KEY)
                binding.timeText.visibility = View.VISIBLE
                binding.nameText.visibility = View.GONE
                binding.dateText.visibility = View.VISIBLE
                binding.avatarImage.visibility = View.GONE
                binding.noteText.visibility = View.VISIBLE
                binding.noteText.text = itemView.context.getString(R.string.AWAITING_COMPLETION)
                binding.noteText.setBackgroundColor(Color.parseColor("#6c757d"))
                binding.dateText.text = itemView.context.getString(R.string.COMPLETE_X_ADS, session.adsRequired)
                binding.footerRow.visibility = View.VISIBLE

                // The disabled button ignores clicks, so any listener left over from an earlier
                // bind of this holder does not fire.
                binding.rejectButton.isEnabled = false
                binding.rejectButton.alpha = 0.5f
                binding.rejectButton.text = itemView.context.getString(R.string.KEY)
            }
        }

        /**
         * Website cards hide the IP row and always use the countdown and Extend/Delete layout.
         * There is no locked state for websites.
         */
        fun bindWebsite(session: WebsiteSession) {
            binding.arrowIcon.visibility = View.GONE

            binding.typeText.text = session.websiteName
            binding.amountText.text = session.domain
            binding.amountText.visibility = View.VISIBLE

            val url = if (session.domain.startsWith("http")) {
                session.domain
            } else {
                "https://${session.domain}"
            }

            binding.shareButton.setOnClickListener { view ->
                showWebsiteMenu(view, session, url)
            }

            binding.statusIcon.visibility = View.GONE
            binding.codeText.visibility = View.GONE
            // Expiry follows the same rules as streams: a past time or an unparseable string gives
            // 0, which counts as expired.
            val totalSeconds = secondsUntil(session.expiresAt)
            val hasExpired = totalSeconds <= 0
            
            if (hasExpired) {
                binding.timeText.visibility = View.GONE
                binding.nameText.visibility = View.VISIBLE
                binding.dateText.visibility = View.GONE
                binding.avatarImage.visibility = View.GONE
            } else {
                if (isWithinOneDay(totalSeconds)) {
                    binding.timeText.visibility = View.VISIBLE
                    binding.timeText.text = formatDuration(totalSeconds)
                    binding.dateText.visibility = View.GONE
                    binding.avatarImage.visibility = View.GONE
                } else {
                    binding.timeText.visibility = View.GONE
                    binding.dateText.visibility = View.VISIBLE
                    binding.avatarImage.visibility = View.VISIBLE
                    binding.dateText.text = itemView.context.getString(R.string.EXPIRES_DATE, formatExpiry(session.expiresAt))
                }
                binding.nameText.visibility = View.GONE
            }
            
            binding.noteText.visibility = View.GONE
            binding.footerRow.visibility = View.VISIBLE
            
            binding.rejectButton.visibility = View.VISIBLE
            binding.rejectButton.isEnabled = true
            binding.rejectButton.alpha = 1.0f
            val buttonText = if (hasExpired) {
                itemView.context.getString(R.string.DELETE)
            } else {
                itemView.context.getString(R.string.EXTEND)
            }
            binding.rejectButton.text = buttonText
            // Same routing as streams, tagged "website".
            binding.rejectButton.setOnClickListener {
                if (hasExpired) onDeleteClick(session, "website") else onExtendClick(session, "website")
            }
        }

        /**
         * Puts the URL on the system clipboard as plain text, labelled "URL".
         */
        private fun copyToClipboard(context: android.content.Context, url: String) {
            val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("URL", url)
            clipboard.setPrimaryClip(clip)
        }

        /**
         * Reformats the "yyyy-MM-dd HH:mm:ss" input into "dd MMM yyyy, HH:mm" using the default
         * locale and time zone. If parsing yields null or throws, the raw input string is returned
         * unchanged.
         */
        private fun formatExpiry(expiresAt: String): String {
            return try {
                // A new parser is built on each call, so no formatter state is shared between
                // calls.
                val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = parser.parse(expiresAt) ?: return expiresAt
                val formatter = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
                formatter.format(date)
            } catch (_: Exception) {
                expiresAt
            }
        }

        /**
         * The string is read as a local time in the device's default time zone and compared with
         * the current clock.
         */
        private fun secondsUntil(expiresAt: String): Int {
            return try {
                val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val target = parser.parse(expiresAt) ?: return 0
                // Integer division drops the milliseconds, so 1500 ms left gives 1 second.
                val diff = (target.time - Date().time) / 1000
                // Clamping means an expiry in the past returns 0, not a negative count.
                diff.toInt().coerceAtLeast(0)
            } catch (_: Exception) {
                0
            }
        }

        /**
         * Zero is excluded, and exactly 86400 seconds is included.
         */
        private fun isWithinOneDay(seconds: Int): Boolean = seconds in 1..86400

        /**
         * The days, hours, minutes and seconds parts are each taken from the same total, so each
         * is the remainder within its unit.
         */
        private fun formatDuration(totalSeconds: Int): String {
            if (totalSeconds <= 0) return "00:00"
            val days = TimeUnit.SECONDS.toDays(totalSeconds.toLong())
            val hours = TimeUnit.SECONDS.toHours(totalSeconds.toLong()) % 24
            val minutes = TimeUnit.SECONDS.toMinutes(totalSeconds.toLong()) % 60
            val seconds = totalSeconds % 60
            return when {
                // Formats depend on magnitude: 86400 gives "1d 0h 0m", 3725 gives "01:02:05", and
                // 90 gives "01:30".
                days > 0 -> String.format("%dd %dh %dm", days, hours, minutes)
                hours > 0 -> String.format("%02d:%02d:%02d", hours, minutes, seconds)
                else -> String.format("%02d:%02d", minutes, seconds)
            }
        }

        /**
         * Builds a new popup from session_menu on every tap. Open is hidden, and the other items
         * are adjusted for group or single stream. The update-IP and delete items keep whatever
         * visibility the menu resource gives them.
         */
        private fun showStreamMenu(view: View, session: StreamSession, url: String, isGroup: Boolean) {
            val popup = android.widget.PopupMenu(view.context, view)
            popup.menuInflater.inflate(R.menu.session_menu, popup.menu)
            
            popup.menu.findItem(R.id.MENU_OPEN).isVisible = false

            // Groups get both copy and download. Single streams get copy only, retitled with
            // COPY_LINK.
            if (isGroup) {
                popup.menu.findItem(R.id.MENU_COPY).isVisible = true
                popup.menu.findItem(R.id.MENU_DOWNLOAD).isVisible = true
            } else {
                popup.menu.findItem(R.id.MENU_COPY).isVisible = true
                popup.menu.findItem(R.id.MENU_COPY).setTitle(R.string.COPY_LINK)
                popup.menu.findItem(R.id.MENU_DOWNLOAD).isVisible = false
            }

            popup.setOnMenuItemClickListener { item ->
                val type = if (isGroup) "group" else "stream"
                when (item.itemId) {
                    R.id.MENU_COPY -> {
                        copyToClipboard(view.context, url)
                        android.widget.Toast.makeText(view.context, view.context.getString(R.string.LINK_COPIED), android.widget.Toast.LENGTH_SHORT).show()
                        true
                    }
                    R.id.MENU_DOWNLOAD -> {
                        // Any exception from starting the view intent, such as no app being able
                        // to handle the URL, falls back to copying the link. The item still
                        // returns true, so the click counts as handled.
                        try {
                            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                            view.context.startActivity(intent)
                        } catch (e: Exception) {
                            // Fallback: copy to clipboard
                            copyToClipboard(view.context, url)
                            android.widget.Toast.makeText(view.context, view.context.getString(R.string.LINK_COPIED), android.widget.Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                    // Both callbacks receive the session with the same group/stream tag as the
                    // card button.
                    R.id.MENU_UPDATE_IP -> {
                        onUpdateIpClick(session, type)
                        true
                    }
                    R.id.MENU_DELETE -> {
                        onDeleteClick(session, type)
                        true
                    }
                    else -> false
                }
            }
            // Enable icons in menu
            try {
                // Reflection reads PopupMenu's private mPopup field and calls
                // setForceShowIcon(true) on it. Any failure, including a null field value hitting
                // the !! check, is swallowed by the catch. This runs before show() so it takes
                // effect when the menu first appears.
                val popupField = android.widget.PopupMenu::class.java.getDeclaredField("mPopup")
                popupField.isAccessible = true
                val menuPopupHelper = popupField.get(popup)
                val setForceIcons = menuPopupHelper!!.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                setForceIcons.invoke(menuPopupHelper, true)
            } catch (e: Exception) {
                // Fallback: icons may not show but menu will still work
            }
            
            // Apply tint to menu icons
            val iconTint = androidx.core.content.ContextCompat.getColor(view.context, R.color.POPUP_MENU_ICON_COLOR)
            (0 until popup.menu.size()).forEach { index ->
                popup.menu.getItem(index).icon?.setTint(iconTint)
            }
            
            // Shown only after visibility, listener, icon forcing and tint are all in place.
            popup.show()
        }

        /**
         * Builds the website popup from the same menu resource, but shows Open where streams show
         * copy and download. It also hides update-IP, so only Open and Delete remain reachable
         * from the visible items.
         */
        private fun showWebsiteMenu(view: View, session: WebsiteSession, url: String) {
            val popup = android.widget.PopupMenu(view.context, view)
            popup.menuInflater.inflate(R.menu.session_menu, popup.menu)
            
            // Hide copy and download for websites
            popup.menu.findItem(R.id.MENU_COPY).isVisible = false
            popup.menu.findItem(R.id.MENU_DOWNLOAD).isVisible = false
            
            popup.menu.findItem(R.id.MENU_OPEN).isVisible = true
            
            // Update IP is not offered for websites
            popup.menu.findItem(R.id.MENU_UPDATE_IP).isVisible = false

            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.MENU_OPEN -> {
                        // Opens the URL with an ACTION_VIEW intent. If that throws, the link is
                        // copied to the clipboard and the same "link copied" toast is shown.
                        try {
                            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                            view.context.startActivity(intent)
                        } catch (e: Exception) {
                            // Fallback: copy to clipboard
                            copyToClipboard(view.context, url)
                            android.widget.Toast.makeText(view.context, view.context.getString(R.string.LINK_COPIED), android.widget.Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                    R.id.MENU_UPDATE_IP -> {
                        onUpdateIpClick(session, "website")
                        true
                    }
                    R.id.MENU_DELETE -> {
                        onDeleteClick(session, "website")
                        true
                    }
                    else -> false
                }
            }
            // Enable icons in menu
            try {
                // Forces menu icons through the same reflective call as the stream menu. A failure
                // leaves the menu working without icons.
                val popupField = android.widget.PopupMenu::class.java.getDeclaredField("mPopup")
                popupField.isAccessible = true
                val menuPopupHelper = popupField.get(popup)
                val setForceIcons = menuPopupHelper!!.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                setForceIcons.invoke(menuPopupHelper, true)
            } catch (e: Exception) {
                // Fallback: icons may not show but menu will still work
            }
            
            // Apply tint to menu icons
            val iconTint = androidx.core.content.ContextCompat.getColor(view.context, R.color.POPUP_MENU_ICON_COLOR)
            (0 until popup.menu.size()).forEach { index ->
                popup.menu.getItem(index).icon?.setTint(iconTint)
            }
            
            // Shows the popup anchored to the tapped share button.
            popup.show()
        }
    }
}
