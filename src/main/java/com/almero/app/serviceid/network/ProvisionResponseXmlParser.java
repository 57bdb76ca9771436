/*
 * Turns a provisioning response, given as an XML string, into an Android Bundle by descending
 * through a pull parser one element level per method. parse encodes the string, puts the parser on
 * the root start tag and hands it to readSyncml. From there, SYNCHDR and CRED supply an int
 * RESULTCODE and a RESULTMESSAGE, and SYNCBODY and PROVISIONS supply a list of Bundles, one per
 * PROVISION element. Each read method checks its start tag, reads up to its own end tag and checks
 * that too, so control returns to the parent with the parser on the child's closing tag. Elements
 * with unknown names are skipped whole, and any failure makes parse return null.
 */
package com.almero.app.serviceid.network;

import android.os.Bundle;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.almero.app.serviceid.util.Logger;

public class ProvisionResponseXmlParser {
    /**
     * A null namespace makes every require call match the tag's local name in any namespace, so
     * namespaced response elements still pass the checks.
     */
    private static final String namespace = null;
    
    public static Bundle parse(String xml, String char_set) throws IOException, XmlPullParserException {
        Bundle b = null;
        Logger.info("ProvisionResponseXmlParser", "parse()::START xml="+xml);
        Logger.info("ProvisionResponseXmlParser", "parse()::START char_set="+char_set);
        // A null xml skips all parsing and the final log line, and the method returns null.
        if (xml != null) {
            InputStream in = null;
            try {
                // char_set turns the string into bytes and the parser decodes them with it; a null
                // value falls back to UTF-8.
                if (char_set == null)
                    char_set = "UTF-8";
                in = new ByteArrayInputStream(xml.getBytes(char_set));
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing on, getName returns the local name without its prefix,
                // and that is the name the read methods compare.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // An encoding named in the XML declaration is not used.
                parser.setInput(in, char_set);
                // nextTag moves past the XML declaration and leading whitespace to the root start
                // tag, where readSyncml's require expects SYNCML; non-whitespace text before the
                // root makes it throw.
                parser.nextTag();
                b = readSyncml(parser);
                
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info("ProvisionResponseXmlParser", "parse()::Exception!");

            } finally {
                if (in != null) in.close();
            }
            Logger.info("ProvisionResponseXmlParser", "parse()::END b="+b);
        }
        return b;
    }            
    
    private static Bundle readSyncml(XmlPullParser parser) throws IOException, XmlPullParserException {
        Bundle b = new Bundle();
        Logger.info("ProvisionResponseXmlParser", "readSYNCML-->");

        parser.require(XmlPullParser.START_TAG, namespace, "SYNCML");
        // Each handler below returns with the parser on its child's end tag, so the first END_TAG
        // this loop reads itself is the SYNCML end tag; text and whitespace between children fall
        // through unhandled.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // A SYNCHDR without a CRED, or a response without a SYNCHDR, leaves the Bundle
                // with no result keys at all.
                if (name.equals("SYNCHDR")) {
                    readSyncHdr(parser, b);
                } else if (name.equals("SYNCBODY")){
                    readSyncBody(parser, b);
                } else {
                    skipElement(parser);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "SYNCML");

        Logger.info("ProvisionResponseXmlParser", "readSYNCML<--");
        return b;
    }
    
    private static void readSyncHdr(XmlPullParser parser, Bundle b) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readSYNCHDR-->");

