package coil.target

import android.view.View

/**
 * A Target bound to one View, exposed through view.
 */
interface ViewTarget<T : View> : Target {

    /** The [View] used by this target. */
    val view: T
}
