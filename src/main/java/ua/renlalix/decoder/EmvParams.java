/*
 * Mutable holder for merchant and transaction details (merchant name, category code, merchant id,
 * country code, currency code and authorization amount), all kept as strings. It is passed to
 * reader configurations through their setEmvParams methods. The five-argument constructor fills
 * every field except the amount, so the amount stays null until setAuthAmt is called. The
 * no-argument constructor leaves all six fields null for the setters to fill.
 */
package ua.renlalix.decoder;

public class EmvParams {

    private String mMerchtName;
    private String mMerchCateCode;
    private String mMerchId;
    private String mCountryCode;
    private String mTransCurrCode;
    private String mAuthAmt;

    /**
     * Takes no amount; call setAuthAmt afterwards or getAuthAmnt returns null.
     */
    public EmvParams(String merchtName, String merchCateCode, String merchId, String countryCode, String transCurrCode) {
        mMerchtName     = merchtName;
        mMerchCateCode  = merchCateCode;
        mMerchId        = merchId;
        mCountryCode    = countryCode;
        mTransCurrCode  = transCurrCode;
    }

    public EmvParams() {
    }


    public String getMerchtName() {
        return mMerchtName;
    }

    public void setMerchtName(String mMerchtName) {
        this.mMerchtName = mMerchtName;
    }

    public String getMerchCateCode() {
        return mMerchCateCode;
    }

    public void setMerchCateCode(String mMerchCateCode) {
        this.mMerchCateCode = mMerchCateCode;
    }

    public String getMerchId() {
        return mMerchId;
    }

    public void setMerchId(String mMerchId) {
        this.mMerchId = mMerchId;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public String getTransCurrCode() {
        return mTransCurrCode;
    }

    public void setTransCurrCode(String mTransCurrCode) {
        this.mTransCurrCode = mTransCurrCode;
    }

    /**
     * Returns the value stored by setAuthAmt, or null if it was never called.
     */
    public String getAuthAmnt() {
        return mAuthAmt;
    }
    public void setAuthAmt(String authAmt) {
        mAuthAmt = authAmt;
    }

}
