/*
 * Singleton callback that does nothing when invoked.
 */
package business.card.holder.andreyam.ru

object NoOpCallbackA : () -> Unit {
    override fun invoke() {
        // NO OP
    }
}
