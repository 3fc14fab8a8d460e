/*
 * Carries a call result under the SOAP type name FatelwV1Return as an int code plus three strings:
 * message, response and token. fromSoapResponse copies the four named children of a received
 * SoapObject into a new instance through the setters, which fill both the fields and the property
 * list.
 */
package it.renvalor.fatel.ws.soap;

import net.patrickpollet.ksoap2.KSoap2Utils;
import net.patrickpollet.ksoap2.Soapeabilisable;

import org.ksoap2.serialization.SoapObject;

public class FatelwV1Return  extends SoapObject implements Soapeabilisable{

    /**
     * This stays 0 until setCode runs, so an unset code reads the same as a received 0.
     */
    private int code;
    private String message;
    private String response;
    private String token;

    public FatelwV1Return( String nameSpace ) {

        super(nameSpace, "FatelwV1Return");
    }

    public Soapeabilisable fromSoapResponse(final SoapObject response){
        FatelwV1Return ret = new FatelwV1Return(namespace);
        
        ret.setCode( KSoap2Utils.getInt(response, "code"));
        ret.setMessage( KSoap2Utils.getString(response, "message"));
        // Here response is the SoapObject parameter, which hides the String field of the same
        // name. The field of ret is filled only through the setter.
        ret.setResponse( KSoap2Utils.getString(response, "response"));
        ret.setToken( KSoap2Utils.getString(response, "token"));

        return ret;

    }

    public int getCode() {
        return code;
    }

    public void setCode(final int code) {
        this.code = code;
        addProperty("code", code);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
        addProperty("message", message);
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(final String response) {
        this.response = response;
        addProperty("response", response);
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
        addProperty("token", token);
    }

}
