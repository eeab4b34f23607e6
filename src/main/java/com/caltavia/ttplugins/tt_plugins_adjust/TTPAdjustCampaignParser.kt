package com.caltavia.ttplugins.tt_plugins_adjust

/**
 * Parser for the [com.adjust.sdk.AdjustAttribution.campaign] field, expected in
 * `{CampaignName} ({OfferId})` form.
 *
 * Examples:
 *  - `"Sneak Peek (3wLdquWErY)"` -> [offerIdOrName] = `"3wLdquWErY"`
 *  - `"SneakPeek (Tab_AdjustID)"` -> [offerIdOrName] = `"Tab_AdjustID"`
 *  - `"my_campaign"` -> no match; [offerIdOrName] = `"my_campaign"`
 */
internal class TTPAdjustCampaignParser(input: String?) {
    private val offerName: String?
    private val offerId: String?

    init {
        if (input.isNullOrBlank()) {
            offerName = null
            offerId = null
        } else {
            // The greedy first group binds to the last parenthesised suffix, so "A (B) (C)" gives
            // id "C". Whitespace before "(" is required, so "Name(ID)" falls back to the whole
            // name.
            val pattern = Regex("^(.*)\\s+\\(([^)]*)\\)$")
            val match = pattern.matchEntire(input.trim())
            if (match != null) {
                offerName = match.groupValues[1].trim()
                offerId = match.groupValues[2].trim().ifEmpty { null }
            } else {
                offerName = input.trim()
                offerId = null
            }
        }
    }

    /**
     * Gives "NA" only for null or blank input.
     */
    val offerIdOrName: String
        get() = offerId ?: offerName ?: "NA"
}
