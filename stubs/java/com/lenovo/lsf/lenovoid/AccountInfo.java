/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid;

public class AccountInfo {
    private String userId;
    private String phoneNumber;
    private String errorMessage;
    private boolean verified;
    private boolean binded;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setBinded(boolean binded) {
        this.binded = binded;
    }
}
