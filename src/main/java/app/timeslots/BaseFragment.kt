package app.timeslots

import androidx.fragment.app.Fragment

/**
 * A fragment the hosting activity asks first on a back press; true means the fragment handled it.
 */
open class BaseFragment : Fragment() {

    open fun onBackPressed(): Boolean = false
}
