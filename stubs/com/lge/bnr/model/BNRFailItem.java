/*
 * Stand-in for the phone maker's backup framework: the result an agent reports when it is done.
 */
package com.lge.bnr.model;

public class BNRFailItem {

    private int mFailCode;
    private String mPackageNm;
    private String mPackageVersion;
    private int mPackageVersionCode;

    public void setFailCode(int failCode) {
        mFailCode = failCode;
    }

    public void setPackageNm(String packageNm) {
        mPackageNm = packageNm;
    }

    public void setPackageVersion(String packageVersion) {
        mPackageVersion = packageVersion;
    }

    public void setPackageVersionCode(int packageVersionCode) {
        mPackageVersionCode = packageVersionCode;
    }

    @Override
    public String toString() {
        return "BNRFailItem{packageNm=" + mPackageNm + ", packageVersion=" + mPackageVersion
                + ", packageVersionCode=" + mPackageVersionCode + ", failCode=" + mFailCode + "}";
    }
}
