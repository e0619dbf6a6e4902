// Stand-in for the ADSuyi SDK's load error (cn.admobiletop.adsuyi.ad.error.ADSuyiError).
package cn.admobiletop.adsuyi.ad.error;

public class ADSuyiError {

    private final int mCode;
    private final String mError;

    public ADSuyiError(int code, String error) {
        mCode = code;
        mError = error;
    }

    @Override
    public String toString() {
        return "ADSuyiError{code=" + mCode + ", error='" + mError + "'}";
    }
}
