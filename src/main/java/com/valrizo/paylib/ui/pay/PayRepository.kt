/*
 * Holds the PayDataSource that PayViewModel uses for its requests.
 */
package com.valrizo.paylib.ui.pay

class PayRepository(val payDataSource: PayDataSource)
