/*
 * A mutable string list whose size override just returns ArrayList's count.
 */
package com.pelnemex.sheet.newModel

class EmployeeList : ArrayList<String>(){
    override val size: Int
        get() = super.size
}
