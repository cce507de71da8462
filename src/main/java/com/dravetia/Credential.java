package com.dravetia;

/**
 * The signed-in user: issuer, subject, issued-at time and the token sent to sign in again.
 */
public class Credential {
    private String iss;
    private String sub;
    private int iat;
    private String token;

    public Credential(String iss, String sub, int iat, String token) {
        this.iss = iss;
        this.sub = sub;
        this.iat = iat;
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
