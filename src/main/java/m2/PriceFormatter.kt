package m2

import java.math.BigDecimal
import java.text.NumberFormat

/**
 * A store price split into the text before its amount, the amount and the text after it.
 */
class PriceFormatter(private val prefix: String, private val amount: BigDecimal?, private val suffix: String) {

    /** The price with its amount in the default locale's number format, two decimals. */
    fun format(): String {
        if (amount == null) return prefix
        val number = NumberFormat.getNumberInstance().apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
        return prefix + number.format(amount) + suffix
    }

    companion object {
        /** Reads "£4.99", "4,99 €" or "US$1,299.00"; a separator followed by one or two digits ends the amount. */
        fun parse(price: String): PriceFormatter {
            val start = price.indexOfFirst { it.isDigit() }
            if (start < 0) return PriceFormatter(price, null, "")
            val end = price.indexOfLast { it.isDigit() } + 1
            val digits = price.substring(start, end)
            val separator = digits.lastIndexOfAny(charArrayOf('.', ','))
            val hasFraction = separator >= 0 && digits.length - separator - 1 in 1..2
            val whole = (if (hasFraction) digits.substring(0, separator) else digits).filter { it.isDigit() }
            val fraction = if (hasFraction) digits.substring(separator + 1) else "0"
            return PriceFormatter(price.substring(0, start), BigDecimal("$whole.$fraction"), price.substring(end))
        }
    }
}
