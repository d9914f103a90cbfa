/*
 * Request wrapper for one BlockUserList in block_user; it starts as a new instance, so callers can
 * fill it through the getter.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.BlockUserList;

public class AddUserToBlockListRequestModel {

    BlockUserList block_user = new BlockUserList();


    public BlockUserList getBlock_user() {
        return block_user;
    }

    public void setBlock_user(BlockUserList block_user) {
        this.block_user = block_user;
    }
}
