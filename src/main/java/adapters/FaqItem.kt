package adapters

/** One row of the FAQ list. */
data class FaqItem(
    val question: String,
    val answer: String,
)
