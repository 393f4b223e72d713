/*
 * Holds the address data source that the view model calls directly.
 */
package com.valrizo.userlib.ui.address

class AddressRepository(val dataSource: AddressDataSource) {
}
