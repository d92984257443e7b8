package com.pelnemex.sheet.MyWork

/**
 * The same location callback as SignOffButtonLocationListener, for the end time label.
 */
class SignOffTextLocationListener(addTimeSheetDate: AddTimeSheetDate) : SignOffButtonLocationListener(addTimeSheetDate)
