/*
 * Holds a list of DataSkinType entries with no starting value, so getData can be null.
 */
package com.selvirio.dermlitex.ResponseModels;

import java.util.List;

public class SkinTypeResponseModel {

    List<DataSkinType> data;

    public List<DataSkinType> getData() {
        return data;
    }
}
