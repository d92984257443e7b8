/*
 * Wraps a list of ProjectModel entries under one projects field.
 */
package com.pelnemex.sheet.newModel.getEmployee

import com.pelnemex.sheet.newModel.client.ProjectModel

import java.util.ArrayList

class GetProjectModel(val projects: ArrayList<ProjectModel>)
