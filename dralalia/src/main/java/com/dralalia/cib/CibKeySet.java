/*
 * Holds the three ids returned by key generation; the constructor takes modulus, public exponent
 * and then private exponent, which differs from the order the fields are declared in.
 */
package com.dralalia.cib;

public class CibKeySet {
    
    private int modulusID, privateExpID, publicExpID;
    
    public CibKeySet (int mod, int pubExp, int privExp) {
        modulusID = mod;
        publicExpID = pubExp;
        privateExpID = privExp;
    }
    
    public int getModulusID() {
        return modulusID;
    }
    
    public int getPrivateExpID() {
        return privateExpID;
    }
    
    public int getPublicExpID() {
        return publicExpID;
    }
    
}
