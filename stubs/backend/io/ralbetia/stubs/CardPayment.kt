// Stand-in for the card payment service (billing): Backend answers its /charges, declining unless a test approves.
package io.ralbetia.stubs

/** Whether card charges are approved. Only a test's own call may set it; it declines by default. */
object CardPayment {
    @Volatile
    var approve = false
}
