package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

/**
 * Body of the logout_user form field. Nothing in the app sets any value, so it is sent as {}.
 */
public class LogoutUser {
}
