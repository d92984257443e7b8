/*
 * Wraps a list of ClientModel entries under one clients field.
 */
package com.pelnemex.sheet.newModel.getEmployee

import com.pelnemex.sheet.newModel.client.ClientModel

import java.util.ArrayList

class GetClientModel(val clients: ArrayList<ClientModel>)
