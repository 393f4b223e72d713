/*
 * Holds the RegisterDataSource that RegisterViewModel calls directly.
 */
package com.valrizo.userlib.ui.register

class RegisterRepository(val dataSource: RegisterDataSource) {
}
