/*
 * Binds one row position at creation, so the item read on click is whatever the adapter holds at
 * that index at the time of the tap.
 */
package customservers

import adapters.RecyclerAdapter
import android.view.View
import app.server.CustomServerHolder
import app.server.EventRelay
import com.oblavel.bitbak2024.app.model.CustomServer
import sequences.ModeFunction

/** A tap on a server row: hands the picked server to the home screen and closes the list. */
class CustomServerClickListener(
    private val adapter: RecyclerAdapter,
    private val position: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The cast throws if the item at position is not a CustomServer.
        val server = adapter.items[position] as CustomServer
        EventRelay.publisher.onNext(CustomServerHolder(server))
        // The adapter's context is the ServerActivity showing the list.
        ModeFunction(adapter.context, 2).invoke(null)
    }
}
