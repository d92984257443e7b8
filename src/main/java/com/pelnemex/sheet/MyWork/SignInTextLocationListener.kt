package com.pelnemex.sheet.MyWork

/**
 * The same location callback as SignInButtonLocationListener, for the start time label.
 */
class SignInTextLocationListener(addTimeSheetDate: AddTimeSheetDate) : SignInButtonLocationListener(addTimeSheetDate)
