/*
 * Wraps one message string, set at construction and read through getMessage.
 */
package app.cardholder.task

class MessageHolder (msg: String) {
  private var message = ""

  init {
    this.message = msg
  }

  fun getMessage(): String {
    return this.message
  }
}
