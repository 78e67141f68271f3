/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.net;

/** A user's profile: error code, first name, gender, last name, alias. */
public class UserProfile {
    String errorCode;
    String firstName;
    String gender;
    String lastName;
    String alias;

    public String a() {
        return errorCode;
    }

    public String b() {
        return firstName;
    }

    public String c() {
        return gender;
    }

    public String d() {
        return lastName;
    }

    public String e() {
        return alias;
    }
}
