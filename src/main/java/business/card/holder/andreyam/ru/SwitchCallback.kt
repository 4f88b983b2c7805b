/*
 * Makes a Boolean callback a class whose invoke forwards to onSwitched; the companion holds one
 * shared instance.
 */
package business.card.holder.andreyam.ru

class SwitchCallback : (Boolean) -> Unit
{
    override fun invoke(enable: Boolean) {onSwitched(enable)}
    fun onSwitched(enable: Boolean){}
    
    companion object
    {
        val instance = SwitchCallback()
    }
}
