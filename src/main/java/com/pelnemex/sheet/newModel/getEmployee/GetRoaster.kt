/*
 * Wraps a non-null, mutable ArrayList of RoasterModel entries under rosters.
 */
package com.pelnemex.sheet.newModel.getEmployee

import com.pelnemex.sheet.newModel.Roaster.RoasterModel

import java.util.ArrayList

class GetRoaster(val rosters: ArrayList<RoasterModel>)
