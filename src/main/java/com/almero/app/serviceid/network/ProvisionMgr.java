/*
 * Calls three server endpoints about provisions and reduces their XML replies to Bundles.
 * getProvision and getMaxVersionProvisions post URL-encoded forms. updateMemberProvisionApproval
 * first builds an XML document with buildSyncml, which runs writeSyncHeader and then
 * writeProvisions on one serializer, and posts it as the xml_data field. Each public method
 * creates a fresh MdsConnector and accepts only an HTTP 200 reply classified as XML, which it
 * parses with ProvisionResponseXmlParser. Network and parse failures are logged and become a null
 * return, while serializer failures surface as RuntimeException.
 */
package com.almero.app.serviceid.network;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import com.almero.app.serviceid.util.Logger;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProvisionMgr {
	
	/**
	 * On success it returns the first Bundle of the parsed PROVISIONS list. It returns null for a
	 * missing required key, a non-200 or non-XML reply, null content, a parse result of null, an
	 * empty list, or a caught exception.
	 */
	public static Bundle getProvision(Context context, Bundle param)
	{
		//파라메터가 없거나
		//파라메터에 serviceId 없거나, gubun, 버전 없으면 return null;
		//프로비젼 불러오기

        Bundle retBundle = null;
		
		if (param == null) return retBundle;
		
		if (param.containsKey("SERVICE_ID") == false) return retBundle;
		if (param.containsKey("GUBUN") == false) return retBundle;
		if (param.containsKey("VERSION") == false) return retBundle;
		Logger.info("ProvisionMgr", "getProvision:: Start");
		
		// Only the path is given here; MdsConnector prefixes it with its serverUrl.
		String action_url = "/sync/api/setup/getProvision";
		
		Bundle request_form = new Bundle();
		request_form.putString("SERVICE_ID", param.getString("SERVICE_ID"));
		request_form.putString("GUBUN", param.getString("GUBUN"));
		request_form.putString("VERSION", param.getString("VERSION"));
		// An explicit LANGUAGE is passed through unchecked. A device value is kept only if it
		// equals "KO" or "EN" exactly; the comparison is case-sensitive, so "ko" is sent as "EN".
		if (param.containsKey("LANGUAGE")) {
			request_form.putString("LANGUAGE", param.getString("LANGUAGE"));
		} else {
			String default_lang = DeviceInfo.getLanguage(context);
			if (default_lang != null && 
					(default_lang.equals("KO") || default_lang.equals("EN"))) {
				request_form.putString("LANGUAGE", default_lang);
			} else {
				request_form.putString("LANGUAGE", "EN");
			}
		}
		Logger.info("ProvisionMgr", "getProvision::request_form=" + request_form.toString());

        try {
            // A new connector per call means the server URL is chosen again on every request.
            MdsConnector connector = new MdsConnector();
            Bundle rtnBundle = connector.postForm(action_url, request_form);
            
            // sendRequest returns null only after a non-IO exception, and by then nothing has been
            // parsed.
            if (rtnBundle == null) {
                return retBundle;
            }
            
            Bundle returnBundle = null;
            // A missing RESPONSE_CODE reads as 0 and is treated like any other non-200 code.
            if (rtnBundle.getInt("RESPONSE_CODE", 0) == HttpURLConnection.HTTP_OK) {
                if ("XML".equals(rtnBundle.getString("CONTENT_TYPE_H"))) {
                    String response_xml = rtnBundle.getString("CONTENT");
                    if (response_xml != null)
                    {
                        returnBundle = ProvisionResponseXmlParser.parse(response_xml, "UTF-8");
                        if (returnBundle != null) {
                            Logger.info("ProvisionMgr", "getProvision::returnBundle=" + returnBundle.toString());
                        }
                    }
                    else
                    {
                        Logger.info("ProvisionMgr", "getProvision::ERR::XML is null");
                    }
                } else {
                    Logger.info("ProvisionMgr", "getProvision::ERR::Response is not XML");
                }
            }
            else
            {
                Logger.info("ProvisionMgr", "getProvision::ERR::Response Code=" + rtnBundle.getInt("RESPONSE_CODE"));
            }
            
            if (returnBundle == null) {
                return retBundle;
            }
            // Any provisions after the first are dropped.
            ArrayList<Bundle> provisions = returnBundle.getParcelableArrayList("PROVISIONS");
            if (provisions.size() > 0) {
                return provisions.get(0);
            }
            
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.info("ProvisionMgr", "getProvision::XmlPullParserException");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("ProvisionMgr", "getProvision::IOException");
        }

        return retBundle;
	}
	
	
	/**
	 * Writes SYNCHDR, holding fixed VERDTD and VERPROTO values and a CRED block with ID, TOKEN,
	 * DEVICETYPE, DEVICEID and SERVICE_ID in that order. It must run after the SYNCML start tag
	 * and before SYNCBODY. A null context or serializer makes it write nothing, so the document
	 * then lacks a header.
	 */
	private static void writeSyncHeader(Context context, XmlSerializer serializer, Bundle param)
	{
		if (context == null) return;
		if (serializer == null) return;
		
		// Values from the parameter take precedence; defaults are looked up only when missing
		String doc_svc_id_value = "APP_00001";
		if (param != null && param.containsKey("SERVICE_ID")) {
			doc_svc_id_value = param.getString("SERVICE_ID");
		}
		String doc_memberid_value = (param != null && param.containsKey("ID"))
				? param.getString("ID") : DeviceInfo.getAccountName(context);
		String doc_token_value = (param != null && param.containsKey("TOKEN"))
				? param.getString("TOKEN") : DeviceInfo.getAccountUserData(context, doc_svc_id_value);
		String doc_devicetype_value = (param != null && param.containsKey("DEVICE_TYPE"))
				? param.getString("DEVICE_TYPE") : "M";
		String doc_deviceid_value = (param != null && param.containsKey("DEVICE_ID"))
				? param.getString("DEVICE_ID") : DeviceInfo.getDeviceId(context);
		try
		{
			serializer.startTag("", "SYNCHDR");
			
			serializer.startTag("", "VERDTD");
			serializer.text("1.0");
			serializer.endTag("", "VERDTD");
			
			serializer.startTag("", "VERPROTO");
			serializer.text("SYNCML/1.0");
			serializer.endTag("", "VERPROTO");
			
			serializer.startTag("", "CRED");
				serializer.startTag("", "ID");
				serializer.text(doc_memberid_value);
				serializer.endTag("", "ID");	
				
				serializer.startTag("", "TOKEN");
				serializer.text(doc_token_value);
				serializer.endTag("", "TOKEN");
				
				serializer.startTag("", "DEVICETYPE");
				serializer.text(doc_devicetype_value);
				serializer.endTag("", "DEVICETYPE");
				
				serializer.startTag("", "DEVICEID");
				serializer.text(doc_deviceid_value);
				serializer.endTag("", "DEVICEID");
				
				serializer.startTag("", "SERVICE_ID");
				serializer.text(doc_svc_id_value);
				serializer.endTag("", "SERVICE_ID");
			serializer.endTag("", "CRED");						
			
			serializer.endTag("", "SYNCHDR");
		}
		catch (Exception e)
		{
			// Wrapping as unchecked lets serializer errors pass through buildSyncml and
			// updateMemberProvisionApproval, neither of which catches RuntimeException.
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * PROVISIONS is written only for a non-empty list; otherwise SYNCBODY stays empty.
	 */
	private static void writeProvisions(XmlSerializer serializer, Bundle param)
	{
		if (serializer == null) return;
		if (param == null) return;
		
		ArrayList<Bundle> provisions = param.getParcelableArrayList("PROVISIONS");
		
		if (provisions == null || provisions.size() == 0 ) return;
		
		try 
		{
			serializer.startTag("", "PROVISIONS");
			for (Bundle row : provisions) {
				
				// A row without CHECK counts as selected, so only an explicit false excludes it.
				// If every row is false, an empty PROVISIONS element is still written.
				if (row.getBoolean("CHECK", true) == false) continue;
				serializer.startTag("", "PROVISION");
	
				// Each child element appears only when its key exists, so a row with none of the
				// three keys yields an empty PROVISION element.
				if (row.containsKey("SERVICE_ID")) {
					serializer.startTag("", "SERVICE_ID");
					serializer.text(row.getString("SERVICE_ID"));
					serializer.endTag("", "SERVICE_ID");
				}
				
				if (row.containsKey("GUBUN")) {
					serializer.startTag("", "GUBUN");
					serializer.text(row.getString("GUBUN"));
					serializer.endTag("", "GUBUN");				}
				
				if (row.containsKey("VERSION")) {
					serializer.startTag("", "VERSION");
					serializer.text(row.getString("VERSION"));
					serializer.endTag("", "VERSION");
				}
				
				
				serializer.endTag("", "PROVISION");						
			}
			
			serializer.endTag("", "PROVISIONS");
		}
		catch (Exception e)
		{						
			throw new RuntimeException(e);
		}
	}

    /**
     * The param may be null, in which case SERVICE_ID defaults to "APP_00000" and the language
     * follows the same rule as getProvision. The result holds RESULTCODE, plus PROVISIONS only
     * when the parsed list is non-empty. It returns null on any failure.
     */
    public static Bundle getMaxVersionProvisions(Context context, Bundle param)
    {
        Logger.info("ProvisionMgr", "getMaxVersionProvisions:: Start");

        String action_url = "/sync/api/setup/getMaxVersionProvisions";

        Bundle request_form = new Bundle();
        if (param != null && param.containsKey("SERVICE_ID")) {
            request_form.putString("SERVICE_ID", param.getString("SERVICE_ID"));
        } else {
            request_form.putString("SERVICE_ID", "APP_00000");
        }

        if (param != null && param.containsKey("LANGUAGE")) {
            request_form.putString("LANGUAGE", param.getString("LANGUAGE"));
        } else {
            String default_lang = DeviceInfo.getLanguage(context);
            if (default_lang != null &&
                    (default_lang.equals("KO") || default_lang.equals("EN"))) {
                request_form.putString("LANGUAGE", default_lang);
            } else {
                request_form.putString("LANGUAGE", "EN");
            }
        }
        Logger.info("ProvisionMgr", "getMaxVersionProvisions::request_form=" + request_form.toString());

        try
        {
            MdsConnector connector = new MdsConnector();


            Bundle rtnBundle = connector.postForm(action_url, request_form);
            if (rtnBundle == null) {
                return null;
            }

            Bundle returnBundle = null;
            if (rtnBundle.getInt("RESPONSE_CODE", 0) == HttpURLConnection.HTTP_OK) {
                if ("XML".equals(rtnBundle.getString("CONTENT_TYPE_H"))) {

                    String response_xml = rtnBundle.getString("CONTENT");
                    if (response_xml != null)
                    {

                        returnBundle = ProvisionResponseXmlParser.parse(response_xml, "UTF-8");
                        if (returnBundle != null) {
                            Logger.info("ProvisionMgr", "getMaxVersionProvisions::returnBundle=" + returnBundle.toString());
                        }

                    }
                    else
                    {
                        Logger.info("ProvisionMgr", "getMaxVersionProvisions::ERR::XML is null");

                    }
                } else {
                    Logger.info("ProvisionMgr", "getMaxVersionProvisions::ERR::Response is not XML");
                }
            }
            else
            {
                Logger.info("ProvisionMgr", "getMaxVersionProvisions::ERR::Response Code=" + rtnBundle.getInt("RESPONSE_CODE"));
            }

            if (returnBundle == null) {
                return null;
            }
            Bundle resultBundle = new Bundle();
            // Without a default, a parse result lacking RESULTCODE gives 0 here.
            resultBundle.putInt("RESULTCODE", returnBundle.getInt("RESULTCODE"));
            ArrayList<Bundle> outProvisions = returnBundle.getParcelableArrayList("PROVISIONS");
            // An empty or absent list leaves the key out entirely rather than storing an empty
            // list.
            if (outProvisions != null && outProvisions.size() > 0) {
                resultBundle.putParcelableArrayList("PROVISIONS", outProvisions);
            }

            return resultBundle;

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.info("ProvisionMgr", "getMaxVersionProvisions::XmlPullParserException");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("ProvisionMgr", "getMaxVersionProvisions::IOException");
        }

        return null;
    }

    /**
     * Requires a PROVISIONS key in param, which buildSyncml turns into the request document. The
     * result carries RESULTCODE, which is -1 when absent, and RESULTMESSAGE, which may be null.
     */
    public static Bundle updateMemberProvisionApproval(Context context, Bundle param)
    {
        if (param == null) return null;
        if (param.containsKey("PROVISIONS") == false) return null;

        Logger.info("ProvisionMgr", "updateMemberProvisionApproval:: Start");

        String action_url = "/sync/api/member/updateMemberProvisionApproval";
        // This call sits outside the try, so a RuntimeException from serialization goes straight
        // to the caller; a null context makes it return null instead.
        String request_xml = buildSyncml(context, param);
        if (request_xml == null) return null;
        Logger.info("ProvisionMgr", "updateMemberProvisionApproval::request_xml length=" + request_xml.length());

        try
        {
            MdsConnector connector = new MdsConnector();
            Bundle rtnBundle = connector.postXml(action_url, request_xml);
            if (rtnBundle == null) {
                return null;
            }

            Bundle returnBundle = null;
            if (rtnBundle.getInt("RESPONSE_CODE", 0) == HttpURLConnection.HTTP_OK) {
                if ("XML".equals(rtnBundle.getString("CONTENT_TYPE_H"))) {
                    String response_xml = rtnBundle.getString("CONTENT");
                    if (response_xml != null)
                    {
                        returnBundle = ProvisionResponseXmlParser.parse(response_xml, "UTF-8");
                        if (returnBundle != null) {
                            Logger.info("ProvisionMgr", "updateMemberProvisionApproval::returnBundle=" + returnBundle.toString());
                        }
                    }
                    else
                    {
                        Logger.info("ProvisionMgr", "updateMemberProvisionApproval::ERR::XML is null");
                    }
                } else {
                    Logger.info("ProvisionMgr", "updateMemberProvisionApproval::ERR::Response is not XML");
                }
            }
            else
            {
                Logger.info("ProvisionMgr", "updateMemberProvisionApproval::ERR::Response Code=" + rtnBundle.getInt("RESPONSE_CODE"));
            }

            if (returnBundle == null) {
                return null;
            }
            Bundle resultBundle = new Bundle();
            // The -1 default separates a missing code from a real 0, unlike
            // getMaxVersionProvisions, which yields 0 in that case.
            resultBundle.putInt("RESULTCODE", returnBundle.getInt("RESULTCODE", -1));
            resultBundle.putString("RESULTMESSAGE", returnBundle.getString("RESULTMESSAGE"));

            return resultBundle;

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.info("ProvisionMgr", "updateMemberProvisionApproval::XmlPullParserException");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("ProvisionMgr", "updateMemberProvisionApproval::IOException");
        }

        return null;
    }

    /**
     * Produces SYNCML containing SYNCHDR and SYNCBODY, with every tag in the empty namespace. For
     * example, one row {SERVICE_ID=S1} gives a SYNCBODY holding PROVISIONS, then PROVISION, then
     * SERVICE_ID with the text S1.
     */
    private static String buildSyncml (Context context, Bundle param)
    {
        if (context == null) return null;
        if (param == null) return null;

        String xmlString = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String doc_ns = "";
        try
        {
            serializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set to yes.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(doc_ns, "SYNCML");

            writeSyncHeader(context, serializer, param);
            serializer.startTag(doc_ns, "SYNCBODY");
            writeProvisions(serializer, param);
            serializer.endTag(doc_ns, "SYNCBODY");

            serializer.endTag(doc_ns, "SYNCML");
            // endDocument closes any open tags and flushes, so the writer is read only after it.
            serializer.endDocument();

            xmlString = writer.toString();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return xmlString;
    }
}
