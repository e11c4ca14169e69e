// Stand-in for the ad SDK's Open Measurement verification vendor.
package omsdk;

import java.io.Serializable;

public class OmVendor implements Serializable {

    public String vendorKey;
    public String javascriptResourceUrl;
    public String verificationParameters;

    public String getVendorKey() {
        return vendorKey;
    }

    public String getJavascriptResourceUrl() {
        return javascriptResourceUrl;
    }

    public String getVerificationParameters() {
        return verificationParameters;
    }
}