        parser.require(XmlPullParser.START_TAG, namespace, "SYNCHDR");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("CRED")) {
                    // Several CRED elements are all read into the same Bundle, so a later
                    // RESULTCODE or RESULTMESSAGE overwrites an earlier one.
                    readCred(parser, b);
                } else {
                    skipElement(parser);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "SYNCHDR");

        Logger.info("ProvisionResponseXmlParser", "readSYNCHDR<--");
    }
    
    private static int readResultCode(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readRESULTCODE-->");

        int result;
        parser.require(XmlPullParser.START_TAG, namespace, "RESULTCODE");
        // parseInt throws on an empty element or padded text such as " 0". That exception ends the
        // whole parse, and parse returns null.
        result = Integer.parseInt(readText(parser));
        Logger.info("ProvisionResponseXmlParser", "readRESULTCODE [RESULTCODE="+result+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "RESULTCODE");
        
        Logger.info("ProvisionResponseXmlParser", "readRESULTCODE<--");
        return result;
    }    
    
    private static void readCred(XmlPullParser parser, Bundle b) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readCRED-->");

        parser.require(XmlPullParser.START_TAG, namespace, "CRED");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("RESULTCODE")) {
                    // Without a RESULTCODE element the key is absent, and a caller that reads it
                    // with Bundle.getInt and no default gets 0.
                    b.putInt("RESULTCODE", readResultCode(parser));
                } else if (name.equals("RESULTMESSAGE")) {
                    b.putString("RESULTMESSAGE", readResultMessage(parser));
                } else {
                    skipElement(parser);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "CRED");

        Logger.info("ProvisionResponseXmlParser", "readCRED<--");
    }
    
    private static String readResultMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readRESULTMESSAGE-->");

        String message;
        parser.require(XmlPullParser.START_TAG, namespace, "RESULTMESSAGE");
        message = readText(parser);
        Logger.info("ProvisionResponseXmlParser", "readRESULTMESSAGE [RESULTMESSAGE="+message+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "RESULTMESSAGE");
        
        Logger.info("ProvisionResponseXmlParser", "readRESULTMESSAGE<--");
        return message;
    }
    
    private static void readSyncBody(XmlPullParser parser, Bundle b) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readSYNCBODY-->");

        parser.require(XmlPullParser.START_TAG, namespace, "SYNCBODY");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("PROVISIONS")) {
                    ArrayList<Bundle> list = readProvisions(parser);
                    // The list is stored only when a PROVISIONS element exists, and an empty
                    // PROVISIONS stores an empty list. A second PROVISIONS element replaces the
                    // first list instead of adding to it.
                    b.putParcelableArrayList("PROVISIONS", list);
                } else {
                    skipElement(parser);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "SYNCBODY");

        Logger.info("ProvisionResponseXmlParser", "readSYNCBODY<--");
    }
    
    private static ArrayList<Bundle> readProvisions(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readPROVISIONS-->");

        parser.require(XmlPullParser.START_TAG, namespace, "PROVISIONS");
        ArrayList<Bundle> list = new ArrayList<Bundle>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("PROVISION")) {
                    // Entries keep document order, one Bundle for each PROVISION element.
                    list.add(readProvision(parser));
                } else {
                    skipElement(parser);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "PROVISIONS");

        Logger.info("ProvisionResponseXmlParser", "readPROVISIONS<--");
        return list;
    }
        
    private static Bundle readProvision(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readPROVISION-->");

        parser.require(XmlPullParser.START_TAG, namespace, "PROVISION");
        Bundle result = new Bundle();
        // The keys in the per-provision Bundle are the tag names themselves. A missing child tag
        // leaves its key absent, an empty one stores "", and a repeated tag keeps only its last
        // value.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("SERVICE_ID")) {
                    result.putString("SERVICE_ID",readServiceId(parser));
                } else if (name.equals("GUBUN")) {
                    result.putString("GUBUN",readGubun(parser));
                } else if (name.equals("VERSION")) {
                    result.putString("VERSION",readVersion(parser));
                } else if (name.equals("LANGUAGE")) {
                    result.putString("LANGUAGE",readLanguage(parser));
                } else if (name.equals("CONTENT")) {
                    result.putString("CONTENT",readContent(parser));
                } else if (name.equals("CONTENT_MOBILE")) {
                    result.putString("CONTENT_MOBILE",readContentMobile(parser));
                } else if (name.equals("PROVISION_NAME")) {
                    result.putString("PROVISION_NAME",readProvisionName(parser));
                } else {
                    skipElement(parser);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "PROVISION");

        Logger.info("ProvisionResponseXmlParser", "readPROVISION<--");
        return result;
    }
    
    private static String readServiceId(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readSERVICE_ID-->");

        String result;
        parser.require(XmlPullParser.START_TAG, namespace, "SERVICE_ID");
        result=readText(parser);
        Logger.info("ProvisionResponseXmlParser", "readSERVICE_ID [SERVICE_ID="+result+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "SERVICE_ID");

        Logger.info("ProvisionResponseXmlParser", "readSERVICE_ID<--");
        return result;
    }
    
    private static String readGubun(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readGUBUN-->");

        String result;
        parser.require(XmlPullParser.START_TAG, namespace, "GUBUN");
        result=readText(parser);
        Logger.info("ProvisionResponseXmlParser", "readGUBUN [GUBUN="+result+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "GUBUN");
        
        Logger.info("ProvisionResponseXmlParser", "readGUBUN<--");
        return result;
    }
    
    private static String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readVERSION-->");

        String result;
        parser.require(XmlPullParser.START_TAG, namespace, "VERSION");
        result=readText(parser);
        Logger.info("ProvisionResponseXmlParser", "readVERSION [VERSION="+result+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "VERSION");
        
        Logger.info("ProvisionResponseXmlParser", "readVERSION<--");
        return result;
    }
    
    private static String readLanguage(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readLANGUAGE-->");

        String result;
        parser.require(XmlPullParser.START_TAG, namespace, "LANGUAGE");
        result=readText(parser);
        Logger.info("ProvisionResponseXmlParser", "readLANGUAGE [LANGUAGE="+result+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "LANGUAGE");
        
        Logger.info("ProvisionResponseXmlParser", "readLANGUAGE<--");
        return result;
    }
    
    private static String readContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readCONTENT-->");

        String result;
        parser.require(XmlPullParser.START_TAG, namespace, "CONTENT");
        result=readText(parser);
        Logger.info("ProvisionResponseXmlParser", "readCONTENT [CONTENT="+result+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "CONTENT");
        
        Logger.info("ProvisionResponseXmlParser", "readCONTENT<--");
        return result;
    }
    
    private static String readContentMobile(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readCONTENT_MOBILE-->");

        String result;
        parser.require(XmlPullParser.START_TAG, namespace, "CONTENT_MOBILE");
        result=readText(parser);
        Logger.info("ProvisionResponseXmlParser", "readCONTENT_MOBILE [CONTENT_MOBILE="+result+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "CONTENT_MOBILE");
        
        Logger.info("ProvisionResponseXmlParser", "readCONTENT_MOBILE<--");
        return result;
    }
    
    private static String readProvisionName(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.info("ProvisionResponseXmlParser", "readPROVISION_NAME-->");

        String result;
        parser.require(XmlPullParser.START_TAG, namespace, "PROVISION_NAME");
        result=readText(parser);
        Logger.info("ProvisionResponseXmlParser", "readPROVISION_NAME [PROVISION_NAME="+result+"]");
        parser.require(XmlPullParser.END_TAG, namespace, "PROVISION_NAME");
        
        Logger.info("ProvisionResponseXmlParser", "readPROVISION_NAME<--");
        return result;
    }
    
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Called with the parser on an element's start tag. For <VERSION>1.2</VERSION>, next
        // returns TEXT "1.2" and nextTag then moves to the VERSION end tag, where the caller's
        // require succeeds. For <VERSION/> or <VERSION></VERSION>, next returns the end tag at
        // once, and "" comes back with the parser already in place.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // If the element holds a nested element before or after its text, the parser stops on
            // that child's start tag. The caller's END_TAG require then throws, and parse returns
            // null.
            parser.nextTag();
        }
        return result;
    }
    
    // Skips the current element together with all of its nested children.
    private static void skipElement(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Callers reach this only right after seeing a START_TAG, which is what the depth count
        // below relies on.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        // Text events leave depth unchanged. For <EXTRA><A/><B>x</B></EXTRA>, depth goes 1, 2, 1,
        // 2, 1, 0, and the loop stops with the parser on the EXTRA end tag. The caller's next call
        // then moves past that end tag.
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
