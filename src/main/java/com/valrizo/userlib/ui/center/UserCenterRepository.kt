/*
 * Holds the data source, which the view model reaches through directly.
 */
package com.valrizo.userlib.ui.center

class UserCenterRepository(val dataSource: UserCenterDataSource)
