/*
 * Holds the UserInfoDataSource given at construction and defines nothing else.
 */
package com.valrizo.userlib.ui.info

class UserInfoRepository (val dataSource: UserInfoDataSource) {

}
