/*
 * Makes a Boolean callback a class whose invoke forwards to onToggled; the companion holds one
 * shared instance.
 */
package business.card.holder.andreyam.ru

class ToggleCallback : (Boolean) -> Unit
{
    override fun invoke(isShow: Boolean) { onToggled(isShow) }
    fun onToggled(isShow: Boolean){}
    
    companion object
    {
        val instance = ToggleCallback()
    }
}
