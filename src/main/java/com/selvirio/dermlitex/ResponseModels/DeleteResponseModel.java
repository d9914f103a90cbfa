package com.selvirio.dermlitex.ResponseModels;

/**
 * No member of the reply is read.
 */
public class DeleteResponseModel {
}
