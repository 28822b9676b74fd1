/*
 * Loads the EMM settings from widget/config.xml into an EMMConfigVO. It prefers the copy under the
 * app's files directory and falls back to the one bundled in assets. getEMMConfigByXML opens the
 * chosen stream and passes it through decryptWidgetConfig, which buffers it and swaps in decrypted
 * text when ACEDes reports it as encrypted. It then pull-parses the result. Attributes of an
 * EMMConfig element, and the text of BaiduLocationAK and AutoStartReport elements, go through the
 * private setters. A setter only overwrites a field when the value is non-empty, so anything the
 * XML omits keeps the EMMConfigVO default.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.sytavik.wbpalmstar.acedes.ACEDes;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;

public class EMMConfigManager {

    /**
     * Reads the whole input into memory and builds two independent streams over the same bytes.
     * ACEDes.isEncrypted examines one (ins) without moving the position of the other (is), which
     * is returned or decrypted. The caller's stream is not closed here. If the IOException comes
     * before is is assigned, the method returns null.
     */
    private static InputStream decryptWidgetConfig(InputStream configInputstream) {
        InputStream is = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            byte[] bytes = new byte[1024];
            // read returns -1 only at end of stream. For example, a 2500-byte file arrives as
            // reads of 1024, 1024 and 452 bytes.
            while ((len = configInputstream.read(bytes)) > -1) {
                baos.write(bytes, 0, len);
            }
            baos.flush();
            ByteArrayInputStream ins = new ByteArrayInputStream(baos.toByteArray());
            is = new ByteArrayInputStream(baos.toByteArray());
            //解密
            if (ACEDes.isEncrypted(ins)) {
                // On a ByteArrayInputStream, available() is the count of unread bytes, here the
                // whole buffer, so the full content is passed to htmlDecode.
                String content = ACEDes.htmlDecode(BUtility.transStreamToBytes(is, is.available()), "config");
                is = new ByteArrayInputStream(content.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * 解析getFilesDir()/widget/config.xml文件，不存在时解析assets中的widget/config.xml
     */
    public static EMMConfigVO getEMMConfigByXML(Context context) {
        InputStream fileInputStream = null;
        InputStream decrypteFis = null;
        String configPath = context.getFilesDir() + "/widget/config.xml";
        File configFile = new File(configPath);
        EMMConfigVO config = new EMMConfigVO();

        // If the assets copy cannot be opened either, fileInputStream stays null and the defaults
        // are returned unparsed.
        if (!configFile.exists()) {
            LogUtils.logDebug("box has no config.xml");
            try {
                fileInputStream = context.getAssets().open("widget/config.xml");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.logDebug("box has config.xml");
            fileInputStream = FileUtils.getFileInputStream(configPath);
        }

        if (null != fileInputStream) {
            try {
                decrypteFis = decryptWidgetConfig(fileInputStream);
                XmlPullParser xmlPullParser = Xml.newPullParser();
                // Parsing failures, including a null stream from decryptWidgetConfig, end in the
                // generic catch below with whatever fields were set so far.
                xmlPullParser.setInput(decrypteFis, "utf-8");
                boolean isRun = true;
                while (isRun) {
                    String name;
                    // Only START_TAG and END_DOCUMENT events matter. Text, end tags and other
                    // events fall through to default.
                    switch (xmlPullParser.next()) {
                        case XmlPullParser.END_DOCUMENT:
                            isRun = false;
                            break;
                        case XmlPullParser.START_TAG:
                            name = xmlPullParser.getName();
                            // A missing attribute yields null, which the setters ignore. Elements
                            // are applied in document order, so <EMMConfig
                            // AutoStartReport="false"> followed by
                            // <AutoStartReport>true</AutoStartReport> ends with isAutoStartReport
                            // true.
                            if ("EMMConfig".equals(name)) {
                                setBaiduLocationAK(config, xmlPullParser.getAttributeValue(null, "BaiduLocationAK"));
                                setAutoStartReport(config, xmlPullParser.getAttributeValue(null, "AutoStartReport"));
                                setShowUpgradeAuto(config, xmlPullParser.getAttributeValue(null, "ShowUpgradeAuto"));
                                setShowUpgradeManual(config, xmlPullParser.getAttributeValue(null, "ShowUpgradeManual"));
                                setRealTimePatchUpdate(config, xmlPullParser.getAttributeValue(null, "RealTimePatchUpdate"));
                                setIsExitApp(config, xmlPullParser.getAttributeValue(null, "IsExitApp"));
                            } else if ("BaiduLocationAK".equals(name)) {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag.
                                setBaiduLocationAK(config, xmlPullParser.nextText());
                            } else if ("AutoStartReport".equals(name)) {
                                setAutoStartReport(config, xmlPullParser.nextText());
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes both the decrypted copy and the original stream, whether parsing
                // succeeded or not.
                if (null != fileInputStream) {
                    try {
                        if (null != decrypteFis) decrypteFis.close();
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        LogUtils.logDebugO("baidu AK:"+config.baiduLocationAK+" autoReport:"+config.isAutoStartReport+
                " autoShow:"+config.isShowUpgradeAuto+" ManualShow:"+config.isShowUpgradeManual+" realTime:"+config.isRealTimePatchUpdate+
        " isExitApp:"+config.isExitApp);
        return config;
    }

    /**
     * An empty or null value leaves the existing field untouched, so a blank attribute cannot
     * erase a value set earlier.
     */
    private static void setBaiduLocationAK(EMMConfigVO config, String baiduLocationAK) {
        if (!TextUtils.isEmpty(baiduLocationAK)) {
            config.baiduLocationAK = baiduLocationAK;
        }
    }

    /**
     * Same pattern as the other boolean setters below. Any non-empty value except the exact
     * lowercase "false" becomes true, so "False" or "0" both give true.
     */
    private static void setAutoStartReport(EMMConfigVO config, String autoStartReport) {
        if (!TextUtils.isEmpty(autoStartReport)) {
            config.isAutoStartReport = !"false".equals(autoStartReport);
        }
    }

    private static void setShowUpgradeAuto(EMMConfigVO config, String showUpgradeAuto) {
        if (!TextUtils.isEmpty(showUpgradeAuto)) {
            config.isShowUpgradeAuto = !"false".equals(showUpgradeAuto);
        }
    }

    private static void setShowUpgradeManual(EMMConfigVO config, String showUpgradeManual) {
        if (!TextUtils.isEmpty(showUpgradeManual)) {
            config.isShowUpgradeManual = !"false".equals(showUpgradeManual);
        }
    }

    private static void setRealTimePatchUpdate(EMMConfigVO config, String realTimePatchUpdate) {
        if (!TextUtils.isEmpty(realTimePatchUpdate)) {
            config.isRealTimePatchUpdate = !"false".equals(realTimePatchUpdate);
        }
    }

    private static void setIsExitApp(EMMConfigVO config, String isExitApp) {
        if (!TextUtils.isEmpty(isExitApp)) {
            config.isExitApp = !"false".equals(isExitApp);
        }
    }

}
