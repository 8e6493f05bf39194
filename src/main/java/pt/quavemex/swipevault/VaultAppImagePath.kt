/*
 * Exposes VaultViewModel.imagePath as a function value that maps an Inspiration to a path string,
 * bound to one view model.
 */
package pt.quavemex.swipevault

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [VaultViewModel.imagePath]. */
internal class VaultAppImagePath(
    boundReceiver: Any,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    VaultViewModel::class.java,
    "imagePath",
    "imagePath(Lpt/quavemex/swipevault/Inspiration;)Ljava/lang/String;",
    0,
), Function1<Inspiration, Any?> {
    override fun invoke(inspiration: Inspiration): String? {
        // A null result from the view model is returned unchanged.
        return (receiver as VaultViewModel).imagePath(inspiration)
    }
}
