/*
 * Replacement for ksoap2: writes the request SoapObject as a SOAP 1.1 document and reads the answer's body back
 * into a SoapObject (each child element a property holding its text) or a SoapFault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Has no effect in this stub: write never adds xsi:type attributes, which ksoap2 writes unless
     * this flag is set.
     */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    public String write() throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        try {
            XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
            StringWriter out = new StringWriter();
            xml.setOutput(out);
            xml.startDocument("UTF-8", null);
            xml.setPrefix("soap", ENV);
            xml.setPrefix("n", request.getNamespace());
            xml.startTag(ENV, "Envelope").startTag(ENV, "Body").startTag(request.getNamespace(), request.getName());
            for (int i = 0; i < request.getPropertyCount(); i++) {
                xml.startTag(null, request.getPropertyName(i));
                Object value = request.getProperty(i);
                if (value != null) {
                    xml.text(value.toString());
                }
                xml.endTag(null, request.getPropertyName(i));
            }
            xml.endTag(request.getNamespace(), request.getName()).endTag(ENV, "Body").endTag(ENV, "Envelope");
            xml.endDocument();
            return out.toString();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    public void parse(InputStream in) throws IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, null);
            int bodyDepth = -1;
            SoapObject answer = null;
            String faultCode = null;
            String faultString = null;
            String property = null;
            StringBuilder text = new StringBuilder();
            boolean fault = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("Body".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
                        bodyDepth = parser.getDepth();
                    } else if (bodyDepth > 0 && parser.getDepth() == bodyDepth + 1) {
                        fault = "Fault".equals(parser.getName());
                        answer = new SoapObject(parser.getNamespace(), parser.getName());
                    } else if (bodyDepth > 0 && parser.getDepth() == bodyDepth + 2) {
                        property = parser.getName();
                        text.setLength(0);
                    }
                } else if (event == XmlPullParser.TEXT && property != null) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && property != null && parser.getDepth() == bodyDepth + 2) {
                    if (fault) {
                        if ("faultcode".equals(property)) {
                            faultCode = text.toString();
                        } else if ("faultstring".equals(property)) {
                            faultString = text.toString();
                        }
                    } else {
                        // Each child's value is its text as a String, where ksoap2 gives a
                        // SoapPrimitive for a simple element and a nested SoapObject for a complex
                        // one.
                        answer.addProperty(property, text.toString());
                    }
                    property = null;
                }
            }
            bodyIn = fault ? new SoapFault(faultCode, faultString) : answer;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }
}
