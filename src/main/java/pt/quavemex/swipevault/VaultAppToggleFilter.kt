/*
 * Exposes VaultViewModel.toggleFilter as a function value that takes a filter string, bound to one
 * view model.
 */
package pt.quavemex.swipevault

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [VaultViewModel.toggleFilter]. */
internal class VaultAppToggleFilter(
    boundReceiver: Any,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    VaultViewModel::class.java,
    "toggleFilter",
    "toggleFilter(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    /**
     * Forwards the filter string unchanged.
     */
    override fun invoke(filter: String) {
        (receiver as VaultViewModel).toggleFilter(filter)
    }
}
