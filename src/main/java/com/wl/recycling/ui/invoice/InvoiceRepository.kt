/*
 * Holds the InvoiceDataSource it is given at construction.
 */
package com.wl.recycling.ui.invoice

class InvoiceRepository(val dataSource: InvoiceDataSource) {
}
