package com.selvirio.dermlitex.interfaces;

/**
 * Interface that is used to perform action when item is clicked.
 */

public interface ChildItemClickListener {
    /** method that is called when the item of view holder is clicked */
    void onClick();
}
