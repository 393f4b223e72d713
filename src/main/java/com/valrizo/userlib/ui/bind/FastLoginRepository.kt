/*
 * Holds a FastLoginDataSource and declares no methods of its own.
 */
package com.valrizo.userlib.ui.bind

class FastLoginRepository(val dataSource: FastLoginDataSource){

}
