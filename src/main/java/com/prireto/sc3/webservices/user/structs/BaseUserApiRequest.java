package com.prireto.sc3.webservices.user.structs;

/**
 * Base of the User API request bodies (sign-in, sign-up, profile update, reset password).
 */
public abstract class BaseUserApiRequest {
}
