package io.ralbetia.padamvx.utils.views.bookinginfo

import android.content.Context
import android.widget.LinearLayout
import io.ralbetia.models.backend.PProposition
import io.ralbetia.padamvx.R
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCardSecondary
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextviewDescription
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove
import io.ralbetia.utils.setBoldText
import io.ralbetia.utils.show
import java.text.DateFormat

/** The booked ride in [container]: a title and the ride's price (hidden until [showBookingPrice]). */
class BookingThumbnailView(context: Context, container: LinearLayout, private val proposition: PProposition) {
    private val title = PUITextviewDescription(context).apply { setBoldText() }
    private val price = PUITextviewCardSecondary(context).apply {
        text = Toolbox.formatPrice(proposition.price.toString(), "€")
        remove()
    }

    init {
        container.addView(title)
        container.addView(price)
    }

    /** "Ride on <date>", from the proposition's departure time. */
    fun setRideAtBookingDateTitle() {
        val date = DateFormatter.formatDate(proposition.departureTime)
            ?.let { DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(it) }
        title.text = title.context.getString(R.string.payment_ride_on, date ?: proposition.departureTime)
    }

    fun showBookingPrice() = price.show()

    fun removeBookingPrice() = price.remove()
}
