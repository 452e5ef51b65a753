package app.ads.smartsplash

/** A text the smart splash writes into its answer view (ShowAnswerAction). */
data class AnswerItem(val answer: String)
