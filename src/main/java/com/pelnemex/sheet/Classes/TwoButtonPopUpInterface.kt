package com.pelnemex.sheet.Classes

/**
 * This is an interface used to implement two button On Click Events.
 */
interface TwoButtonPopUpInterface {

    /**
     * Positive OnClick Method
     */
    fun onClickPositveButton()


    /**
     * Negative OnClick Method
     */
    fun onClickNegativeButton()

}
