/*
 * Exposes VaultViewModel.save as a no-argument function value bound to one view model, so callers
 * can trigger a save.
 */
package pt.quavemex.swipevault

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [VaultViewModel.save]. */
internal class VaultAppSave(
    boundReceiver: Any,
) : FunctionReferenceImpl(
    0,
    boundReceiver,
    VaultViewModel::class.java,
    "save",
    "save()V",
    0,
), Function0<Any?> {
    override fun invoke() {
        (receiver as VaultViewModel).save()
    }
}
