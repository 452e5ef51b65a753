/*
 * A process-wide PublishSubject: each event reaches only the subscribers present at that moment,
 * and listen narrows the stream to one class, subclasses included.
 */
package app.server

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app's event bus: screens publish events and MainActivity listens to each kind.
 */
object EventRelay {

    val publisher: PublishSubject<Any> = PublishSubject.create()

    /** Same as [publisher]. */
    val subject get() = publisher

    /** The published events of type [eventType]. */
    fun <T : Any> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
