package app.cardholder.task

/**
 * The message is set at construction, and nothing in this class changes it later.
 */
class MessageHolder (msg: String) {
  val message: String

  init {
    this.message = msg
  }
}
