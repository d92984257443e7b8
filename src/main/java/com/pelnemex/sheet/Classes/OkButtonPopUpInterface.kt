package com.pelnemex.sheet.Classes

/**
 * This is an interface used to implement one button On Click Event.
 */
interface OkButtonPopUpInterface {


    /**
     * The interface method used to implement one button Event on click.
     */
    fun onClickOkButton()
}
