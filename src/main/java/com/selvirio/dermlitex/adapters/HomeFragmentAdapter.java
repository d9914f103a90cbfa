/*
 * Declares a class with no fields or methods.
 */
package com.selvirio.dermlitex.adapters;

public class HomeFragmentAdapter {
}
