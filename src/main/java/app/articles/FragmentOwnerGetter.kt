/*
 * Wraps a fixed Fragment as a function that always returns it.
 */
package app.articles

import androidx.fragment.app.Fragment

class FragmentOwnerGetter(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
