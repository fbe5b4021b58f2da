/*
 * Reads name/value settings from an XML capability file into the configs map. The constructor
 * calls HwCfgFilePolicy.getCfgFileList by reflection with a name built from "xml", the path
 * separator and multiscreen_capability_config.xml. It picks the last existing file in the returned
 * list and streams it through an XmlPullParser into parseDocument. parseDocument visits each start
 * tag and passes a flag through parseCapability, which turns the flag on inside a capability named
 * pc_capability and stores configure entries while it is on. Failures are logged and leave configs
 * with whatever was stored before them.
 */
package com.huawei.pcassistant.collaboration.util;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import util.LogUtils;

/**
 * 解析multiscreen_capability_config.xml中pc_capability下的配置项
 */
public final class MultiscreenCapabilityParser {
    public static volatile MultiscreenCapabilityParser instance;
    /**
     * Keys are configure name attributes and values are their text; a repeated name overwrites the
     * earlier value, and a missing name attribute gives a null key.
     */
    public final HashMap configs = new HashMap();

    public MultiscreenCapabilityParser() {
        String fileName = SinkLogHelper.appendTwoStrings(TextHelper.startBuilder("xml"), File.separator,
                "multiscreen_capability_config.xml");
        ArrayList fileList = new ArrayList();

        // Reflection lets this run where the policy class is absent; each failure below is logged
        // and leaves fileList as the empty list.
        try {
            Class policyClass = Class.forName("com.huawei.cust.HwCfgFilePolicy");
            Method getCfgFileList = policyClass.getMethod("getCfgFileList", String.class, int.class);
            // The receiver is null because getCfgFileList is invoked as a static method.
            Object result = getCfgFileList.invoke(null, fileName, 0);
            // A null or non-ArrayList result keeps the empty list, so no file is parsed.
            if (result instanceof ArrayList) {
                fileList = (ArrayList) result;
            }
        } catch (UnsupportedOperationException e0) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "UnsupportedOperationException.");
        } catch (InvocationTargetException e1) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "InvocationTargetException.");
        } catch (IllegalArgumentException e2) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "IllegalArgumentException.");
        } catch (ClassNotFoundException e3) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "ClassNotFoundException.");
        } catch (NoSuchMethodException e4) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "NoSuchMethodException ");
        } catch (IllegalAccessException e5) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "IllegalAccessException.");
        } catch (NoClassDefFoundError e6) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "NoClassDefFoundError: HwCfgFilePolicy fileList not exists.");
        }
        String filePath = "";

        if (fileList != null && fileList.size() > 0) {
            int fileListSize = fileList.size();
            LogUtils.checkModuleLoggable("Handoff-PcProjectionCapabilityUtils");
            // Scans from the end, so the last existing entry wins: with three entries where only
            // indexes 0 and 2 exist, index 2 is used.
            for (int i = fileListSize - 1; i >= 0; i--) {
                File tFile = (File) fileList.get(i);
                if (tFile != null && tFile.exists()) {
                    LogUtils.checkModuleLoggable("Handoff-PcProjectionCapabilityUtils");
                    filePath = tFile.getPath();
                    break;
                }
            }
        }

        // An empty path means no usable file was found, and configs stays empty.
        if (!TextUtils.isEmpty(filePath)) {
            InputStream stream = null;
            try {
                File tmpFile = new File(filePath);
                stream = new FileInputStream(tmpFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, "UTF-8");
                // Errors raised while walking the document are caught inside parseDocument; only
                // stream opening and setInput failures reach the handlers here.
                parseDocument(parser);
            } catch (FileNotFoundException e) {
                Log.e("Handoff-PcProjectionCapabilityUtils", "multiscreen_capability_config.xml FileNotFoundException");
            } catch (XmlPullParserException e) {
                Log.e("Handoff-PcProjectionCapabilityUtils", "multiscreen_capability_config.xml XmlPullParserException");
            } finally {
                // Closing in finally releases the file whether parsing succeeded or threw.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    Log.e("Handoff-PcProjectionCapabilityUtils", "multiscreen_capability_config.xml IOException");
                }
            }
        }

    }


    public final void parseDocument(XmlPullParser parser) {
    	// Carries the pc_capability state from one start tag to the next, since parseCapability
    	// gets only the current tag.
    	boolean isPcCapability = false;
        try {
            int eventType = parser.getEventType();
        	while (eventType != XmlPullParser.END_DOCUMENT) {
        		switch (eventType) {
        		case XmlPullParser.START_DOCUMENT:
        			LogUtils.logInfo("Handoff-PcProjectionCapabilityUtils", "Start parse Multiscreen Capability Config");
        			break;
        		case XmlPullParser.START_TAG:
        			// End tags never reset the flag, so it stays as set until the next capability
        			// start tag changes it.
        			isPcCapability = parseCapability(parser, isPcCapability);
        			break;
        		default:
        		}
        		eventType = parser.next();
        	}
        	LogUtils.logInfo("Handoff-PcProjectionCapabilityUtils", "End parse multiscreen_capability_config");
        } catch (XmlPullParserException e) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "XmlPullParserException");
        } catch (NumberFormatException e) {
        	Log.e("Handoff-PcProjectionCapabilityUtils", "Invalid configuration value input.");
        } catch (IOException e) {
        	Log.e("Handoff-PcProjectionCapabilityUtils", "multiscreen_capability_config.xml IOException");
        }
    }

    public final boolean parseCapability(XmlPullParser parser, boolean isPcCapability) throws IOException, XmlPullParserException {
    	boolean result = isPcCapability;
    	String name = parser.getName();
    	if ("capabilities".equals(name)) {
    		result = isPcCapability;
    	} else if ("capability".equals(name)) {
    		String value = parser.getAttributeValue(null, "name");
    		// Any other capability name turns the flag off, so configure tags under it are
    		// skipped.
    		if ("pc_capability".equals(value)) {
    			result = true;
    			LogUtils.logInfo("Handoff-PcProjectionCapabilityUtils", "isStartParse specific Capability in");
    		} else {
    			result = false;
    		}
    	} else if ("configure".equals(name)) {
    		if (isPcCapability) {
    			String key = parser.getAttributeValue(null, "name");
    			// nextText returns the element's text and leaves the parser on its end tag, so the
    			// caller's next() resumes after this element.
    			String value = parser.nextText();
                result = isPcCapability;
                configs.put(key, value);
    		} else {
                result = isPcCapability;
    		}
    	} else {
            result = isPcCapability;
    	}

    	return result;
    }
}
