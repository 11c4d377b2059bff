/*
 * Calls two SOAP operations on a remote server through ksoap2 and turns each reply into Java
 * values: one returns the forestries available to a user, the other starts a project and returns
 * the text the server answers with. Both methods build the endpoint the same way, from the scheme,
 * host and path of an address plus a separate port and a fixed service suffix. Both wrap the call
 * between overrideSslCheck and revertSslChanges. These change and then restore the process-wide
 * default socket factory of HttpsURLConnection, so any other HTTPS connection opened in the
 * meantime uses the replaced factory. Every failure is reported as a null result.
 */
package pl.com.norveno.android.amldata.silp;

import android.text.TextUtils;
import android.util.Log;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MLasForestryService {
	private static final String TAG = MLasForestryService.class.getSimpleName();
	// read once, before any call of this class sets its own factory as the default
	private static final SSLSocketFactory defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Ten minutes, given in milliseconds as HttpTransportSE expects.
     */
    private static final int CONNECTION_TIMEOUT = 600 * 1000;


	public MLasForestryService() {
	}

    /**
     * Returns one item per property of the reply. The result is null on a SOAP fault or on any
     * exception, including one raised while parsing the rows; an empty reply gives an empty array
     * rather than null.
     */
    public SilpForestryItem[] getForestryArray(String address, int portNumber, String userLogin, String password, String databaseName){
        SoapObject request;
        SilpForestryItem[] booksArray;

        request = new SoapObject("http://forestry.mlas.norveno.com.pl/", "getForestryCpp");

        request.addProperty("arg0", userLogin);
        request.addProperty("arg1", password);
        request.addProperty("arg2", databaseName);

        // Called before the try, so the finally block restores the defaults even when the address
        // cannot be parsed.
        overrideSslCheck();

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);

        try {
            URL url = new URL(address);
            String pathSuffix = url.getPath();
            // dodanie / w pathSuffix jako element
            if (pathSuffix.lastIndexOf("/") == -1 || pathSuffix.lastIndexOf("/") != pathSuffix.length() - 1) {
                pathSuffix += "/";
            }

            // Only protocol, host and path of address are kept, and portNumber replaces any port
            // it carried. Example: path "/app" becomes "/app/MLasKreator/MLasForestry", "/app/" is
            // used unchanged, and an empty path gives "/MLasKreator/MLasForestry".
            URL mLasForestryUrl = new URL(url.getProtocol(),
                    url.getHost(),
                    portNumber,
                    pathSuffix + "MLasKreator/MLasForestry");

            HttpTransportSE ht = new HttpTransportSE(mLasForestryUrl.toString(), CONNECTION_TIMEOUT);

            try {
                ht.call("http://forestry.mlas.norveno.com.pl/getForestryCpp", envelope);

                if (envelope.bodyIn instanceof SoapFault) {
                    return null;
                }
                else {
                    // Each property is one text row; its first two comma-separated fields become
                    // the item's two constructor arguments and any further fields are ignored, so
                    // a row "12,North" yields new SilpForestryItem("12", "North").
                    SoapObject calaLista = (SoapObject) envelope.bodyIn;

                    booksArray = new SilpForestryItem[calaLista.getPropertyCount()];

                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');

                    for(int i = 0; i < calaLista.getPropertyCount(); i++){
                        String itemString = calaLista.getPropertyAsString(i);
                        splitter.setString(itemString);

                        booksArray[i] = new SilpForestryItem(splitter.next(), splitter.next());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            revertSslChanges();
        }
        return booksArray;
    }

	/**
	 * Returns the first property of the reply as text, or null on a SOAP fault or on any exception
	 * in the call. forestlist, allotment and districts must not be null, because their loops run
	 * before the try and a null array would throw out of the method.
	 */
	public String getProjectLink(String address, int portNumber, String userLogin, String password, String databaseName, String projectMapName, String projectCriterium, String[] forestlist, String[] allotment, String[] districts) {
		SoapObject request;
		String projectPath;

		request = new SoapObject("http://start.mlas.norveno.com.pl/", "startServiceCpp");

		request.addProperty("arg0", userLogin);
		request.addProperty("arg1", password);
		request.addProperty("arg2", databaseName);
		request.addProperty("arg3", projectMapName);
		request.addProperty("arg4", projectCriterium);
		// Each id is added as its own property under the same name, in array order, so the service
		// receives a repeated element; an empty array adds none. The same holds for arg6 and arg7
		// below.
		for(String forestryId : forestlist)
			request.addProperty("arg5", forestryId);
		for(String allotmentId : allotment)
			request.addProperty("arg6", allotmentId);
		for(String districtId : districts)
			request.addProperty("arg7", districtId);

		request.addProperty("arg8", 1);


		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(request);

		// Unlike getForestryArray, the override comes after the envelope is built; in both methods
		// it still precedes the try whose finally undoes it.
		overrideSslCheck();
		try {
			URL url = new URL(address);
			String pathSuffix = url.getPath();
			// dodanie / w pathSuffix jako element
			if (pathSuffix.lastIndexOf("/") == -1 || pathSuffix.lastIndexOf("/") != pathSuffix.length() - 1) {
				pathSuffix += "/";
			}

			URL mLasUrl = new URL(url.getProtocol(),
					url.getHost(),
					portNumber,
					pathSuffix + "MLasKreator/MLasStart");


			HttpTransportSE ht = new HttpTransportSE(mLasUrl.toString(), CONNECTION_TIMEOUT);

			try {
				ht.call("http://start.mlas.norveno.com.pl/startServiceCpp", envelope);

				if (envelope.bodyIn instanceof SoapFault) {
					return null;
				}
				else {
					SoapObject calaLista = (SoapObject) envelope.bodyIn;

					Log.e(getClass().getSimpleName(), calaLista.getPropertyAsString(0));

					projectPath = (calaLista.getPropertyAsString(0));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			revertSslChanges();
		}
		return projectPath;
	}

	/**
	 * Installs the socket factory of a fresh TLSv1 context as the process-wide default. If the
	 * protocol is unavailable or initialisation fails, the error is only logged, the previous
	 * default stays in place and the SOAP call still goes ahead.
	 */
	private void overrideSslCheck() {
		try {
			SSLContext sc = SSLContext.getInstance("TLSv1");
			// the platform's trust managers, so the server's certificate is checked
			sc.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "SSLContext - NoSuchAlgorithmException: " + e.getMessage());
			e.printStackTrace();
		} catch (KeyManagementException e) {
			Log.e(TAG, "SSL initialization - KeyManagementException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Puts back the defaults captured when the class was loaded. Because they are process-wide, a
	 * call that overlaps another call on a different thread resets them as soon as the first call
	 * finishes.
	 */
	private void revertSslChanges() {
        HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
    }

}
