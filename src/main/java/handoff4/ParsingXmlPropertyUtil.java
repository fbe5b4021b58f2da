/*
 * Finds and opens XML configuration files, and parses single elements of an app certificate list.
 * openConfigParser asks a config-policy class, loaded by reflection, for candidate files under
 * "xml/" and picks one that exists. It returns a pull parser already set on that file, or an empty
 * Optional on any failure. parseAppCertificate handles one element at the parser's current
 * position and returns the current package. The caller passes that package back on the next call,
 * so sign elements attach to the package read before them.
 */
package handoff4;

import android.content.res.XmlResourceParser;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.intent.ExtractorFunction;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import util.LogUtils;

/**
 * 解析配置文件数据
 */
public final class ParsingXmlPropertyUtil {
    private static final String TAG = "Handoff-ParsingXmlPropertyUtil";

    /**
     * XML配置查找入口
     *
     * @param fileName 配置文件名
     * @return XmlPullParser
     */
    public static Optional<XmlPullParser> openConfigParser(String fileName) {
        // For example, "multiscreen_capability_config.xml" becomes
        // "xml/multiscreen_capability_config.xml".
        String filePath = SinkLogHelper.concatStrings("xml/", fileName);
        ArrayList<File> fileList = new ArrayList<File>();
        try {
            Class<?> cfg = Class.forName("com.huawei.cust.HwCfgFilePolicy");
            Method method = cfg.getMethod("getCfgFileList", String.class, int.class);
            // The method is static, so the receiver is null. If the class or method is absent at
            // runtime, the list just stays empty.
            Object obj = method.invoke(null, filePath, 0);
            // Any other return type, including null, leaves the empty list in place.
            if (obj instanceof ArrayList) {
                fileList = (ArrayList<File>) obj;
            }
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "ClassNotFoundException.");
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "NoSuchMethodException ");
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, "UnsupportedOperationException.");
        } catch (InvocationTargetException ex) {
            Log.e(TAG, "InvocationTargetException.");
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "IllegalArgumentException.");
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "IllegalAccessException.");
        } catch (NoClassDefFoundError ex) {
            Log.e(TAG, "NoClassDefFoundError: HwCfgFilePolicy fileList not exists.");
        }
        Optional<String> optionalPath = Optional.empty();
        if (fileList != null && fileList.size() > 0) {
            LogUtils.checkModuleLoggable(TAG);
            // 从列表末尾开始取第一个存在的配置文件
            for (int i = fileList.size() - 1; i >= 0; i--) {
                File filePathtmp = fileList.get(i);
                // Null entries and files that do not exist are passed over, so with several
                // existing files the one furthest down the list wins.
                if (filePathtmp != null && filePathtmp.exists()) {
                    LogUtils.checkModuleLoggable(TAG);
                    String pathInfo = filePathtmp.getPath();
                    optionalPath = Optional.of(pathInfo);
                    break;
                }
            }
        }
        if (optionalPath.isPresent()) {
            File xml = new File(optionalPath.get());
            InputStream is = null;
            try {
                is = new FileInputStream(xml);
                // On success the stream stays open, since the parser reads from it as the caller
                // pulls events.
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                return Optional.of(parser);
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "configuration FileNotFoundException");
            } catch (XmlPullParserException e) {
                Log.e(TAG, "configuration XmlPullParserException");
                // Only this failure path closes the stream, because setInput failed after the
                // stream was opened.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException closeEx) {
                        Log.e(TAG, "configuration IOException");
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "configuration IOException");
            }
        }
        return Optional.empty();
    }

    /**
     * 解析证书
     *
     * @param parser      xmlResourceParser
     * @param pkg         pkg
     * @param certificate certificatemap
     * @return String
     */
    public static String parseAppCertificate(XmlResourceParser parser, String pkg, Map<String, HashSet<String>> certificate) {
        // Example: successive calls on <package>a</package>, <sign>S1</sign>, <sign>S2</sign>
        // build a -> {S1, S2}, provided the caller feeds each returned package into the next call.
        String name;
        String localPkg = pkg;
        try {
            name = parser.getName();
            LogUtils.checkModuleLoggable(TAG);

            if ("config".equals(name)) {
                String dataVer = parser.getAttributeValue(null, "version");
                LogUtils.logInfo(TAG, "parseAppCertificate config data version:" + dataVer);
            } else if ("package".equals(name)) {
                // nextText reads the element's text and moves the parser onto its end tag.
                localPkg = parser.nextText();
                // Creates an entry only if the package has none, so a repeated package keeps the
                // signs it already has.
                certificate.computeIfAbsent(localPkg, ExtractorFunction.EMPTY_HASH_SET);
            } else if ("sign".equals(name)) {
                String sign = parser.nextText();
                HashSet<String> sigs = certificate.get(localPkg);
                // A sign met before any package, or for a package with no entry, is dropped.
                if (sigs != null) {
                    sigs.add(sign);
                }
            } else {
                LogUtils.checkModuleLoggable(TAG);
            }
        } catch (XmlPullParserException | IOException xmlPullParserException) {
            Log.e(TAG, "parseAppCertificate Exception");
        }
        return localPkg;
    }
}
