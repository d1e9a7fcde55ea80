package com.bravovio.account.model;

/**
 * Stand-in for the account-authorization service's reply (see AccountAuthorization): the shared
 * account it would hand over.
 */
public class ApiUsersAuthorizationResult {

    public static class AccountInfo {
        public int id;
        public String token;
    }

    public AccountInfo data;
}
