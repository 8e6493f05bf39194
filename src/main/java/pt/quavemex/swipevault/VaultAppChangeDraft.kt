/*
 * Exposes VaultViewModel.change as a one-argument function value that takes a Draft, bound to one
 * view model.
 */
package pt.quavemex.swipevault

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [VaultViewModel.change]. */
internal class VaultAppChangeDraft(
    boundReceiver: Any,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    VaultViewModel::class.java,
    "change",
    "change(Lpt/quavemex/swipevault/Draft;)V",
    0,
), Function1<Draft, Any?> {
    /**
     * The receiver is cast to VaultViewModel on each call, not at construction.
     */
    override fun invoke(draft: Draft) {
        (receiver as VaultViewModel).change(draft)
    }
}
